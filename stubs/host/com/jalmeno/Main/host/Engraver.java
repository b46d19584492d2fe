// Stand-in engraver: a device, so not rebuilt. It answers the app over Robolectric's Bluetooth
// shadows from its own state, written from the app's side of the protocol (MainActivity.Decode,
// neje.Command): every frame is FF AA, length, kind, version, payload, 55.
package com.jalmeno.Main.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class Engraver {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID TX = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");
    public static final UUID RX = UUID.fromString("0000ffea-0000-1000-8000-00805f9b34fb");
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Payload bytes of one notification. */
    static final int NOTIFY_SIZE = 20;

    public final String name;
    public final String address;
    public int model = 23;
    public int maxWidth = 550, maxHeight = 550, mmPerPixel = 75;
    /** Capability flags, in the descriptor's order: heartbeat, CNC, battery, laser temperature,
     * laser PWM, tilt sensor, weak level, fast/slow mode. */
    public String flags = "YNYYYYYN";
    public int laserTemp = 35, battery = 80, batteryTemp = 28;
    /** settings: carving time, pwm, weak level, tilt sensitivity, fast mode. */
    public final byte[] settings = {20, 50, 3, 5, 0};
    public int state;
    public boolean busy;
    /** Each frame the app wrote. */
    public final List<byte[]> frames = new ArrayList<>();
    /** The raw picture bytes after the last new-picture header. */
    public final ByteArrayOutputStream picture = new ByteArrayOutputStream();
    public int progress;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private int pictureLength = -1, pictureX, pictureY, pictureW, pictureH;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;

    public Engraver(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /** Puts the engraver in reach: the next scan of the adapter finds it. */
    public Engraver place(BluetoothAdapter adapter) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        return this;
    }

    private void attach(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                // A phone reports the write once writeCharacteristic has returned.
                handler.post(() -> app.onCharacteristicWrite(g, characteristic, status));
                receive(characteristic.getValue());
            }
        });
        handler.post(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /** Sends bytes to the app as notifications of NOTIFY_SIZE bytes at most. */
    public void notifyApp(byte[] bytes) {
        handler.post(() -> {
            for (int i = 0; i < bytes.length; i += NOTIFY_SIZE) {
                rx.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + NOTIFY_SIZE)));
                app.onCharacteristicChanged(gatt, rx);
            }
        });
    }

    /** A frame FF AA length kind version payload 55. */
    public static byte[] frame(int kind, int version, int... payload) {
        byte[] f = new byte[payload.length + 6];
        f[0] = (byte) 0xFF;
        f[1] = (byte) 0xAA;
        f[2] = (byte) f.length;
        f[3] = (byte) kind;
        f[4] = (byte) version;
        for (int i = 0; i < payload.length; i++) f[5 + i] = (byte) payload[i];
        f[f.length - 1] = 0x55;
        return f;
    }

    private void receive(byte[] bytes) {
        for (byte b : bytes) {
            if (pictureLength > picture.size()) {
                picture.write(b);
                if (picture.size() == pictureLength) pictureDone();
            } else {
                input.write(b);
            }
        }
        byte[] in = input.toByteArray();
        int start = 0;
        while (in.length - start >= 3 && (in[start + 2] & 0xFF) <= in.length - start) {
            byte[] f = Arrays.copyOfRange(in, start, start + (in[start + 2] & 0xFF));
            start += f.length;
            frames.add(f);
            answer(f);
        }
        input.reset();
        input.write(in, start, in.length - start);
    }

    /** The big-endian 16-bit number at f[i], f[i + 1]. */
    public static int u16(byte[] f, int i) {
        return (f[i] & 0xFF) << 8 | (f[i + 1] & 0xFF);
    }

    private void answer(byte[] f) {
        switch (f[3]) {
            case 1:     // verify
                int[] d = new int[32];
                int[] head = {model, 1, 7, maxWidth >> 8, maxWidth, maxHeight >> 8, maxHeight, 0, 0, 0, 0, mmPerPixel, 0, 0, 0, 0xFF, 0xFF, 0, 0, 0, 0};
                System.arraycopy(head, 0, d, 0, head.length);
                for (int i = 0; i < flags.length(); i++) d[21 + i] = flags.charAt(i);
                d[29] = 'Y';
                d[30] = 1;
                d[31] = 1;
                notifyApp(frame(1, 3, d));
                notifyApp(settingsFrame());
                notifyApp(stateFrame());
                break;
            case 2:     // state: 01 xx sets it, anything else asks for it
                if (f[5] == 1) state = f[6] == 0 ? 2 : f[6] == 1 ? 71 : 0;
                notifyApp(stateFrame());
                break;
            case 3:     // settings
                System.arraycopy(f, 5, settings, 0, settings.length);
                notifyApp(settingsFrame());
                break;
            case 4:     // new picture
                if (busy) {
                    notifyApp(frame(4, 1, 2, 0));
                    break;
                }
                pictureX = u16(f, 7);
                pictureY = u16(f, 9);
                pictureW = u16(f, 11);
                pictureH = u16(f, 13);
                pictureLength = (f[15] & 0xFF) << 24 | (f[16] & 0xFF) << 16 | u16(f, 17);
                picture.reset();
                progress = 0;
                notifyApp(frame(4, 1, 2, 1));
                break;
            case 0x0B:  // heartbeat
                notifyApp(frame(11, 1, laserTemp, battery, 0, 0, batteryTemp));
                break;
            case 0x0C:  // tilt reset
                notifyApp(frame(12, 1, 3, 0));
                break;
            case 0x0D:  // progress
                progress = Math.min(100, progress + 10);
                int y = (pictureH - 1) * progress / 100, x = pictureW / 2;
                notifyApp(frame(13, 2, 0x25, progress, 0, progress, x >> 8, x, y >> 8, y));
                break;
        }
    }

    private void pictureDone() {
        state = 80;
        notifyApp(frame(4, 1, 4, 1));
        notifyApp(stateFrame());
    }

    /** State 80 (holding a picture) carries the place and size of the picture it holds. */
    private byte[] stateFrame() {
        return state != 80 ? frame(2, 1, 1, state)
                : frame(2, 1, 1, 80, pictureX >> 8, pictureX, pictureY >> 8, pictureY, pictureW >> 8, pictureW, pictureH >> 8, pictureH);
    }

    private byte[] settingsFrame() {
        return frame(3, 1, settings[0], settings[1], settings[2], settings[3], settings[4]);
    }

    /** Events the engraver raises itself. */
    public void tilt() {
        notifyApp(frame(12, 1, 3, 1));
    }

    public void homing(boolean start) {
        notifyApp(frame(12, 1, 4, start ? 1 : 0));
    }

    public void workDone() {
        state = 0;
        notifyApp(frame(12, 1, 1, 0));
        notifyApp(frame(2, 1, 1, 0));
    }

    /** The last frame of the given kind the app wrote, or null. */
    public byte[] last(int kind) {
        for (int i = frames.size() - 1; i >= 0; i--) {
            if (frames.get(i)[3] == kind) return frames.get(i);
        }
        return null;
    }
}
