/*
 * Launches MainActivity through Rig and follows its start-up path: the permission dialog and
 * PermissionActivity, the Bluetooth enable request, the searching dialog, the cloud list fetch and
 * the update check. Rig's web server answers only the pages each test registers. Tests that call
 * Launcher.preparePhone() first reach the searching dialog, and the one that doesn't gets the
 * permission dialog.
 */
package com.jalmeno.Main;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.jalmeno.Main.activity.MyApplication;
import com.jalmeno.Main.host.Launcher;

import cn.anline.permission.PermissionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.security.Permission;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the start and the update check. */
public class StartTest extends Rig {
    @Test
    public void startWithPermissionsOpensSearchAndFetchesCloudList() throws Exception {
        pages.put("images.json", new MockResponse().setBody("[\"http://a/1.png\",\"http://a/2.png\"]"));
        Launcher.preparePhone();
        launch();
        // With permissions and Bluetooth ready, the connection dialog opens in its searching state
        // at once.
        assertEquals("NEJE v2.5.6", main.getTitle().toString());
        assertTrue(main.dialogConnection.isShowing());
        assertEquals(main.getString(R.string.main_v_seraching), title(main.dialogConnection));
        // The list arrives from images.json on another thread, so it is polled; the order of the
        // JSON array is kept.
        until(() -> MyApplication.netImageList.size() == 2);
        assertEquals("http://a/1.png", MyApplication.netImageList.get(0));
    }

    @Test
    public void permissionDialogClosedOrRefusedClosesTheApp() {
        // Without preparePhone the Dear User dialog appears, and its negative button finishes the
        // activity.
        launch();
        assertEquals("Dear User", title(dialog()));
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        // Destroying the activity calls System.exit(0). This SecurityManager turns the exit into
        // an exception so the test JVM lives on. Its empty checkPermission lets every other check
        // pass, including the reset in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            controller.destroy();
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }

        launch();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent request = shadowOf(main).getNextStartedActivity();
        // The positive button's intent starts PermissionActivity, which asks for three
        // permissions; one denial finishes MainActivity before any connection dialog is made.
        PermissionActivity permissions = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asked.length);
        int[] answers = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        permissions.onRequestPermissionsResult(1, asked, answers);
        assertTrue(main.isFinishing());
        assertTrue(main.dialogConnection == null);
    }

    @Test
    public void bluetoothOffAsksToTurnItOnThenSearches() throws Exception {
        // A Timer turns Bluetooth on after one second of real time, so until() waits on real time
        // rather than on the looper.
        BluetoothAdapter adapter = Launcher.preparePhone();
        shadowOf(adapter).setEnabled(false);
        new Timer().schedule(new TimerTask() {     // the user turns Bluetooth on in the system's dialog
            @Override
            public void run() {
                shadowOf(adapter).setEnabled(true);
            }
        }, 1000);
        launch();
        Intent enable = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // While the enable request is pending no connection dialog exists; the RESULT_OK sent once
        // the adapter is on opens it.
        assertTrue(main.dialogConnection == null);
        until(adapter::isEnabled);
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
        assertTrue(main.dialogConnection.isShowing());
    }

    @Test
    public void newerVersionOffersItsLink() throws Exception {
        // The app takes versionCode 16 as newer than itself, shows the update dialog, and its
        // positive button opens the link with ACTION_VIEW.
        pages.put("NEJE-Android-Main-NEJE2.json", new MockResponse().setBody("{\"enable\":\"yes\",\"versionCode\":\"16\",\"link\":\"http://new/app\"}"));
        Launcher.preparePhone();
        launch();
        until(() -> "New Version Available".equals(title(dialog())));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://new/app", view.getDataString());
    }

    @Test
    public void unreachableConfigSaysCheckFailed() throws Exception {
        Launcher.preparePhone();
        launch();
        // With no config page the request gets a 404 and ends in the check-failed toast, with no
        // update dialog.
        until(() -> toasted("Check update failed"));
        assertFalse("New Version Available".equals(title(dialog())));
    }
}
