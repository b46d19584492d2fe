/*
 * Batches outgoing command bytes and writes them to a GATT characteristic in one write. Send
 * appends to a shared buffer and schedules a flush 10 ms later on the given Handler. The first
 * flush writes everything gathered so far and clears it, and later flushes find the buffer empty
 * and return.
 */
package com.jalmeno.Main.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

public class CommandSender {
    private Handler handler;
    private boolean VirtualDebug;
    private BluetoothGattCharacteristic txCharacteristic;
    private BluetoothGatt mBluetoothGatt;
    private ArrayList<Byte> commandArray = new ArrayList<>();

    public CommandSender(Handler handler, boolean VirtualDebug, BluetoothGattCharacteristic txCharacteristic,BluetoothGatt mBluetoothGatt){
        this.handler = handler;
        this.VirtualDebug = VirtualDebug;
        this.txCharacteristic = txCharacteristic;
        this.mBluetoothGatt = mBluetoothGatt;
    }

    public void Send(byte[] command) {
        if (VirtualDebug) return;   //如果是虚拟调试，则不真的通过写的方式发送指令
        // With no characteristic the bytes are dropped, not queued.
        if (txCharacteristic == null) return;
        // Send is called from timer and Bluetooth threads too; the flush below holds the same
        // lock, so no bytes are added between its copy and its clear.
        synchronized (commandArray) {
            for (byte aCommand : command) {
                commandArray.add(aCommand);
            }
        }
        // Example: two 8-byte commands sent within 10 ms produce one 16-byte write, and the second
        // posted flush sees size 0 and exits.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (commandArray) {
                    if (commandArray.size() == 0) return;
                    // Oversized batches are only logged; the whole buffer is still written below.
                    if (commandArray.size() > 100) {
                        Log.e("ERROR", "要发送的数据大于MTU");
                    }
                    byte[] temp = new byte[commandArray.size()];
                    for (int i = 0; i < commandArray.size(); i++) {
                        temp[i] = commandArray.get(i);
                    }
                    txCharacteristic.setValue(temp);
                    mBluetoothGatt.writeCharacteristic(txCharacteristic);
                    commandArray.clear();
                }
            }
        }, 10);
    }
}
