/*
 * Drives the main screen against the simulated engraver through preview and carving: a picture
 * returned from Image Center, the preview location frames and drag limits, the header and bit
 * layout sent on Start, progress shown in red, pause and resume, and a busy refusal. The centered
 * offsets show a 550-pixel-square work area for this model.
 */
package com.jalmeno.Main;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.jalmeno.Main.activity.BaseActivity;
import com.jalmeno.Main.ble.PictureSender;
import com.jalmeno.Main.neje.Command;
import com.jalmeno.Main.tools.ImageUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static android.app.Activity.RESULT_OK;
import static com.jalmeno.Main.host.Engraver.frame;
import static com.jalmeno.Main.host.Engraver.u16;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 and 14: frame preview and carving. */
public class CarveTest extends Rig {
    /** The picture comes back from Image Center as its edit chain leaves it. */
    void loadPicture(Bitmap picture) {
        // Image Center is not run; the final edit file is written here and RESULT_OK is returned
        // for its launch.
        main.findViewById(R.id.buttonLoadPicture).performClick();
        Intent center = shadowOf(main).getNextStartedActivityForResult().intent;
        BaseActivity.fileEdit_4 = new File(main.getCacheDir(), "edit_4.png");
        BaseActivity.favoriteFolder = main.getCacheDir();
        ImageUtil.SaveBitmap(picture, BaseActivity.fileEdit_4.getPath());
        shadowOf(main).receiveResult(center, RESULT_OK, null);
    }

    static void touch(android.view.View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void previewFramesThePictureAndDragMovesItWithinTheWorkArea() throws Exception {
        connect("Laser Carver", 23);
        main.findViewById(R.id.buttonPreview).performClick();
        assertTrue(toasted(main.getString(R.string.main_v_load_image_first)));
        Bitmap picture = ImageUtil.CreateBlankBitmap(100, 50);
        loadPicture(picture);
        // The frame reporting 71 leads to the idle-only refusal below; the one reporting 0 lets
        // Preview open.
        engraver.notifyApp(frame(2, 1, 1, 71));
        idle(0);
        main.findViewById(R.id.buttonPreview).performClick();
        assertTrue(toasted("Only device is at IDLE mode can PREVIEW use"));
        engraver.notifyApp(frame(2, 1, 1, 0));
        idle(0);

        main.findViewById(R.id.buttonPreview).performClick();
        AlertDialog preview = main.dialogPreview;
        assertEquals(main.getString(R.string.previewing), title(preview));
        idle(300);
        // In the location frame, byte 5 is 'P', byte 6 is 2 while previewing and 0 after Stop, and
        // then come the 16-bit x, y and width; 225, 250 centers a 100x50 picture.
        byte[] location = engraver.last(5);
        assertEquals('P', location[5]);
        assertEquals(2, location[6]);
        assertEquals(225, u16(location, 7));
        assertEquals(250, u16(location, 9));
        assertEquals(100, u16(location, 11));
        assertTrue(main.imageViewPreview.getDrawable() != null);

        touch(main.imageViewPreview, MotionEvent.ACTION_DOWN, 100, 100);
        // The move carries the picture far past the right and top edges, so the offset clamps at
        // 550 - 100 = 450 and at 0.
        touch(main.imageViewPreview, MotionEvent.ACTION_MOVE, 900, -900);
        assertEquals(450, Global.offset.x);
        assertEquals(0, Global.offset.y);
        // Location frames go out asynchronously, so this waits for the frame with the new x.
        until(() -> u16(engraver.last(5), 7) == 450);
        assertEquals(0, u16(engraver.last(5), 9));

        preview.findViewById(R.id.buttonStopPreview).performClick();
        idle(20);
        assertEquals(0, engraver.last(5)[6]);
        assertFalse(preview.isShowing());
    }

    @Test
    public void startSendsTheBitsFollowsTheCarvingAndPauses() throws Exception {
        connect("Laser Carver", 23);
        Bitmap picture = ImageUtil.CreateBlankBitmap(100, 20);
        // Black at both ends of rows 0 and 1 shows each row's bit order; the near-black pixel on
        // row 2 must send nothing, so row 2 stays all zero.
        picture.setPixel(0, 0, Color.BLACK);
        picture.setPixel(99, 0, Color.BLACK);
        picture.setPixel(0, 1, Color.BLACK);
        picture.setPixel(99, 1, Color.BLACK);
        picture.setPixel(50, 2, Color.rgb(1, 1, 1));
        loadPicture(picture);

        main.findViewById(R.id.buttonStart).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle(1000);
        byte[] header = engraver.frames.stream().filter(f -> f[3] == 4).findFirst().get();
        // Header: 225, 265 center a 100x20 picture; 104 is the width padded to whole bytes, 20 the
        // rows, 260 = 13 bytes x 20 rows of bits, and 100 the true width.
        assertEquals(225, u16(header, 7));
        assertEquals(265, u16(header, 9));
        assertEquals(104, u16(header, 11));
        assertEquals(20, u16(header, 13));
        assertEquals(260, u16(header, 17));
        assertEquals(100, u16(header, 19));
        // Bits go most significant first, 13 bytes to a row. Row 0: pixel 0 is 0x80 in byte 0, and
        // pixel 99 is bit 3 of byte 12, 0x10. Row 1 runs right to left over the 104 padded
        // columns: pixel 99 becomes column 4, 0x08 in byte 13, and pixel 0 becomes column 103,
        // 0x01 in byte 25.
        byte[] bits = new byte[260];
        bits[0] = (byte) 0x80;
        bits[12] = 0x10;
        bits[13] = 0x08;
        bits[25] = 0x01;
        assertArrayEquals(bits, engraver.picture.toByteArray());
        assertTrue(toasted(main.getString(R.string.main_v_success)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(MainActivity.STATE.CARVING, main.state);

        until(() -> main.progressBarCarvingProgress.getProgress() == 10);
        assertEquals("00 : 10", main.tv_work_time_cnt_v.getText().toString());
        Bitmap shown = ((BitmapDrawable) main.imageViewMain.getDrawable()).getBitmap();
        boolean carvedShown = false;
        for (int x = 0; x < shown.getWidth(); x++) {
            for (int y = 0; y < shown.getHeight(); y++) carvedShown |= shown.getPixel(x, y) == Color.RED;
        }
        assertTrue(carvedShown);

        // While carving, Start pauses; while paused, it resumes, each sending its own command.
        main.findViewById(R.id.buttonStart).performClick();
        idle(20);
        assertArrayEquals(Command.cmdPause, engraver.last(2));
        idle(0);
        assertEquals(MainActivity.STATE.AT_PAUSE, main.state);
        main.findViewById(R.id.buttonStart).performClick();
        idle(20);
        assertArrayEquals(Command.cmdResume, engraver.last(2));
        assertEquals(MainActivity.STATE.CARVING, main.state);
    }

    @Test
    public void busyEngraverEndsTheSendWithItsMessage() {
        connect("Laser Carver", 23);
        main.findViewById(R.id.buttonStart).performClick();
        assertTrue(toasted(main.getString(R.string.main_v_load_image_first)));
        loadPicture(ImageUtil.CreateBlankBitmap(16, 16));
        engraver.busy = true;
        main.findViewById(R.id.buttonStart).performClick();
        idle(100);
        assertTrue(toasted("device is busy, please try again later."));
        assertFalse(PictureSender.getInstance().working);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, engraver.picture.size());
    }
}
