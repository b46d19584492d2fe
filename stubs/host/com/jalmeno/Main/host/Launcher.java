// The start: does only the phone's part (Bluetooth LE present and on, the permissions already
// granted by the user, the stand-in engraver in reach), lets Android (here Robolectric) launch
// MainActivity, runs the main looper for some seconds and prints what the screen shows.
// Not a test: the README's start command runs it by name.
package com.jalmeno.Main.host;

import android.Manifest;
import android.app.Dialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.jalmeno.Main.MainActivity;
import com.jalmeno.Main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /** The phone's part: permissions granted, Bluetooth LE present and on. Returns the adapter. */
    public static BluetoothAdapter preparePhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** Runs the main looper for the given time, letting real-time threads (timers, network) run too. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void start() throws Exception {
        Engraver engraver = new Engraver("Laser Carver", "00:11:22:33:44:55").place(preparePhone());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int second = 0; second <= Integer.getInteger("seconds", 8); second++) {
            if (second > 0) run(1000);
            StringBuilder dialogs = new StringBuilder();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) dialogs.append(" | dialog: ").append(shadowOf(dialog).getTitle());
            }
            System.out.println("[" + second + " s] " + activity.getTitle() + dialogs
                    + " | state: " + text(activity, R.id.tv_state_v)
                    + " | battery: " + text(activity, R.id.tv_battery_v)
                    + " | battery temperature: " + text(activity, R.id.tv_battery_temp_v)
                    + " | laser temperature: " + text(activity, R.id.tv_laser_temp_v)
                    + " | carving time: " + text(activity, R.id.tv_carving_time_v)
                    + " | laser power: " + text(activity, R.id.tv_laser_power_v));
        }
        System.out.println("engraver received " + engraver.frames.size() + " frames");
    }

    private static CharSequence text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
