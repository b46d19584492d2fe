/*
 * Checks discovery and connection against a simulated phone and engraver: the device list entry,
 * the verify command, the Device built from the engraver's descriptor, unsupported models and
 * names, timeouts, rescans, missing BLE, the reconnect after the app returns, and
 * WebUtil.DownloadFile.
 */
package com.jalmeno.Main;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import com.jalmeno.Main.activity.BaseActivity;
import com.jalmeno.Main.host.Engraver;
import com.jalmeno.Main.host.Launcher;
import com.jalmeno.Main.neje.Command;
import com.jalmeno.Main.neje.Device;
import com.jalmeno.Main.tools.WebUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 and 4: find and connect, the old engraver. */
public class ConnectTest extends Rig {
    @Test
    public void connectsAndBuildsTheDeviceFromItsDescriptor() {
        // The engraver is placed by hand, not through connect, so its model, size and flag string
        // can be chosen.
        adapter = Launcher.preparePhone();
        engraver = new Engraver("Laser Carver", "00:11:22:33:44:55");
        engraver.model = 27;
        engraver.maxWidth = 600;
        engraver.maxHeight = 400;
        engraver.flags = "YNNYNYYN";
        engraver.place(adapter);
        launch();
        ListView list = main.listViewDevice;
        idle(2000);
        // List entries join the name and address with three spaces and an at sign.
        assertEquals("Laser Carver   @00:11:22:33:44:55", list.getAdapter().getItem(0));
        assertArrayEquals(Command.cmdVerify, engraver.frames.get(0));
        Device device = BaseActivity.device;
        assertEquals(Device.MODEL.Master_2S, device.model);
        assertEquals(600, device.maxWidth);
        assertEquals(400, device.maxHeight);
        // For model 27 the size comes from the descriptor, while 0.075 mm per pixel, firmware 7
        // and room size 65535 are the expected fixed results.
        assertEquals(0.075f, device.mmPerPixel, 1e-6);
        assertEquals(7, device.firmwareVersion);
        assertEquals(65535, device.roomSize);
        assertTrue(device.supportAccSense && device.supportWeakLevelAdjust && device.supportLaserTempMeasure);
        assertFalse(device.supportBattery || device.supportLaserPwm || device.supportCNC);
        assertTrue(device.supportPreviewSpeedAdjust);
        assertFalse(main.dialogConnection.isShowing());
        assertEquals(MainActivity.ConnectionState.connected, main.connectionState);
        // Unsupported features hide their views: the battery readouts and the PWM bar disappear,
        // and the laser temperature stays.
        assertEquals(View.GONE, main.findViewById(R.id.tv_battery_t).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tv_battery_temp_t).getVisibility());
        assertEquals(View.GONE, main.seekBarPWM.getVisibility());
        assertEquals(View.VISIBLE, main.tv_laser_temp_v.getVisibility());
        assertEquals(53, Global.mtu_request);
    }

    @Test
    public void unknownModelIsNotSupported() {
        // Model 31 is not recognised, so the connection dialog stays up, titled Not Support!, and
        // no device is stored.
        connect("Laser Carver", 31);
        assertTrue(main.dialogConnection.isShowing());
        assertEquals("Not Support!", title(main.dialogConnection));
        assertEquals(null, BaseActivity.device);
    }

    @Test
    public void silentEngraverTimesOutAndSearchesAgain() {
        adapter = Launcher.preparePhone();
        // This scanned device never answers; after 11 seconds of simulated time the link is given
        // up and a fresh connection dialog replaces the first.
        BluetoothDevice silent = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(silent).setName("Laser Carver");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(silent, null, -50, 0));
        launch();
        AlertDialog first = main.dialogConnection;
        idle(11000);
        assertTrue(toasted("Connection failed!"));
        assertFalse(first.isShowing());
        assertNotSame(first, main.dialogConnection);
        assertTrue(main.dialogConnection.isShowing());
    }

    @Test
    public void researchScansAgainAndQuitCloses() {
        Launcher.preparePhone();
        launch();
        // Ten seconds end the scan, so Research must start it again.
        idle(10000);
        assertFalse(main.scanning);
        main.dialogConnection.findViewById(R.id.buttonResearch).performClick();
        assertTrue(main.scanning);
        assertEquals(View.VISIBLE, main.progressBarSearching.getVisibility());
        main.dialogConnection.findViewById(R.id.buttonQuit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void phoneWithoutBleSaysNoBluetoothThenCloses() {
        Launcher.preparePhone();
        // With the BLE feature turned off the app shows No bluetooth, and its OK closes the app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        launch();
        assertEquals("No bluetooth", title(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backInTheAppVerifiesTheLinkAgain() {
        connect("Laser Carver", 23);
        controller.pause().stop();
        // Frames are cleared in between, so the verify seen afterwards was sent after the restart.
        engraver.frames.clear();
        controller.restart();
        assertEquals(MainActivity.ConnectionState.connecting, main.connectionState);
        idle(1000);
        assertArrayEquals(Command.cmdVerify, engraver.last(1));
        assertEquals(MainActivity.ConnectionState.connected, main.connectionState);
    }

    @Test
    public void oldEngraverOffersTheRightAppDownload() throws Exception {
        // The underscore name marks the older engraver; accepting the offer starts a download that
        // is expected to fail here.
        connect("Laser_Carver", 23);
        idle(5000);
        assertEquals("Not supported device", title(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        until(() -> toasted("Download failed"));
    }

    @Test
    public void downloadFileWritesTheFileOrSaysItFailed() throws Exception {
        pages.put("app.apk", new MockResponse().setBody("APK"));
        launch();
        File target = new File(main.getCacheDir(), "app.apk");
        AtomicBoolean done = new AtomicBoolean();
        WebUtil.DownloadFile(main, web.url("/app.apk").toString(), target.getPath(), () -> done.set(true));
        until(done::get);
        assertEquals("APK", new String(Files.readAllBytes(target.toPath())));
        until(() -> !ShadowDialog.getLatestDialog().isShowing());

        // The missing file takes the failure path, which only dismisses the dialog and toasts;
        // onDownloaded never runs, so done stays true.
        WebUtil.DownloadFile(main, web.url("/missing.apk").toString(), new File(main.getCacheDir(), "x").getPath(), () -> done.set(false));
        until(() -> toasted("Download failed"));
        assertTrue(done.get());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
