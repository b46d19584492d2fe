package com.jalmeno.Main;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Point;
import android.support.v4.content.FileProvider;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.jalmeno.Main.activity.BaseActivity;
import com.jalmeno.Main.activity.MyApplication;
import com.jalmeno.Main.ble.PictureSender;
import com.jalmeno.Main.host.Engraver;
import com.jalmeno.Main.host.Launcher;
import com.jalmeno.Main.tools.WebUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app from MainActivity as the launcher does, with a web server of the test's own. */
@RunWith(RobolectricTestRunner.class)
public abstract class Rig {
    protected final MockWebServer web = new MockWebServer();
    /** Path (without the leading slash) to what the web server answers; anything else is 404. */
    protected final Map<String, MockResponse> pages = new HashMap<>();
    protected BluetoothAdapter adapter;
    protected Engraver engraver;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void resetApp() throws Exception {
        BaseActivity.device = null;
        BaseActivity.fileEdit_1 = null;
        Global.commandSender = null;
        Global.mBluetoothAdapter = null;
        Global.mBluetoothGatt = null;
        Global.txCharacteristic = null;
        Global.rxCharacteristic = null;
        Global.mtu_request = 0x35;
        Global.offset = new Point();
        PictureSender.getInstance().working = false;
        PictureSender.getInstance().allowSend = false;
        MyApplication.netImageList = new ArrayList<>();
        MyApplication.favoriteImageList = new ArrayList<>();
        // FileProvider keeps its roots per authority, and each test has folders of its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse page = pages.get(request.getPath().substring(1));
                return page != null ? page : new MockResponse().setResponseCode(404);
            }
        });
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        web.start();
        WebUtil.serverUrl = web.url("/").toString();
    }

    @After
    public void stopApp() throws Exception {
        if (controller != null) controller.pause().stop();
        web.shutdown();
    }

    /** Launches MainActivity on a phone with the engraver of the given model in reach, and lets it connect. */
    protected MainActivity connect(String name, int model) {
        adapter = Launcher.preparePhone();
        engraver = new Engraver(name, "00:11:22:33:44:55");
        engraver.model = model;
        engraver.place(adapter);
        launch();
        idle(2000);
        return main;
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return main = controller.get();
    }

    protected static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, and real-time threads beside it, until the condition holds (5 s at most). */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) return;
            Launcher.run(50);
        }
        fail("still not so after 5 s");
    }

    protected static boolean toasted(String text) {
        idle(0);
        return ShadowToast.showedToast(text);
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the dialog (DialogInterface.BUTTON_...), as a finger would. */
    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(0);
    }

    /** Moves the seekbar as a finger would (fromUser true). */
    protected static void drag(SeekBar seekBar, int progress) {
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, seekBar, "setProgressInternal",
                ClassParameter.from(int.class, progress), ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
    }

    protected static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }
}
