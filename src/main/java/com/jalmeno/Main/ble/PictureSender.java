/*
 * Packs a bitmap into one-bit rows and streams it over BLE in chunks of mtu_request - 3 bytes,
 * with a progress dialog. Launch builds the data, shows the dialog and sends the header through
 * Global.commandSender. Each Next call then writes one chunk straight to the characteristic, paced
 * by timeGap, until the end is reached, and Dismiss closes the dialog and clears the flags. State
 * lives in the single shared instance, so a new Launch replaces the previous data and position.
 */
package com.jalmeno.Main.ble;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.jalmeno.Main.Global;
import com.jalmeno.Main.R;
import com.jalmeno.Main.neje.Command;

public class PictureSender {
    private static PictureSender pictureSender = new PictureSender();
    private PictureSender() {
    }

    public static PictureSender getInstance() {
        return pictureSender;
    }
    public boolean working = false;
    public boolean allowSend = false;

    private byte[] bitmapDataNeedSend;
    private int lastIndex;
    private long lastSendTime;
    private int timeGap;
    private ProgressDialog dialogSendData;

    public void Launch(Bitmap bitmap, int speed) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int widthByte;
        //计算要发送的点阵图数据
        if (width % 8 == 0) {
            widthByte = width / 8;
        } else {
            widthByte = width / 8 + 1;
        }
        bitmapDataNeedSend = new byte[widthByte * height];
        int[] pix = new int[width * height];
        bitmap.getPixels(pix, 0, width, 0, 0, width, height);
        // Only pixels exactly equal to Color.BLACK set a bit; near-black leaves it 0. Even rows go
        // left to right, most significant bit first, and odd rows are mirrored in both byte and
        // bit order. With widthByte 2, x = 9 sets bit 0x40 of the row's second byte on an even
        // row, but bit 0x02 of its first byte on an odd row.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                //核心算法
                if (y % 2 == 0) {//行是双数
                    if (pix[y * width + x] == Color.BLACK) {
                        bitmapDataNeedSend[y * widthByte + x / 8] |= 0x01 << (7 - x % 8);
                    }
                } else {//行是单数，按反方向排列
                    if (pix[y * width + x] == Color.BLACK) {
                        bitmapDataNeedSend[(y + 1) * widthByte - (x / 8) - 1] |= 0x01 << (x % 8);
                    }
                }
            }
        }
        //发送图片模块
        lastIndex = 0;
        // Milliseconds per chunk: a 20-byte chunk at speed 1000 gives 20 ms, and speed 0 throws
        // ArithmeticException.
        timeGap = (Global.mtu_request - 3) * 1000 / speed;
        //准备进度条
        dialogSendData = new ProgressDialog(Global.mainActivity);
        dialogSendData.setIcon(R.mipmap.ic_launcher);
        dialogSendData.setTitle(R.string.sending_image);
        dialogSendData.setMessage(Global.mainActivity.getString(R.string.sending_progress));
        dialogSendData.setCancelable(false);
        dialogSendData.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialogSendData.setMax(100);
        dialogSendData.setProgress(1);
        dialogSendData.setIndeterminate(false);
        dialogSendData.show();

        // The header carries the padded width widthByte * 8, the data length, and the pixel width
        // as the last argument. It goes through CommandSender's 10 ms batching, unlike the chunks.
        byte[] command = Command.GenerateSendNewImageCommand('P', Global.offset.x, Global.offset.y, (widthByte * 8), height, bitmapDataNeedSend.length, width);
        Global.commandSender.Send(command);
        working = true;
        allowSend = false;
    }

    public void Next() {
        // Delay is what remains of timeGap since the previous chunk; a negative value, once the
        // gap has passed, is treated by Handler as no delay.
        long delay = timeGap - (System.currentTimeMillis() - lastSendTime);
        if (lastIndex == bitmapDataNeedSend.length) {
            //最后一包
            Global.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogSendData.setProgress(100);
                    dialogSendData.setTitle("Waiting response...");
                }
            });
        } else {
            Global.handlerDelayPost.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int sendLength = Math.min(bitmapDataNeedSend.length - lastIndex, Global.mtu_request - 3);
                    byte[] value = new byte[sendLength];
                    System.arraycopy(bitmapDataNeedSend, lastIndex, value, 0, sendLength);

                    Global.txCharacteristic.setValue(value);
                    Global.mBluetoothGatt.writeCharacteristic(Global.txCharacteristic);

                    lastIndex += sendLength;
                    lastSendTime = System.currentTimeMillis();

                    int progress = lastIndex * 100 / bitmapDataNeedSend.length;
                    if (dialogSendData != null && dialogSendData.isShowing()) {
                        dialogSendData.setProgress(progress);
                    }
                }
            }, delay);
        }
    }

    public void Dismiss(){
        working = false;
        allowSend = false;
        dialogSendData.dismiss();
    }
}
