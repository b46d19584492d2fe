/*
 * Process-wide static holders for the main activity, the Bluetooth adapter, the GATT connection
 * and its receive and send characteristics, a requested MTU value, a shared delay Handler, an
 * offset point and the command sender.
 */
package com.jalmeno.Main;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.Point;
import android.os.Handler;

import com.jalmeno.Main.ble.CommandSender;

public class Global
{
    public static MainActivity mainActivity;
    public static BluetoothAdapter   mBluetoothAdapter;
    public static BluetoothGatt      mBluetoothGatt;
    public static BluetoothGattCharacteristic rxCharacteristic, txCharacteristic;    // 接收与发送数据的通道
    public static int mtu_request = 0x35;

    public static Handler   handlerDelayPost;   // 延时post操作
    public static Point     offset;             // 偏移坐标
    public static CommandSender commandSender;      // 发送命令对象

    static{
        // new Handler() binds to the Looper of whichever thread first loads this class, and throws
        // if that thread has none.
        handlerDelayPost = new Handler();
        offset = new Point();
    }

    // 获得程序主函数的句柄
    public static void GlobalInit(MainActivity mainActivity) {
        Global.mainActivity = mainActivity;
    }

}
