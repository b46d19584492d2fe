/*
 * Connects MainActivity to an Engraver via Rig.connect and checks how the status labels, dialogs
 * and seekbars follow the frames it sends, and which frames the app writes back. Frames are FF AA,
 * length, kind, version, payload, 55 (Engraver.frame). notifyApp posts them to the main looper, so
 * each push is followed by idle() before checking. engraver.last(kind) returns the newest frame of
 * that kind the app wrote.
 */
package com.jalmeno.Main;

import android.app.AlertDialog;
import android.widget.SeekBar;

import android.widget.TextView;

import com.jalmeno.Main.activity.BaseActivity;
import com.jalmeno.Main.host.Engraver;
import com.jalmeno.Main.host.Launcher;
import com.jalmeno.Main.neje.Command;

import org.junit.Test;

import java.util.Arrays;

import static com.jalmeno.Main.host.Engraver.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 5 and 6: live status and settings. */
public class StatusTest extends Rig {
    @Test
    public void heartbeatFillsTemperaturesAndBattery() throws Exception {
        connect("Laser Carver", 23);
        engraver.laserTemp = 41;
        // laserTemp only shows in the engraver's next heartbeat answer, so the label is polled;
        // battery 80 and 28°C are the engraver's defaults.
        until(() -> "41°C".equals(main.tv_laser_temp_v.getText().toString()));
        assertEquals("80%", main.tv_battery_v.getText().toString());
        assertEquals("28°C", main.tv_battery_temp_v.getText().toString());
    }

    @Test
    public void stateReportsSetButtonAndStateText() {
        connect("Laser Carver", 23);
        // Kind 2 with payload 01 71 reports state 71, read as carving; 2 reads as paused and 0 as
        // idle, and the start button's label follows.
        engraver.notifyApp(frame(2, 1, 1, 71));
        idle(0);
        assertEquals(MainActivity.STATE.CARVING, main.state);
        assertEquals("Pause", main.buttonStart.getText().toString());
        assertEquals("Carving", main.tv_state_v.getText().toString());
        engraver.notifyApp(frame(2, 1, 1, 2));
        idle(0);
        assertEquals("Start", main.buttonStart.getText().toString());
        assertEquals("Paused", main.tv_state_v.getText().toString());
        engraver.notifyApp(frame(2, 1, 1, 0));
        idle(0);
        assertEquals("Idle", main.tv_state_v.getText().toString());
    }

    @Test
    public void workDoneAndHomingMessages() {
        connect("Laser Carver", 23);
        // workDone sends event 01 00 then state 0; homing(true) and homing(false) send 04 01 and
        // 04 00, which open and close the Please wait dialog.
        engraver.workDone();
        idle(0);
        assertTrue(toasted("Work done"));
        engraver.homing(true);
        idle(0);
        AlertDialog homing = dialog();
        assertEquals("Please wait", title(homing));
        assertTrue(homing.isShowing());
        engraver.homing(false);
        idle(300);
        assertFalse(homing.isShowing());
    }

    @Test
    public void tiltDialogSendsSensitivityAndResetAndClosesWhenCleared() {
        connect("Laser Carver", 23);
        engraver.tilt();
        idle(0);
        AlertDialog tilt = main.dialogTiltError;
        assertEquals("Tilt protection triggered ", title(tilt));
        SeekBar level = tilt.findViewById(R.id.seekBarTiltLevel_tiltError);
        // The slider starts at 5, the engraver's default settings[3].
        assertEquals(5, level.getProgress());
        level.setProgress(9);
        tilt.findViewById(R.id.buttonTiltErrorOk).performClick();
        assertFalse(tilt.isShowing());
        idle(100);
        // Payload starts at index 5, so index 8 is the fourth setting, tilt sensitivity, now 9; OK
        // also sends the tilt-reset command.
        assertEquals(9, engraver.last(3)[8]);
        assertArrayEquals(Command.cmdResetTiltError, engraver.last(0x0C));

        engraver.tilt();
        idle(0);
        assertTrue(main.dialogTiltError.isShowing());
        // Event 03 00, the engraver's tilt-cleared report, closes the dialog with no user action.
        engraver.notifyApp(frame(12, 1, 3, 0));
        idle(0);
        assertFalse(main.dialogTiltError.isShowing());
    }

    @Test
    public void seekbarBurstSendsOnlyTheNewestSettingAndReportsMoveSeekbars() throws Exception {
        connect("Laser Carver", 23);
        // Four drags from 30 to 33 yield exactly one settings frame, holding the last value; the
        // extra 300 ms of real time shows that no later frame follows.
        for (int progress = 30; progress <= 33; progress++) drag(main.seekBarCarvingTime, progress);
        until(() -> engraver.last(3) != null);
        Launcher.run(300);
        assertEquals(1, engraver.frames.stream().filter(f -> f[3] == 3).count());
        byte[] setting = engraver.last(3);
        // Index 5 is carving time 33, and index 6 is the default PWM 50.
        assertEquals(33, setting[5]);
        assertEquals(50, setting[6]);
        assertArrayEquals(setting, Command.GenerateSettingCommand(BaseActivity.device.setting));
        assertEquals("33ms", main.tv_carving_time_v.getText().toString());

        // A settings frame from the engraver moves the carving-time and PWM seekbars to 44 and 77
        // and updates the power label.
        engraver.notifyApp(frame(3, 1, 44, 77, 3, 5, 0));
        idle(0);
        assertEquals(44, main.seekBarCarvingTime.getProgress());
        assertEquals(77, main.seekBarPWM.getProgress());
        assertEquals("77%", main.tv_laser_power_v.getText().toString());
    }

    @Test
    public void settingsDialogSendsWeakLevelAndLocksTiltWithoutSensor() throws Exception {
        // connect() places the engraver before flags can be set, so its steps are repeated here.
        // Flag six, the tilt sensor, is N, which leaves the tilt slider disabled.
        adapter = Launcher.preparePhone();
        engraver = new Engraver("Laser Carver", "00:11:22:33:44:55");
        engraver.flags = "YNYYYNYN";
        engraver.place(adapter);
        launch();
        idle(2000);
        main.findViewById(R.id.buttonSetting).performClick();
        AlertDialog settings = main.dialogSetting;
        assertEquals("Settings", title(settings));
        SeekBar weak = settings.findViewById(R.id.seekBarWeakLevel);
        // Weak level starts at the default 3; dragging to 7 updates the label and sends a settings
        // frame with 7 at index 7.
        assertEquals(3, weak.getProgress());
        assertFalse(settings.findViewById(R.id.seekBarTiltLevel).isEnabled());
        drag(weak, 7);
        assertEquals(main.getString(R.string.set_laser_weak_level) + 7, ((TextView) settings.findViewById(R.id.textViewWeakLevel)).getText().toString());
        until(() -> engraver.last(3) != null);
        assertEquals(7, engraver.last(3)[7]);
    }

    @Test
    public void framesSurviveSplitsNoiseAndBadTails() {
        connect("Laser Carver", 23);
        // An 11-byte heartbeat and an 8-byte state frame arrive in one 19-byte notification, and
        // both take effect.
        engraver.notifyApp(concat(frame(11, 1, 41, 80, 0, 0, 28), frame(2, 1, 1, 71)));
        idle(0);
        assertEquals("41°C", main.tv_laser_temp_v.getText().toString());
        assertEquals(MainActivity.STATE.CARVING, main.state);

        // Three noise bytes ahead of a frame, including a lone 55 AA, are skipped.
        engraver.notifyApp(concat(new byte[]{0x01, 0x55, (byte) 0xAA}, frame(11, 1, 42, 80, 0, 0, 28)));
        idle(0);
        assertEquals("42°C", main.tv_laser_temp_v.getText().toString());

        byte[] split = frame(11, 1, 43, 80, 0, 0, 28);
        // A frame cut after 4 bytes leaves 42 shown until the remaining bytes arrive.
        engraver.notifyApp(Arrays.copyOfRange(split, 0, 4));
        idle(0);
        assertEquals("42°C", main.tv_laser_temp_v.getText().toString());
        engraver.notifyApp(Arrays.copyOfRange(split, 4, split.length));
        idle(0);
        assertEquals("43°C", main.tv_laser_temp_v.getText().toString());

        byte[] badTail = frame(11, 1, 44, 80, 0, 0, 28);
        // A tail of 54 instead of 55 drops the frame, and the next good frame still gets through,
        // so the decoder does not stall.
        badTail[badTail.length - 1] = 0x54;
        engraver.notifyApp(badTail);
        idle(0);
        assertEquals("43°C", main.tv_laser_temp_v.getText().toString());
        engraver.notifyApp(frame(11, 1, 45, 80, 0, 0, 28));
        idle(0);
        assertEquals("45°C", main.tv_laser_temp_v.getText().toString());
    }

    /**
     * Joins two arrays so that two frames, or noise and a frame, go out in one notifyApp call.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
