/*
 * Base activity holding app-wide static state (file locations, the last crop Uri, the current
 * Device) plus toast helpers. The fields are static, so every subclass sees and overwrites the
 * same values. show and showLong post to one shared Handler, so they may be called from any
 * thread.
 */
package com.jalmeno.Main.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.jalmeno.Main.neje.Device;

import java.io.File;

public abstract class BaseActivity extends AppCompatActivity {
    public static File fileNameCamera;
    public static File fileNameDownload;
    public static File favoriteFolder;
    public static File fileEdit_1;
    public static File fileEdit_2;
    public static File fileEdit_3;
    public static File fileEdit_4;
    public static Uri uriForCropLastTime;
    public static String TAG = "TAG";
    public static Device device;
    /**
     * Built during class initialization, so it posts to the Looper of the thread that first loads
     * this class.
     */
    public static Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * 弹出toast
     */
    public void show(CharSequence message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), null, Toast.LENGTH_SHORT);
                toast.setText(message);
                toast.show();
            }
        });
    }

    public void showLong(CharSequence message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), null, Toast.LENGTH_LONG);
                toast.setText(message);
                toast.show();
            }
        });
    }

}
