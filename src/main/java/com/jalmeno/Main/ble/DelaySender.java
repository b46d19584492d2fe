/*
 * Debounces commands. The first AddCommand starts a 200 ms Timer, and later calls within that
 * window only append. When the Timer fires, only the newest command is passed to CommandSender and
 * the earlier ones are dropped.
 */
package com.jalmeno.Main.ble;

import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DelaySender {
    private Timer timer;
    private TimerTask timerTaskCheckBuffer;
    /**
     * Public and volatile so other threads can see whether a send is pending.
     */
    public volatile boolean running;
    private CommandSender commandSender;
    private ArrayList<byte[]> commandBuffer = new ArrayList<>();
    public DelaySender(CommandSender commandSender){
        this.commandSender = commandSender;
    }

    /**
     * Example: commands A, B and C added 0, 50 and 120 ms apart result in only C being sent, about
     * 200 ms after A.
     */
    public synchronized void AddCommand(byte[] command) {
        commandBuffer.add(command);
        if (!running) { //如果定时器没有执行，那就启动它
            running = true;
            timer = new Timer();
            timerTaskCheckBuffer = new TimerTask() {
                @Override
                public void run() {
                    // Holds the same lock as AddCommand, so a command added meanwhile waits and
                    // then starts a new Timer instead of being cleared unsent.
                    synchronized (DelaySender.this) {
                        Log.d("TAG", "准备发送缓冲，现在缓冲有数据：" + commandBuffer.size());
                        commandSender.Send(commandBuffer.get(commandBuffer.size() - 1));
                        commandBuffer.clear();
                        timer.cancel();
                        running = false;
                    }
                }
            };
            timer.schedule(timerTaskCheckBuffer, 200);
        }
    }
}
