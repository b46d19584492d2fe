/*
 * Runs the client screen for a Bluetooth LE laser carving device. It checks permissions, scans for
 * and connects to the device, decodes the device's framed notification packets, and sends images,
 * settings and control commands back. Connecting is a chain of callbacks with short handler
 * delays: scan result, GATT connect, service discovery, enabling RX notifications, an MTU request,
 * then a verify command. The device's descriptor reply to that command creates the Device and
 * marks the link connected. Incoming bytes build up in a buffer, are split into frames and decoded
 * on the UI thread, which then updates widgets, state and dialogs. Shared state lives in Global
 * (GATT handle, characteristics, command sender, image offset) and in connectionState, state,
 * device and bitmapMain, which both user actions and device packets read and change.
 */
package com.jalmeno.Main;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.anline.permission.AnnPermission;
import cn.anline.permission.PermissionCallback;
import cn.anline.permission.PermissionItem;

import com.jalmeno.Main.activity.BaseActivity;
import com.jalmeno.Main.activity.MyApplication;
import com.jalmeno.Main.ble.BleDevice;
import com.jalmeno.Main.ble.CommandSender;
import com.jalmeno.Main.ble.DelaySender;
import com.jalmeno.Main.ble.PictureSender;
import com.jalmeno.Main.neje.Command;
import com.jalmeno.Main.neje.Device;
import com.jalmeno.Main.tools.AndroidUtil;
import com.jalmeno.Main.tools.CarvingImageGenerator;
import com.jalmeno.Main.tools.ImageUtil;
import com.jalmeno.Main.tools.WebUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields used here but not declared here, such as TAG, device, show, showLong, fileEdit_4 and
 * favoriteFolder, come from BaseActivity or its ancestors.
 */
public class MainActivity extends BaseActivity {

    /**
     * Laser power bar. Decode hides it when the device descriptor reports no PWM support, and
     * seekBarChangeListener turns user drags into setting commands.
     */
    SeekBar seekBarPWM;

    /**
     * When true, InitSystem installs a virtual Device instead of scanning, onDestroy skips the
     * Bluetooth teardown, and the flag is passed on to CommandSender.
     */
    boolean VirtualDebug = false;
    boolean FactoryMode = false;

    /**
     * A new Timer is created in each onStart and cancelled in onStop, because a cancelled
     * java.util.Timer cannot schedule tasks again.
     */
    Timer TimerRequestHeartBeat;


    /**
     * Status labels filled from device packets in Decode; several are hidden when the device
     * descriptor reports that the matching feature is absent.
     */
    TextView tv_state_v;
    TextView tv_battery_v;
    TextView tv_laser_temp_v;
    TextView tv_work_time_cnt_v;
    TextView tv_carving_time_v;
    TextView tv_laser_power_v;
    TextView tv_battery_temp_v;

    /**
     * Its progress is the carving time setting, stored as a byte. Decode sets it from the device's
     * settings packet only while delaySender is not running.
     */
    SeekBar seekBarCarvingTime;

    ListView listViewDevice;
    ProgressBar progressBarSearching;
    /**
     * Set from the progress byte of update packets (category 13, sub-item 0x25).
     */
    ProgressBar progressBarCarvingProgress;

    Button buttonStart;
    Button buttonPreview;
    Button buttonLoadPicture;

    /**
     * Shows bitmapMain placed at Global.offset inside the device work area; during carving it
     * shows the image returned by carvingImageGenerator.
     */
    ImageView imageViewMain;
    /**
     * Assigned only when the preview dialog is built. The drag listener reads its size to convert
     * finger movement into device pixels.
     */
    ImageView imageViewPreview;

    boolean haveNewVersion;

    /**
     * Request codes for startActivityForResult, told apart in onActivityResult.
     */
    final int FOR_BLUETOOTH = 0;
    final int FOR_IMAGE = 1;

    /**
     * 临时 远程JSONConfig
     */
    HashMap<String, String> remoteConfig = new HashMap<>();


    /**
     * Image to carve, in device pixels. It is null until an image is picked or a carving status
     * packet forces a blank one of the size the device reports.
     */
    Bitmap bitmapMain;

    Menu menuMain;


    /**
     * Kept as fields so later callbacks can close them: the preview Stop button, tilt-cleared
     * packets, the settings Close button and the homing-done packet.
     */
    AlertDialog dialogPreview;
    AlertDialog dialogTiltError;
    AlertDialog dialogSetting;
    AlertDialog dialogMotorReset;


    /**
     * True while a 10 second scan window is open; the Research button checks it so it does not
     * start a second scan on top of the first.
     */
    boolean scanning;

    /**
     * Search dialog whose title reports each connection step. It is dismissed once a supported
     * device descriptor arrives, or on failure before a new one is built.
     */
    AlertDialog dialogConnection;

    /**
     * Named devices seen in the current scan. It is cleared whenever a scan starts and rebuilt
     * into the list view whenever a new entry is added.
     */
    List<BleDevice> bleDeviceList = new ArrayList<>();


    /**
     * Created in onServicesDiscovered together with Global.commandSender, so it is null until the
     * TX characteristic is found. Seek bars and preview drags hand their commands to it instead of
     * sending directly.
     */
    DelaySender delaySender;


    /**
     * Singleton that streams bitmapMain to the device. Its working flag suppresses heartbeat and
     * verify traffic, and allowSend gates stepping on write confirmations.
     */
    PictureSender pictureSender = PictureSender.getInstance();

    /**
     * Moves from disConnected to connecting when a matching device is found or when onStart
     * re-verifies the link. It becomes connected when Decode accepts a device descriptor, and
     * returns to disConnected in closeBleConnection.
     */
    public ConnectionState connectionState = ConnectionState.disConnected;
    /**
     * Mirrors the device's work state. Only SetSTATE writes it, and only status packets call
     * SetSTATE, so button presses never change it directly.
     */
    public STATE state = STATE.IDLE;

    /**
     * Sets up globals and the layout, then runs the permission check, which leads to InitSystem.
     * On a background thread it also runs a remote version check that offers an update link when
     * the remote versionCode is higher than the installed one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first because later code, including the delayed tasks below, reads Global fields
        // such as handlerDelayPost.
        Global.GlobalInit(this);
        setContentView(R.layout.activity_main);
        setTitle("NEJE v" + AndroidUtil.getVersionName(this));
        CheckPermissionThenInitSystem();
        // The network fetch runs off the UI thread; only the dialog work is posted back with
        // runOnUiThread, because dialogs must be built on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                /**   启动时，获取远程版本信息配置  */
                if (WebUtil.getJsonConfig("NEJE-Android-Main-NEJE2", remoteConfig)) {
                    Log.d(TAG, "成功取得远程config:" + remoteConfig);
                    if (remoteConfig.get("enable").equals("yes")) {
                        try {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Integer.decode accepts decimal, 0x-prefixed hex or
                                    // leading-zero octal text, so versionCode "12" and "0xC"
                                    // compare the same. The dialog appears only when the installed
                                    // code is strictly lower.
                                    if (AndroidUtil.getVersionCode(MainActivity.this) < Integer.decode(remoteConfig.get("versionCode"))) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                        builder.setTitle("New Version Available");
                                        builder.setMessage("Would you like to update it?");
                                        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent it = new Intent(Intent.ACTION_VIEW);
                                                it.setData(Uri.parse(remoteConfig.get("link")));
                                                startActivity(it);
                                            }
                                        });
                                        builder.setNegativeButton("NO", null);
                                        builder.show();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    Log.d(TAG, "取远程config失败！");
                    show("Check update failed");
                }
            }
        }).start();
    }

    /**
     * On return to the foreground while connected, this re-verifies the link. connectionState
     * drops to connecting and a verify command is sent. Unless a descriptor reply in Decode
     * restores connected within 1000 ms, the link is closed and the search dialog reopened. The
     * check is skipped while a picture transfer is running or no command sender exists.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "程序现在onStart");
        if (connectionState == ConnectionState.connected) {     //返回前是连接状态，先验证设备是否仍然在线。
                if(Global.commandSender!=null&&pictureSender.working==false) {
                    connectionState = ConnectionState.connecting;
                    Global.commandSender.Send(Command.cmdVerify);
                    Global.handlerDelayPost.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (connectionState != ConnectionState.connected) {

                                Log.d(TAG, "返回app之后发现设备不在线了，重新连接。");
                                closeBleConnection();
                                ShowConnectDialog();
                            }
                        }
                    }, 1000);
                }
        }



        // Every second, after a 1 second start delay, asks for a heartbeat and, while carving, for
        // progress. It runs on the Timer's own thread and sends nothing while
        // pictureSender.working is true or the link is not connected.
        TimerRequestHeartBeat = new Timer();
        TimerTask taskRequestHeartBeat = new TimerTask() {
            @Override
            public void run() {
                if (connectionState == ConnectionState.connected) {
                    if(Global.commandSender!=null&&pictureSender.working==false) {
                        Global.commandSender.Send(Command.cmdRequestHeartBeat);
                    }
                    if(Global.commandSender!=null&&pictureSender.working==false) {

                        if (state == STATE.CARVING) {
                            Global.commandSender.Send(Command.cmdRequestProgress);
                        }
                    }
                }
            }
        };
        TimerRequestHeartBeat.schedule(taskRequestHeartBeat, 1000, 1000);

    }


    /**
     * Stops heartbeat polling while the screen is not visible; onStart builds a new timer.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "程序现在停止了");
        TimerRequestHeartBeat.cancel();
    }

    /**
     * Asks for camera, storage and location permissions through AnnPermission. Finishing the flow
     * calls InitSystem, and closing the prompt ends the activity. The per-permission deny and
     * grant callbacks do nothing.
     */
    void CheckPermissionThenInitSystem() {
        List<PermissionItem> permissionItems = new ArrayList<PermissionItem>();
        permissionItems.add(new PermissionItem(Manifest.permission.CAMERA, getString(R.string.CAMERA), R.drawable.permission_ic_camera));
        permissionItems.add(new PermissionItem(Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.STORAGE), R.drawable.permission_ic_storage));
        permissionItems.add(new PermissionItem(Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.LOCATION), R.drawable.permission_ic_location));
        PermissionCallback callback = new PermissionCallback() {
            @Override
            public void onClose() {
                MainActivity.this.finish();
            }

            @Override
            public void onFinish() {
                InitSystem();
            }

            @Override
            public void onDeny(String permission, int postion) {
            }

            @Override
            public void onGuarantee(String permission, int postion) {
            }
        };
        AnnPermission.create(this).title("Dear User")
                .permissions(permissionItems)
                .filterColor(Color.rgb(0x35, 0xad, 0x2e))
                .msg("NEJE needs the following permissions to work\n" +
                        "1.Camera: take photo\n" +
                        "2.Storage: load image\n" +
                        "3.Location: search bluetooth")
                .animStyle(R.style.PermissionAnimModal)
                .style(R.style.PermissionDefaultNormalStyle)
                .checkMutiPermission(callback);
    }

    /**
     * Binds the widgets, attaches the shared seek bar listener, then either installs a virtual
     * device or opens the connection dialog. It runs only after the permission flow finishes, so
     * the widget fields bound here stay null before then.
     */
    void InitSystem() {

        tv_state_v = findViewById(R.id.tv_state_v);
        tv_battery_v = findViewById(R.id.tv_battery_v);
        tv_laser_temp_v = findViewById(R.id.tv_laser_temp_v);
        tv_work_time_cnt_v = findViewById(R.id.tv_work_time_cnt_v);
        tv_carving_time_v = findViewById(R.id.tv_carving_time_v);
        tv_laser_power_v = findViewById(R.id.tv_laser_power_v);

        buttonStart = findViewById(R.id.buttonStart);
        buttonPreview = findViewById(R.id.buttonPreview);
        buttonLoadPicture = findViewById(R.id.buttonLoadPicture);

        seekBarCarvingTime = findViewById(R.id.seekBarCarvingTime);
        seekBarPWM = findViewById(R.id.seekBarPWM);

        imageViewMain = findViewById(R.id.imageViewMain);
        progressBarCarvingProgress = findViewById(R.id.progressBarCarvingProgress);

        tv_battery_temp_v = findViewById(R.id.tv_battery_temp_v);


        // The listener is attached before any setProgress call. Progress set later by Decode
        // therefore reaches it with fromUser false and only refreshes labels.
        seekBarPWM.setOnSeekBarChangeListener(seekBarChangeListener);
        seekBarCarvingTime.setOnSeekBarChangeListener(seekBarChangeListener);



        if (VirtualDebug) {
            device = Device.GetVirtualDevice();
            show("已生成虚拟机专用设备");
        } else {
            ShowConnectDialog();
        }

        // Fills MyApplication.netImageList through WebUtil; nothing here waits for the result.
        WebUtil.GetNetImageList(MyApplication.netImageList);//从网上获取作品图片列表。
    }


    /**
     * Keeps the inflated menu in menuMain for later use.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        menuMain = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return true;
    }


    /**
     * 显示连接窗口，并开始搜索设备。
     */
    void ShowConnectDialog() {
        //首先检测手机是否具备蓝牙。
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Without BLE the app cannot work, so dismissing this dialog finishes the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("No bluetooth");
            builder.setMessage("Bluetooth is required to run.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    MainActivity.this.finish();
                }
            });
            builder.show();
            return;
        } else {
            //开始获取蓝牙接口
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // The adapter is stored in Global for the scan and connect code. If Bluetooth is off,
            // the system enable prompt is shown and this method returns. onActivityResult calls it
            // again with FOR_BLUETOOTH whatever the user chose.
            Global.mBluetoothAdapter = bluetoothManager.getAdapter();
            if (!Global.mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, FOR_BLUETOOTH);
                return;     //请求返回后在 onActivityResult 里重新显示连接窗口
            }
        }

        //填充视图
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_search, null);
        // Kept as fields so scanCallback and the delayed stop task reach the widgets of the newest
        // dialog.
        listViewDevice = view.findViewById(R.id.listViewDevices);
        progressBarSearching = view.findViewById(R.id.progressSearching);
        Button buttonResearch = view.findViewById(R.id.buttonResearch);
        Button buttonQuit = view.findViewById(R.id.buttonQuit);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.main_v_seraching);
        builder.setView(view);
        // Not cancelable: the only ways out are Quit, which finishes the activity, or a successful
        // connection that dismisses it.
        builder.setCancelable(false);
        builder.create();
        dialogConnection = builder.show();

        // Research clears the list and opens a new 10 second scan window only when none is open;
        // its delayed task stops the scan and hides the spinner.
        buttonResearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "点击了重新搜索");
                bleDeviceList.clear();
                if (!scanning) {
                    scanning = true;
                    Global.mBluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
                    progressBarSearching.setVisibility(View.VISIBLE);
                    Global.handlerDelayPost.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBarSearching.setVisibility(View.INVISIBLE);
                            Global.mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                            scanning = false;
                        }
                    }, 10000);
                }
            }
        });

        buttonQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.finish();
            }
        });


        // Initial scan window, with the same 10 second start and stop as Research, begun as soon
        // as the dialog shows. scanCallback may stop the scan earlier when it finds a device to
        // connect to; the delayed stopScan still runs.
        bleDeviceList.clear();
        scanning = true;
        progressBarSearching.setVisibility(View.VISIBLE);
        Global.mBluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
        Global.handlerDelayPost.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBarSearching.setVisibility(View.INVISIBLE);
                Global.mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                scanning = false;
            }
        }, 10000);


    }


    /**
     * FOR_BLUETOOTH reopens the connect flow whatever the result. FOR_IMAGE with RESULT_OK loads
     * the image from fileEdit_4, centers it in the work area, redraws the main view and saves a
     * copy to favoriteFolder.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FOR_BLUETOOTH) {     //打开蓝牙的请求返回了
            ShowConnectDialog();
        }
        if (requestCode == FOR_IMAGE) {
            if (resultCode == RESULT_OK) {
                bitmapMain = BitmapFactory.decodeFile(fileEdit_4.getAbsolutePath());
                //图片居中放置
                Global.offset.x = (device.maxWidth - bitmapMain.getWidth()) / 2;
                Global.offset.y = (device.maxHeight - bitmapMain.getHeight()) / 2;
                imageViewMain.setImageBitmap(ImageUtil.getBitmapWithDimension(bitmapMain, Global.offset, new Size(device.maxWidth, device.maxHeight), new Size(imageViewMain.getWidth(), imageViewMain.getHeight()), device.mmPerPixel, true));
                //保存到收藏夹，用新对象的hashCode作为文件名
                Object fileNameSeed = new Object();
                ImageUtil.SaveBitmap(bitmapMain, favoriteFolder.getAbsolutePath() + "/" + fileNameSeed.hashCode() + ".png");
            } else {
                Log.d(TAG, "这次没有选择图片");
            }
        }
    }


    /**
     * Interprets one complete frame. Byte 3 selects the category, byte 5 usually the sub-item and
     * byte 6 its value. Byte 4 is compared against 1, 2 and 3 to decide whether optional later
     * fields are read. Values arrive as 0 to 255 because onCharacteristicChanged masks each byte.
     */
    void Decode(ArrayList<Integer> msgList) {

        // Copied to an array because GetNextCmd clears and refills the same list for the next
        // frame while this work waits for the UI thread.
        final Integer[] msg = msgList.toArray(new Integer[0]); //把list转成array。

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before a descriptor has set device, packets of every other category are dropped,
                // since several handlers below read device fields.
                if (device == null && msg[3] != 1) { //如果设备连接后，没告诉我设备的描述，那么什么都不能做。
                    return;
                } else {
                    if (msg[3] == 0) {     //开始执行分指令。分割指令的依据是 指令描述符
                        if (msg[5] == 1)    //启动成功
                        {
                        }
                        if (msg[5] == 2) {//启动失败
                        }
                    } else if (msg[3] == 1) {
                        Log.d(TAG, "收到设备描述符");
                        dialogConnection.setTitle(getString(R.string.main_v_success));

                        // Cleared first so that an unrecognized model id leaves it null and is
                        // caught below. The model id is byte 5 and counts only when byte 6 is 1.
                        device = null;

                        //开始解析设备信息包。
                        if (msg[5] == 21 && msg[6] == 1)   //代表回信的内容是模块标识符
                        {
                            device = new Device(Device.MODEL.BLE_2019);
                        }
                        if (msg[5] == 23 && msg[6] == 1)   //代表回信的内容是模块标识符
                        {
                            device = new Device(Device.MODEL.MASTER_2);
                        }
                        if (msg[5] == 24 && msg[6] == 1)   //代表回信的内容是模块标识符
                        {
                            device = new Device(Device.MODEL.MASTER_2_Plus);
                        }
                        if (msg[5] == 25 && msg[6] == 1)   //代表回信的内容是模块标识符
                        {
                            device = new Device(Device.MODEL.MASTER_2_Max);
                        }

                        if (msg[5] == 26 && msg[6] == 1)   //代表回信的内容是模块标识符
                        {
                            device = new Device(Device.MODEL.MASTER_2_mini);
                        }


                        if (msg[5] == 27 && msg[6] == 1)   //代表回信的内容是模块标识符
                        {
                            device = new Device(Device.MODEL.Master_2S);
                        }
                        if (msg[5] == 28 && msg[6] == 1)   //代表回信的内容是模块标识符
                        {
                            device = new Device(Device.MODEL.Master_2S_Plus);
                        }
                        if (msg[5] == 29 && msg[6] == 1)   //代表回信的内容是模块标识符
                        {
                            device = new Device(Device.MODEL.Master_2S_Max);
                        }
                        if (msg[5] == 30 && msg[6] == 1)   //代表回信的内容是模块标识符
                        {
                            device = new Device(Device.MODEL.Master_2S_Mix);
                        }
                        // Unknown model: the dialog stays open with an error title and
                        // connectionState stays connecting. A pending timeout check that requires
                        // connected will then close the link.
                        if (device == null)  //还是等于null，说明是个不认识的未来设备。
                        {
                            MainActivity.this.showLong("Device not support\r\nPlease upgrade your app");
                            dialogConnection.setTitle("Not Support!");
                            return;
                        }
                        dialogConnection.dismiss();
                        // This assignment is what the connect timeout and the onStart check wait
                        // for.
                        connectionState = ConnectionState.connected;
                        device.firmwareVersion = msg[7]; //描述符1是固件版本
                        // Two-byte fields are big-endian: bytes 0x01 and 0xF4 give 1 << 8 | 244 =
                        // 500.
                        device.maxWidth = msg[8] << 8 | msg[9];
                        device.maxHeight = msg[10] << 8 | msg[11];
                        device.maxStepX = msg[12] << 8 | msg[13];
                        device.maxStepY = msg[14] << 8 | msg[15];
                        // Scaled by 1000: a byte of 75 gives 0.075 mm per pixel. A single byte
                        // limits the value to 0.255.
                        device.mmPerPixel = (float) (msg[16]) / 1000;
                        device.mmPerStep = (float) (msg[17]) / 1000;

                        // 按高位在前的顺序拼接4个字节。
                        device.roomSize = msg[18] << 24 | msg[19] << 16 | msg[20] << 8 | msg[21];

                        // The flags in bytes 26 to 33 are ASCII 'Y' (89) or 'N' (78). Any other
                        // value leaves the Device's existing field untouched.
                        if (msg[26] == 89)      //Y
                        {
                            device.supportHeartBeat = true;
                        }
                        if (msg[26] == 78)      //N
                        {
                            device.supportHeartBeat = false;
                        }


                        if (msg[27] == 89)      //Y
                        {
                            device.supportCNC = true;
                        }
                        if (msg[27] == 78)      //N
                        {
                            device.supportCNC = false;
                        }

                        if (msg[28] == 89)      //Y
                        {
                            device.supportBattery = true;
                        }
                        if (msg[28] == 78)      //N
                        {
                            device.supportBattery = false;
                        }


                        if (msg[29] == 89)      //Y
                        {
                            device.supportLaserTempMeasure = true;
                        }
                        if (msg[29] == 78)      //N
                        {
                            device.supportLaserTempMeasure = false;
                        }

                        if (msg[30] == 89)      //Y
                        {
                            device.supportLaserPwm = true;
                        }
                        if (msg[30] == 78)      //N
                        {
                            device.supportLaserPwm = false;
                        }


                        if (msg[31] == 89)      //Y
                        {
                            device.supportAccSense = true;
                        }
                        if (msg[31] == 78)      //N
                        {
                            device.supportAccSense = false;
                        }

                        if (msg[32] == 89)      //Y
                        {
                            device.supportWeakLevelAdjust = true;
                        }
                        if (msg[32] == 78)      //N
                        {
                            device.supportWeakLevelAdjust = false;
                        }

                        if (msg[33] == 89)      //Y
                        {
                            device.supportFastSlowModeSwitch = true;
                        }
                        if (msg[33] == 78)      //N
                        {
                            device.supportFastSlowModeSwitch = false;
                        }

                        // Byte 4 gates optional tail fields. A value of 2 or more adds the preview
                        // speed flag at byte 34; 3 or more adds the values at bytes 35 and 36.
                        // Shorter frames leave those fields as the Device constructor set them.
                        if (msg[4] >= 2) {
                            device.supportPreviewSpeedAdjust = msg[34] == 89;      //Y
                        }

                        if (msg[4] >= 3) {
                            device.liteVersion = msg[35];
                            device.pcbVersion = msg[36];
                        }

                        // Hides the power, battery and laser temperature widgets the device does
                        // not support; this runs on the UI thread, so views can be changed here.
                        seekBarPWM.setVisibility(device.supportLaserPwm ? View.VISIBLE : View.GONE);
                        tv_laser_power_v.setVisibility(device.supportLaserPwm ? View.VISIBLE : View.GONE);
                        tv_battery_v.setVisibility(device.supportBattery ? View.VISIBLE : View.GONE);
                        findViewById(R.id.tv_battery_t).setVisibility(device.supportBattery ? View.VISIBLE : View.GONE);
                        tv_battery_temp_v.setVisibility(device.supportBattery ? View.VISIBLE : View.GONE);
                        findViewById(R.id.tv_battery_temp_t).setVisibility(device.supportBattery ? View.VISIBLE : View.GONE);

                        tv_laser_temp_v.setVisibility(device.supportLaserTempMeasure ? View.VISIBLE : View.GONE);

                    }   //设备专用部分 结束


                    else if (msg[3] == 2) { //设备状态类描述符
                        Log.d("DEBUG-IMAGE", "收到状态描述符");
                        // Work state 80 also carries the image placement held by the device. It is
                        // used to rebuild bitmapMain so the progress overlay lines up with it.
                        if (msg[5] == 1) {  //描述符1存放的是工作状态参数
                            if (msg[6] == 0) { //空闲
                                SetSTATE(STATE.IDLE);
                            }
                            if (msg[6] == 2) { //暂停了
                                SetSTATE(STATE.AT_PAUSE);
                            }
                            if (msg[6] == 80) { //进入工作
                                SetSTATE(STATE.CARVING);


                                // Placement of the device's image: x, y, width and height, each a
                                // big-endian pair of bytes.
                                int picLocationX = msg[7] << 8 | msg[8];
                                int picLocationY = msg[9] << 8 | msg[10];
                                int picSizeW = msg[11] << 8 | msg[12];
                                int picSizeH = msg[13] << 8 | msg[14];
                                //没有图像或与设备内部图像不符时，按设备内部图像的位置和大小重新创建。
                                if (bitmapMain == null) {
                                    // A blank bitmap stands in for the unknown picture content.
                                    // The new CarvingImageGenerator built from it is what update
                                    // packets draw on.
                                    bitmapMain = ImageUtil.CreateBlankBitmap(picSizeW, picSizeH);
                                    Global.offset = new Point(picLocationX, picLocationY);
                                    Log.d("DEBUG-IMAGE", "现在没图像 创建了一张和设备内部图像一样大小的图像");
                                    imageViewMain.setImageBitmap(ImageUtil.getBitmapWithDimension(bitmapMain, Global.offset, new Size(device.maxWidth, device.maxHeight), new Size(imageViewMain.getWidth(), imageViewMain.getHeight()), device.mmPerPixel, true));

                                    carvingImageGenerator = new CarvingImageGenerator(bitmapMain);

                                } else
                                if (picLocationX == Global.offset.x && picLocationY == Global.offset.y
                                        && (picSizeW == bitmapMain.getWidth() || picSizeW == ((bitmapMain.getWidth() / 8) + 1) * 8)
                                        && picSizeH == bitmapMain.getHeight()) {
                                    // Reached when the position matches and the width equals
                                    // either the local width or ((w / 8) + 1) * 8. For example, a
                                    // 500 pixel image matches 500 or 504, and a 496 pixel image
                                    // matches 496 or 504. Nothing is rebuilt in this case.
                                    Log.d("DEBUG-IMAGE", "取到设备的内部图像 和现在显示的一样 ");
                                } else {
                                    // Any mismatch replaces the current image with a blank one, so
                                    // a locally loaded picture is discarded when the device
                                    // reports a different placement or size.
                                    bitmapMain = ImageUtil.CreateBlankBitmap(picSizeW, picSizeH);
                                    Global.offset = new Point(picLocationX, picLocationY);
                                    Log.d(TAG, "现有图像与设备内部图像不相符   重新创建图像");
                                    imageViewMain.setImageBitmap(ImageUtil.getBitmapWithDimension(bitmapMain, Global.offset, new Size(device.maxWidth, device.maxHeight), new Size(imageViewMain.getWidth(), imageViewMain.getHeight()), device.mmPerPixel, true));
                                    carvingImageGenerator = new CarvingImageGenerator(bitmapMain);
                                }
                            }
                            if (msg[6] == 71) { //雕刻中
                                SetSTATE(STATE.CARVING);

                            }

                        }
                        if (msg[5] == 2) //电源状态
                        {
                            Log.e(TAG, "收到设备电源状态更新，但是没有相关逻辑...");
                        }
                    }   //设备状态描述 结束


                    else if (msg[3] == 3) //设备配置类描述符
                    {
                        Log.d(TAG, "收到设置描述符");
                        // Settings packet: bytes 5 to 9 are stored through byteValue as signed
                        // bytes, so a value above 127 becomes negative.
                        device.setting.carvingTime = msg[5].byteValue();
                        device.setting.pwmValue = msg[6].byteValue();
                        device.setting.weakLevel = msg[7].byteValue();
                        device.setting.senseLevel = msg[8].byteValue();
                        device.setting.fastMode = msg[9].byteValue();
                        // Bars are refreshed only while delaySender is not running, so a device
                        // reply does not override a bar the user has just moved.
                        if (delaySender.running == false) {
                            seekBarPWM.setProgress(device.setting.pwmValue);
                            //激光功率
                        }

                        if (delaySender.running == false) {
                            seekBarCarvingTime.setProgress(device.setting.carvingTime);
                        }

                    }
                    // 设置描述符解析结束
                    else if (msg[3] == 4) //启动成功包
                    {

                        // Sub-item 2 answers the transfer start. On success, allowSend lets
                        // onCharacteristicWrite step the sender and Next() is called once here to
                        // advance it. On failure the transfer is dismissed.
                        if (msg[5] == 2)   //缓冲就绪
                        {
                            if (msg[6] == 1) {  //就绪成功
                                pictureSender.allowSend = true;
                                pictureSender.Next();
                            } else {  //就绪失败
                                pictureSender.Dismiss();
                                showLong("device is busy, please try again later.");
                            }
                        }
                        // Sub-item 4 is the final result of a transfer; the sender is dismissed
                        // before the toast in either case.
                        if (msg[5] == 4)   //雕刻的反馈结果
                        {
                            pictureSender.Dismiss();
                            if (msg[6] == 1)   //收到1表示成功。
                            {
                                show(getString(R.string.main_v_success));
                            }
                            if (msg[6] == 0)   //收到0表示失败。
                            {
                                show("Failed, please try again.");
                            }
                        }
                    }    //启动包解析结束
                    else if (msg[3] == 11) //温度、电量包解析
                    {
                        // Byte 5 is the laser temperature, byte 6 the battery percent and byte 9
                        // the battery temperature. Each is shown only when the descriptor enabled
                        // that feature.
                        if (device.supportLaserTempMeasure)
                            tv_laser_temp_v.setText(msg[5] + "°C");
                        if (device.supportBattery) {
                            tv_battery_v.setText(msg[6] + "%");
                            tv_battery_temp_v.setText(msg[9] + "°C");
                        }
                    } else if (msg[3] == 12) {  //虚拟按钮的反馈包
                        if (msg[5] == 1) //工作已完成
                        {
                            show(getString(R.string.main_v_work_done));
                        }
                        if (msg[5] == 3) //倾倒保护的回信
                        {
                            if (msg[6] == 1) //触发了倾倒保护
                            {
                                // Any tilt dialog already showing is closed first, so repeated
                                // trigger packets leave a single dialog.
                                if (dialogTiltError != null)
                                    if (dialogTiltError.isShowing()) {
                                        dialogTiltError.dismiss();
                                    }
                                View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_tilt_triggered, null);
                                Button buttonTiltErrorOk = view.findViewById(R.id.buttonTiltErrorOk);
                                final SeekBar seekBarTiltLevel = view.findViewById(R.id.seekBarTiltLevel_tiltError);

                                buttonTiltErrorOk.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // OK stores the chosen sensitivity and sends the full
                                        // settings command, and only then the reset command.
                                        dialogTiltError.dismiss();
                                        device.setting.senseLevel = (byte) seekBarTiltLevel.getProgress();
                                        byte[] p = Command.GenerateSettingCommand(device.setting);
                                        Global.commandSender.Send(p);
                                        Global.commandSender.Send(Command.cmdResetTiltError);
                                    }
                                });
                                // Starts from the current sensitivity. This bar has no change
                                // listener, so only OK sends its value.
                                seekBarTiltLevel.setProgress(device.setting.senseLevel);
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle("Tilt protection triggered ");
                                builder.setView(view);
                                builder.setCancelable(false);
                                builder.create();
                                dialogTiltError = builder.show();
                            }
                            if (msg[6] == 0) //倾倒保护已解除
                            {
                                if (dialogTiltError != null)
                                    if (dialogTiltError.isShowing()) {
                                        dialogTiltError.dismiss();
                                    }
                            }
                        }

                        if (msg[5] == 4)   //轴复位的回信
                        {
                            // Homing start opens a blocking dialog whose only button quits the
                            // app. Homing done (byte 6 of 0) closes it after 300 ms, with a null
                            // check because done can arrive without a start.
                            if (msg[6] == 1)   //开始复位
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle(R.string.please_wait);
                                builder.setMessage(R.string.main_wait_for_homing);
                                builder.setCancelable(false);
                                builder.setPositiveButton("Quit", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MainActivity.this.finish();
                                    }
                                });
                                dialogMotorReset = builder.show();
                            }
                            if (msg[6] == 0)   //恢复原点成功
                            {
                                Global.handlerDelayPost.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dialogMotorReset != null && dialogMotorReset.isShowing()) {
                                            dialogMotorReset.dismiss();
                                        }
                                    }
                                }, 300);

                            }
                        }

                        if (msg[5] == 5) {
                            if (msg[6] == 0) {
                                Log.d(TAG, "设备已关机!");
                            }
                        }
                    } else if (msg[3] == 13) {   //更新包
                        // Sub-item 0x25 is the progress update. A byte 4 of 1 or more carries a
                        // percent and a seconds counter; 2 or more adds a position used for the
                        // overlay.
                        if (msg[5] == 0x25) {

                            if (msg[4] >= 1) {
                                progressBarCarvingProgress.setProgress(msg[6]);
                                int workTimeCnt = msg[7] << 8 | msg[8];
                                // Example: 125 seconds gives minute 2 and seconds 5, shown as "02
                                // : 05".
                                int minute = workTimeCnt / 60;
                                int seconds = workTimeCnt % 60;
                                tv_work_time_cnt_v.setText(String.format("%02d : %02d", minute, seconds));
                            }
                            if (msg[4] >= 2) {
                                int imgLocationX = msg[9] << 8 | msg[10];
                                int imgLocationY = msg[11] << 8 | msg[12];
                                if (carvingImageGenerator != null) {
                                    // Position 0,0 does not redraw the overlay. Drawing also needs
                                    // a generator, created by Start or by a carving status packet.
                                    if (imgLocationX != 0 || imgLocationY != 0) {
                                        Bitmap combinedBitmap = carvingImageGenerator.getImage(imgLocationX, imgLocationY);
                                        imageViewMain.setImageBitmap(ImageUtil.getBitmapWithDimension(combinedBitmap, Global.offset, new Size(device.maxWidth, device.maxHeight), new Size(imageViewMain.getWidth(), imageViewMain.getHeight()), device.mmPerPixel, true));
                                    }
                                }
                            }
                        }

                    }
                }
            }
        });
    }


    /**
     * Tears down the link in a fixed order: mark disconnected, drop any picture transfer, turn off
     * RX notifications on the device and locally, disconnect and close GATT, then stop scanning.
     * It is called from timeouts, failed GATT callbacks, onStart verification and onDestroy, so
     * the Bluetooth steps check for null first.
     */
    void closeBleConnection() {
        connectionState = ConnectionState.disConnected;
        if(pictureSender.working) {
            pictureSender.Dismiss();
        }
        if (Global.mBluetoothGatt != null) {
            if (Global.rxCharacteristic != null) {

                for (BluetoothGattDescriptor descriptor : Global.rxCharacteristic.getDescriptors()) {
                    Log.d(TAG, "写descriptor来取消监听" + descriptor.getUuid());
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    Global.mBluetoothGatt.writeDescriptor(descriptor);
                }
                Global.mBluetoothGatt.setCharacteristicNotification(Global.rxCharacteristic, false);
            }
            Global.mBluetoothGatt.disconnect();
            Global.mBluetoothGatt.close();
        }
        if (Global.mBluetoothAdapter != null) {
            Global.mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            if (Global.mBluetoothAdapter.isDiscovering()) {
                Global.mBluetoothAdapter.cancelDiscovery();
            }
        }
    }


    /**
     * Releases Bluetooth and the connection dialog, then System.exit(0) ends the whole process,
     * which also discards Global state and pending handler tasks. Virtual debug mode returns early
     * and keeps the process running.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "软件准备关闭");
        if (VirtualDebug) {
            return;
        }
        closeBleConnection();


        if (dialogConnection != null && dialogConnection.isShowing()) {
            dialogConnection.dismiss();
        }
        System.exit(0);
    }


    /**
     * 手指触碰到显示图片的事件
     */
    private final class ImageViewOnTouchListener implements View.OnTouchListener {

        /**
         * Offset captured at ACTION_DOWN. Each move computes the new offset from this start plus
         * the total finger travel, so rounding does not build up across move events.
         */
        Point startOffset = new Point(); //屏幕按下时候的图片偏移
        PointF startPoint = new PointF(); //触碰位置的像素坐标
        /**
         * Identity matrix, applied to imageViewMain after every event.
         */
        Matrix m = new Matrix();

        /**
         * Only move events change anything: they update Global.offset, pass a location command to
         * delaySender and redraw the preview. Returning true on ACTION_DOWN keeps the rest of the
         * gesture coming to this listener.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            /** 这里使用事件处理来实现拖动功能 */

            //获取触摸类型并进行分类处理
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:
                    Log.d(TAG, "按下屏幕在：" + "X:" + event.getX() + "Y:" + event.getY());
                    startPoint.set(event.getX(), event.getY());  //包括了触点的（X,Y)的位置信息。
                    startOffset.set(Global.offset.x, Global.offset.y);
                    break;

                case MotionEvent.ACTION_UP:
                    Log.d(TAG, "~~~~~~~~~~~~~离开屏幕~~~~~~~~~~~~~~");
                    Log.d(TAG, "偏移X： " + (event.getX() - startPoint.x) + "偏移Y： " + (event.getY() - startPoint.y));
                    break;

                //屏幕上有多点同时触控
                case MotionEvent.ACTION_POINTER_DOWN:
                    Log.d(TAG, "~~~~~~~~~~~~~多点触控~~~~~~~~~~~~~~");
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    Log.d(TAG, "~~~~~~~~~~~~~离开屏幕~~~~~~~~~~~~~~");
                    break;

                //拖拽动作
                case MotionEvent.ACTION_MOVE:

                    //预览图两个方向用同一个缩放比例画出，拖动也按这个比例换算
                    float pixelsPerPoint = Math.max((float) (device.maxWidth + 50) / imageViewPreview.getWidth(), (float) (device.maxHeight + 50) / imageViewPreview.getHeight());
                    // Example: a 500 by 400 work area and a 1100 by 900 preview give max(550 /
                    // 1100, 450 / 900) = 0.5, so a 40 point finger move shifts the offset by 20
                    // device pixels.
                    Global.offset.x = (int) (startOffset.x + (event.getX() - startPoint.x) * pixelsPerPoint);
                    Global.offset.y = (int) (startOffset.y + (event.getY() - startPoint.y) * pixelsPerPoint);
                    // Clamped to keep the image inside the work area, left and top first, then
                    // right and bottom. With offset.x 450, width 100 and maxWidth 500, the result
                    // is 400. An image wider than the area ends with a negative offset after the
                    // second clamp.
                    if (Global.offset.x < 0) Global.offset.x = 0;
                    if (Global.offset.y < 0) Global.offset.y = 0;
                    if (Global.offset.x + bitmapMain.getWidth() > device.maxWidth) {
                        Global.offset.x = device.maxWidth - bitmapMain.getWidth();
                    }
                    if (Global.offset.y + bitmapMain.getHeight() > device.maxHeight) {
                        Global.offset.y = device.maxHeight - bitmapMain.getHeight();
                    }

                    // The same 'P' location command with 2 that starts the preview, now carrying
                    // the new offset. It goes through delaySender because move events arrive many
                    // times a second.
                    byte[] command = Command.GenerateLocationCommand('P', 2, Global.offset.x, Global.offset.y, bitmapMain.getWidth(), bitmapMain.getHeight());
                    delaySender.AddCommand(command);

                    imageViewPreview.setImageBitmap(ImageUtil.getBitmapWithDimension(bitmapMain, Global.offset, new Size(device.maxWidth, device.maxHeight), new Size(imageViewPreview.getWidth(), imageViewPreview.getHeight()), device.mmPerPixel, false));

                    break;
            }
            imageViewMain.setImageMatrix(m);
            return true;
        }
    }

    /**
     * Created when Start launches a transfer or when a carving status packet rebuilds bitmapMain;
     * update packets ask it for an image at a reported position.
     */
    CarvingImageGenerator carvingImageGenerator;

    /**
     * 搜索回调：列出找到的设备，并自动连接激光雕刻机。
     */
    ScanCallback scanCallback = new ScanCallback() {
        // Adds each named device not yet listed and rebuilds the list adapter. The supported
        // advertised name, seen while disconnected, starts the connect sequence. The other name
        // checked below schedules an offer to install a different app after 5 seconds.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            final BluetoothDevice bluetoothDevice = result.getDevice();
            // Unnamed devices are ignored. Duplicates are filtered by List.contains, which relies
            // on BleDevice.equals.
            BleDevice bleDevice = new BleDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress(), 0);
            if (bluetoothDevice.getName() != null && !bleDeviceList.contains(bleDevice)) {
                bleDeviceList.add(bleDevice);
                String[] deviceNames = new String[bleDeviceList.size()];
                for (int i = 0; i < bleDeviceList.size(); i++) {
                    deviceNames[i] = bleDeviceList.get(i).getDeviceName() + "   @" + bleDeviceList.get(i).getDeviceMacAddress();
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1, deviceNames);
                listViewDevice.setAdapter(adapter);

                // Setting connecting here stops later results with the same name from starting a
                // second connection. Scanning stops and the GATT connect runs 500 ms later. A 10
                // second check then restarts the search unless Decode has marked the link
                // connected.
                if (bluetoothDevice.getName().equals("Laser Carver") && connectionState == ConnectionState.disConnected) {
                    connectionState = ConnectionState.connecting;
                    Global.mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                    Global.handlerDelayPost.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // autoConnect false requests a direct connection attempt;
                            // mGattCallback receives every event for this link.
                            BluetoothDevice remoteDevice = Global.mBluetoothAdapter.getRemoteDevice(bluetoothDevice.getAddress());
                            if (remoteDevice != null) {
                                dialogConnection.setTitle(getString(R.string.main_v_connecting));
                                Global.mBluetoothGatt = remoteDevice.connectGatt(MainActivity.this, false, mGattCallback);
                            }
                            //连接超时，重新显示搜索窗口
                            Global.handlerDelayPost.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (connectionState != ConnectionState.connected) {
                                        // On timeout the link is closed, the old dialog is
                                        // dismissed and ShowConnectDialog builds a fresh one.
                                        closeBleConnection();
                                        dialogConnection.dismiss();
                                        show("Connection failed!");
                                        ShowConnectDialog();
                                    }
                                }
                            }, 10000);
                        }
                    }, 500);
                }

                //旧设备不受本软件支持，提示下载旧版软件
                if (bluetoothDevice.getName().equals("Laser_Carver")) {
                    Log.d(TAG, "递交了一个下载旧软件的任务");
                    // Runs after 5 seconds and only if nothing has connected meanwhile, so a
                    // supported device found in the same scan takes precedence.
                    Global.handlerDelayPost.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (connectionState == ConnectionState.disConnected) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle("Not supported device");
                                builder.setMessage("This app is not support your device. download right app?");
                                builder.setNegativeButton(android.R.string.cancel, null);
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // On confirm, downloads the installer into the cache
                                        // directory. When it is done, it is opened with the
                                        // package installer and this activity finishes.
                                        final String targetFilePath = getCacheDir() + "/neje V1.3.apk";
                                        Runnable onDownloaded = new Runnable() {
                                            @Override
                                            public void run() {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        File file = new File(targetFilePath);
                                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                            intent.setDataAndType(FileProvider.getUriForFile(MainActivity.this, "com.jalmeno.Main.fileProvider", file), "application/vnd.android.package-archive");
                                                        } else {
                                                            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                                        }
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                });
                                            }
                                        };
                                        WebUtil.DownloadFile(MainActivity.this, "https://downloads.example/download/20190410/android_app.apk", targetFilePath, onDownloaded);
                                    }
                                });
                                builder.show();
                            }
                        }
                    }, 5000);
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            Log.d(TAG, "onBatchScanResults:" + results.size() + "  " + results.toString());
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    /**
     * Receives GATT events off the UI thread; UI changes are posted with runOnUiThread or
     * Global.handlerDelayPost.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Unsigned received bytes not yet consumed as frames. It persists between notifications,
        // and GetNextCmd removes bytes from its front.
        ArrayList<Integer> bleDataList = new ArrayList<>();

        // Any non-success status tears down the link and reopens the search dialog on the UI
        // thread. On connect, service discovery starts after 200 ms. A disconnect with success
        // status only logs.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                closeBleConnection();
                // Dismissed before ShowConnectDialog builds a new one, so only one search dialog
                // is shown.
                if (dialogConnection.isShowing()) {
                    dialogConnection.dismiss();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShowConnectDialog();
                    }
                });

                Log.e(TAG, "！！！！！！在连接状态改变的回调里面发现了状态不是成功的状况，状态码：" + status);
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "连接成功！");
                Global.handlerDelayPost.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialogConnection.setTitle(getString(R.string.mian_v_find_service));
                        Global.mBluetoothGatt.discoverServices();
                    }
                }, 200);

            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "连接断开！");
            }
        }

        // Walks every characteristic and picks TX and RX by the first 8 characters of the UUID
        // string, compared upper-cased. Finding TX builds the command senders. Finding RX
        // schedules, after 200 ms, the notification enable whose write result drives
        // onDescriptorWrite.
        @Override//发现了 “服务”
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> gattServices = gatt.getServices();
                for (BluetoothGattService gattService : gattServices) {
                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        if (gattCharacteristic.getUuid().toString().substring(0, 8).toUpperCase().equals("0000FFE9")) {
                            Global.txCharacteristic = gattCharacteristic;
                            Log.d(TAG, "取到目标--TX--UUID:" + Global.txCharacteristic.getUuid());

                            // Every later Global.commandSender.Send writes through this sender on
                            // the TX characteristic.
                            Global.commandSender = new CommandSender(Global.handlerDelayPost, VirtualDebug, Global.txCharacteristic, Global.mBluetoothGatt);
                            delaySender = new DelaySender(Global.commandSender);

                        }
                        if (gattCharacteristic.getUuid().toString().substring(0, 8).toUpperCase().equals("0000FFEA")) {
                            Global.rxCharacteristic = gattCharacteristic;
                            Log.d(TAG, "取到目标--RX--UUID:" + Global.rxCharacteristic.getUuid());
                            Global.handlerDelayPost.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // For each RX descriptor, the enable value is written and
                                    // local notification is turned on; the write completion
                                    // arrives in onDescriptorWrite.
                                    for (BluetoothGattDescriptor descriptor : Global.rxCharacteristic.getDescriptors()) {
                                        dialogConnection.setTitle(getString(R.string.main_v_write_desc));
                                        Log.d(TAG, "我准备写descriptor：" + descriptor.getUuid());
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        Global.mBluetoothGatt.writeDescriptor(descriptor);
                                        boolean isOrNo = Global.mBluetoothGatt.setCharacteristicNotification(Global.rxCharacteristic, true);
                                        Log.d(TAG, "监听目标RX状态:" + isOrNo);
                                    }
                                }
                            }, 200);
                        }
                    }
                }
            } else {
                show("ERROR at find service");
            }
        }

        // After a successful descriptor write, waits 200 ms, requests the MTU in
        // Global.mtu_request, then sends the verify command 200 ms later. The device's descriptor
        // reply, decoded in Decode, completes the connection. The request and the send happen once
        // per RX descriptor.
        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Global.handlerDelayPost.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (BluetoothGattDescriptor Rxdescriptor : Global.rxCharacteristic.getDescriptors()) {
                            dialogConnection.setTitle(getString(R.string.main_v_set_mtu));
                            Log.d(TAG, "准备设置目标MTU：" + Global.mtu_request);
                            Global.mBluetoothGatt.requestMtu(Global.mtu_request);
                            Global.handlerDelayPost.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    for (BluetoothGattDescriptor Rxdescriptor2 : Global.rxCharacteristic.getDescriptors()) {
                                        dialogConnection.setTitle(getString(R.string.main_v_verify));
                                        Global.commandSender.Send(Command.cmdVerify);
                                    }
                                }
                            }, 200);
                        }
                    }
                }, 200);
            }
        }


        // Keeps the smaller of the requested and granted MTU: request 247 with grant 185 leaves
        // 185. A failed request leaves the value unchanged.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //Global.mtu后面有些地方有用到，所以必须要全局赋值才行啊。
                Global.mtu_request = Math.min(Global.mtu_request, mtu);
                Log.d(TAG, "MTU回调：" + mtu + "最后沟通的MTU：" + Global.mtu_request);
            }
        }

        // allowSend is set in Decode when the device reports its buffer ready. From then on, each
        // confirmed write advances pictureSender by one Next() call.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            //这个回调函数是用来确认写入了，只是我发出去了。对方收没收到不知道。

            /**
             * 如果是传图程序激活的状态，那么收到写入回调之后才可以继续步进。
             */
            if(pictureSender.allowSend)
            {
                pictureSender.Next();
            }
        }


        // Appends each notified byte as 0 to 255 (aByte & 0xff turns -1 into 255), then pulls out
        // every complete frame. One notification can hold several frames or only part of one.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            byte[] bytes = characteristic.getValue();
            for (byte aByte : bytes)
                bleDataList.add(aByte & 0xff);

            // singleTask is reused for each frame; Decode copies it before posting to the UI
            // thread.
            ArrayList<Integer> singleTask = new ArrayList<>();


            while (GetNextCmd(bleDataList, singleTask)) //有多条完整的指令(不仅仅是一条),那么就多次把他们分解，给单条解析函数去解析
            {
                Decode(singleTask);  //找到完整指令后再执行解析。
            }
        }

        // A frame is 0xFF, 0xAA, a length byte counting the whole frame, the body, and 0x55 as its
        // last byte. Bytes before the first 0xFF are dropped. A frame is moved into command only
        // when all its bytes are present and the trailer matches. Example: [0x12, 0xFF, 0xAA,
        // 0x05, 0x07, 0x55] drops 0x12, sees length 5 within the 5 remaining bytes and 0x55 at
        // index 4, then returns those 5 bytes.
        boolean GetNextCmd(ArrayList<Integer> rxlist, ArrayList<Integer> command) {
            if (rxlist.contains(0xFF) == false) {
                return false;
            }
            // The loop terminates because contains() above guarantees a 0xFF is present to stop
            // at.
            while (rxlist.get(0) != 0xFF) {
                rxlist.remove(0);
            }
            // Fewer than 3 bytes means the length byte has not arrived yet.
            if (rxlist.size() < 3)//不足三个字节的小包。
            {
                return false;
            }
            if (rxlist.get(0) == 0xFF && rxlist.get(1) == 0xAA	//收到一个前半部分合法的命令
                    && rxlist.get(2) <= rxlist.size())	//表明收到了一个命令的结束部分
            {

                if ((rxlist.get((rxlist.get(2) - 1)) == 0x55)) {
                    //获取本命令的字节
                    command.clear();
                    int cmdSize = rxlist.get(2);
                    while (cmdSize > 0) {
                        command.add(rxlist.get(0));
                        rxlist.remove(0);
                        cmdSize--;
                    }
                    return true;
                } else {
                    Log.e(TAG, "指令尾校验失败,本指令的内容是：" + rxlist);
                    // A bad trailer, like a bad header below, drops only the leading 0xFF and
                    // returns false. The buffer is rescanned from the following byte on the next
                    // notification.
                    rxlist.remove(0);
                    return false;
                }
            } else {
                //指令头合法但还没收完整，继续等待。
                if ((rxlist.get(0) == 0xFF && rxlist.get(1) == 0xAA)) {
                    return false;
                } else {
                    Log.e(TAG, "指令头校验失败,本指令的内容是：" + rxlist);
                    rxlist.remove(0);
                    return false;
                }
            }
        }


        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.d(TAG, "RSSI:" + rssi);
        }
    };

    /**
     * Device work states reported by status packets; SetSTATE maps each one to the Start button
     * text and the status label.
     */
    public enum STATE {
        IDLE,
        CARVING,
        AT_PAUSE;
    }

    /**
     * connecting covers both the first connect and the onStart re-verify; the timeout checks treat
     * anything but connected as failure.
     */
    public enum ConnectionState {
        disConnected,
        connecting,
        connected
    }

    /**
     * Called only from Decode. Pause and idle both show the start label and carving shows pause,
     * matching what button_onClick sends in each state.
     */
    public void SetSTATE(STATE state) {
        this.state = state;
        if (state == STATE.IDLE) {
            buttonStart.setText(R.string.v_start);
            tv_state_v.setText(R.string.v_state_idle);
        }
        if (state == STATE.CARVING) {   //图片工作状态
            buttonStart.setText(R.string.v_pause);
            tv_state_v.setText(R.string.v_state_working);
        }
        if (state == STATE.AT_PAUSE) { //暂停状态
            buttonStart.setText(R.string.v_start);
            tv_state_v.setText(R.string.v_state_pause);
        }
    }


    /**
     * Shared by the carving time and power bars. Only user drags change device.setting and pass
     * the full settings command to delaySender; setProgress calls from Decode only refresh labels.
     */
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            Log.d(TAG, "进度改变: " + progress + "  fromUser:" + fromUser);
            if (seekBar == seekBarCarvingTime) {
                tv_carving_time_v.setText(progress + getString(R.string.mS));
                if (fromUser) {
                    //只有人操作拖动杆才会发送设置指令。
                    device.setting.carvingTime = (byte) progress;
                    byte[] p = Command.GenerateSettingCommand(device.setting);
                    delaySender.AddCommand(p);
                }
            }
            if (seekBar == seekBarPWM) {
                // Power below 1 is raised to 1. That setProgress call re-enters this method with
                // fromUser false, so the label shows 1% but no command is sent for it.
                if (progress < 1) {
                    seekBarPWM.setProgress(1);
                } else {
                    tv_laser_power_v.setText(progress + "%");
                    if (fromUser) {
                        //只有人操作拖动杆才会发送设置指令。
                        device.setting.pwmValue = (byte) progress;
                        byte[] p = Command.GenerateSettingCommand(device.setting);
                        delaySender.AddCommand(p);
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Click handler for the main buttons, chosen by view id. Start never changes state itself: it
     * sends resume or pause, or launches a transfer, and the label follows the next status packet.
     */
    public void button_onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonLoadPicture:
                // While the device is not idle, loading a new image first asks for confirmation
                // and sends the idle command before opening the image picker.
                if (state != STATE.IDLE) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.main_please_note);
                    builder.setMessage(R.string.main_carving_not_finish);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Global.commandSender.Send(Command.cmdIdle); //闲置
                            Intent intent = new Intent(MainActivity.this, ImageCenterActivity.class);
                            startActivityForResult(intent, FOR_IMAGE);
                        }
                    });
                    builder.setNegativeButton(R.string.no, null);
                    builder.show();

                } else {
                    startActivityForResult(new Intent(MainActivity.this, ImageCenterActivity.class), FOR_IMAGE);
                }
                break;
            case R.id.buttonPreview:
                // Preview needs a loaded image and an idle device.
                if (bitmapMain == null) {
                    show(getString(R.string.main_v_load_image_first));
                    break;
                }
                if (state != STATE.IDLE) {
                    show("Only device is at IDLE mode can PREVIEW use");
                    break;
                }
                View view2 = LayoutInflater.from(MainActivity.this).inflate(R.layout.activity_preview, null);
                imageViewPreview = view2.findViewById(R.id.imageViewPreview);
                Button buttonStopPreview = view2.findViewById(R.id.buttonStopPreview);

                // Dragging on the preview moves the image. Stop sends the location command with 0
                // in place of 2, redraws the main view at the final offset and closes the dialog.
                imageViewPreview.setOnTouchListener(new ImageViewOnTouchListener());
                buttonStopPreview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        byte[] p2 = Command.GenerateLocationCommand('P', 0, Global.offset.x, Global.offset.y, bitmapMain.getWidth(), bitmapMain.getHeight());
                        Global.commandSender.Send(p2);
                        imageViewMain.setImageBitmap(ImageUtil.getBitmapWithDimension(bitmapMain, Global.offset, new Size(device.maxWidth, device.maxHeight), new Size(imageViewMain.getWidth(), imageViewMain.getHeight()), device.mmPerPixel, true));
                        dialogPreview.dismiss();
                    }
                });
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.previewing);
                builder.setView(view2);
                builder.setCancelable(false);
                builder.create();

                // Drawn after 300 ms so the preview view has been laid out; before layout,
                // getWidth and getHeight return 0.
                Global.handlerDelayPost.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imageViewPreview.setImageBitmap(ImageUtil.getBitmapWithDimension(bitmapMain, Global.offset, new Size(device.maxWidth, device.maxHeight), new Size(imageViewPreview.getWidth(), imageViewPreview.getHeight()), device.mmPerPixel, false));
                    }
                }, 300);

                dialogPreview = builder.show();
                // The preview starts at the current offset, sent directly rather than through
                // delaySender.
                byte[] command = Command.GenerateLocationCommand('P', 2, Global.offset.x, Global.offset.y, bitmapMain.getWidth(), bitmapMain.getHeight());
                Global.commandSender.Send(command);
                break;
            // The settings dialog uses its own listener for weak level and tilt sensitivity. It
            // passes the full settings command to delaySender only on user drags.
            case R.id.buttonSetting:
                View viewSetting = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_setting, null);
                Button buttonCloseSetting = viewSetting.findViewById(R.id.buttonCloseSetting);

                final TextView textViewWeakLevel = viewSetting.findViewById(R.id.textViewWeakLevel);
                TextView textViewTiltLevel = viewSetting.findViewById(R.id.textViewTiltLevel);

                final SeekBar seekBarWeakLevel = viewSetting.findViewById(R.id.seekBarWeakLevel);
                final SeekBar seekBarTiltLevel = viewSetting.findViewById(R.id.seekBarTiltLevel);


                /**
                 * SeekBar 通用事件
                 */
                final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (seekBar == seekBarWeakLevel) {
                            textViewWeakLevel.setText(getString(R.string.set_laser_weak_level) + seekBar.getProgress());
                            if (fromUser) {
                                device.setting.weakLevel = (byte) progress;
                                byte[] p = Command.GenerateSettingCommand(device.setting);
                                delaySender.AddCommand(p);
                            }
                        }

                        if (seekBar == seekBarTiltLevel) {
                            if (fromUser) {
                                //只有人操作拖动杆才会发送设置指令。
                                device.setting.senseLevel = (byte) progress;
                                byte[] p = Command.GenerateSettingCommand(device.setting);
                                delaySender.AddCommand(p);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                };

                buttonCloseSetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogSetting.dismiss();
                    }
                });
                seekBarWeakLevel.setOnSeekBarChangeListener(seekBarChangeListener);
                seekBarTiltLevel.setOnSeekBarChangeListener(seekBarChangeListener);
                // setProgress runs after the listeners are attached, so the weak level label is
                // filled with fromUser false and no command goes out. The tilt bar stays visible
                // but is disabled when the device has no acceleration sensing.
                seekBarWeakLevel.setProgress(device.setting.weakLevel);
                seekBarTiltLevel.setProgress(device.setting.senseLevel);
                if (device.supportAccSense == false) {
                    seekBarTiltLevel.setEnabled(false);
                }

                AlertDialog.Builder settingBuilder = new AlertDialog.Builder(MainActivity.this);
                settingBuilder.setTitle(R.string.btn_setting);
                settingBuilder.setView(viewSetting);
                settingBuilder.setCancelable(true);
                settingBuilder.create();
                dialogSetting = settingBuilder.show();
                break;
            case R.id.buttonStart:
                //当前状态是暂停，想要开始。
                if (state == STATE.AT_PAUSE) {
                    Global.commandSender.Send(Command.cmdResume);
                } else
                //当前状态是空闲，想要开始。
                if (state == STATE.IDLE) {
                    if (bitmapMain == null) {
                        show(getString(R.string.main_v_load_image_first));
                    } else {//已经有图了。
                        // Launch takes bitmapMain and 10 * 1024, and the generator is built from
                        // the same bitmap for the overlay. state becomes carving only when the
                        // device reports it.
                        pictureSender.Launch(bitmapMain, 10 * 1024);
                        carvingImageGenerator = new CarvingImageGenerator(bitmapMain);
                    }  //状态是正在雕刻，想要暂停。
                } else if (state == STATE.CARVING) {
                    Global.commandSender.Send(Command.cmdPause);
                }
                break;
        }
    }

}//MAIN CLASS END
