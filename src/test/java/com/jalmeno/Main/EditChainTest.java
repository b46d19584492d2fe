/*
 * Walks a picture through Image Center's edit chain (gallery pick, crop, size in Edit 2, text
 * editor, effect choice in Edit 4), building each screen directly and feeding its result back to
 * Image Center, then checks what the main screen receives. The other tests check Edit 2's size
 * limits and that a cancel at each step reopens the step before it.
 */
package com.jalmeno.Main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.jalmeno.Main.activity.BaseActivity;
import com.jalmeno.Main.neje.Command;
import com.jalmeno.Main.neje.Device;
import com.jalmeno.Main.tools.ImageUtil;
import com.xinlan.imageeditlibrary.editimage.EditImageActivity;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.jalmeno.Main.host.Engraver.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 and 12: Load Picture and the edit chain back to the main screen. */
public class EditChainTest extends Rig {
    /**
     * Image Center under test; openAndPick sets it, and started reads its launches.
     */
    ImageCenterActivity center;
    final Uri photo = Uri.parse("content://media/external/images/1");

    Intent started() {
        // Each call takes the next queued launch, so the calls must follow the order in which the
        // screens were started.
        return shadowOf(center).getNextStartedActivityForResult().intent;
    }

    /** Opens Image Center as the given intent asks and picks a gallery photo; returns the crop request. */
    Intent openAndPick(Intent request) {
        center = Robolectric.buildActivity(ImageCenterActivity.class, request).setup().get();
        // Choosing the photo tab starts the gallery picker, whose result then carries the chosen
        // photo.
        center.navView.setSelectedItemId(R.id.navigation_photo);
        idle(100);
        shadowOf(center).receiveResult(started(), RESULT_OK, new Intent().setData(photo));
        return started();
    }

    /** Types into the size dialog of Edit 2 and presses OK. */
    static void setSize(Edit_2_Activity edit2, int button, String mm) {
        edit2.findViewById(button).performClick();
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.editText_size)).setText(mm);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void loadPictureRunsTheEditChainBackToMain() throws Exception {
        connect("Laser Carver", 23);
        // The frame reporting 71 makes Load Picture ask first; confirming sends the idle command
        // before Image Center opens.
        engraver.notifyApp(frame(2, 1, 1, 71));
        idle(0);
        main.findViewById(R.id.buttonLoadPicture).performClick();
        assertEquals(main.getString(R.string.main_please_note), title(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        idle(20);
        assertArrayEquals(Command.cmdIdle, engraver.last(2));
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;

        Intent crop = openAndPick(request);
        Bitmap cropped = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.BLACK);
        // The crop screen is not run; its output file is written directly and its result is
        // returned.
        ImageUtil.SaveBitmap(cropped, BaseActivity.fileEdit_1.getPath());
        shadowOf(center).receiveResult(crop, RESULT_OK, null);

        Intent edit2Request = started();
        ActivityController<Edit_2_Activity> edit2Controller = Robolectric.buildActivity(Edit_2_Activity.class, edit2Request).setup();
        Edit_2_Activity edit2 = edit2Controller.get();
        edit2Controller.windowFocusChanged(true);
        assertNotNull(edit2.imageView.getDrawable());
        // 6 mm at 0.075 mm per pixel is 80 pixels wide, and keeping the 2:1 ratio gives 40 high.
        setSize(edit2, R.id.button_setWidth, "6");
        assertEquals(80, edit2.imageSized.getWidth());
        assertEquals(40, edit2.imageSized.getHeight());
        shadowOf(edit2).clickMenuItem(R.id.menu_ok);
        until(edit2::isFinishing);
        shadowOf(center).receiveResult(edit2Request, RESULT_OK, null);

        // The file for the next step is the 80x40 picture centered on a white 550-pixel square, so
        // 275, 275 falls inside it (235 to 314 across, 255 to 294 down).
        Bitmap padded = BitmapFactory.decodeFile(BaseActivity.fileEdit_2.getPath());
        assertEquals(550, padded.getWidth());
        assertEquals(Color.WHITE, padded.getPixel(0, 0));
        assertEquals(Color.BLACK, padded.getPixel(275, 275));
        Intent textRequest = started();
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, textRequest).setup().get();
        editor.buttonOk.performClick();
        shadowOf(center).receiveResult(textRequest, RESULT_OK, null);

        Intent edit4Request = started();
        Edit_4_Activity edit4 = Robolectric.buildActivity(Edit_4_Activity.class, edit4Request).setup().get();
        assertNotNull(edit4.imageEffect_1.getDrawable());
        assertNotNull(edit4.imageEffect_2.getDrawable());
        // Picking the first effect finishes Edit 4 with RESULT_OK, and passing that result to
        // Image Center ends the chain.
        edit4.imageEffect_1.performClick();
        assertEquals(RESULT_OK, shadowOf(edit4).getResultCode());
        shadowOf(center).receiveResult(edit4Request, RESULT_OK, null);
        assertTrue(center.isFinishing());
        assertEquals(RESULT_OK, shadowOf(center).getResultCode());

        File[] favoritesBefore = BaseActivity.favoriteFolder.listFiles();
        // The main screen ends with the 80x40 picture, centered at (550-80)/2 = 235 and (550-40)/2
        // = 255, and with one more file in the favorites folder.
        shadowOf(main).receiveResult(request, RESULT_OK, null);
        assertEquals(80, main.bitmapMain.getWidth());
        assertEquals(40, main.bitmapMain.getHeight());
        assertEquals(235, Global.offset.x);
        assertEquals(255, Global.offset.y);
        assertNotNull(main.imageViewMain.getDrawable());
        assertEquals(favoritesBefore.length + 1, BaseActivity.favoriteFolder.listFiles().length);
    }

    @Test
    public void edit2ClampsToTheEngraverAndIgnoresEmptyInput() {
        BaseActivity.device = Device.GetVirtualDevice();
        center = Robolectric.buildActivity(ImageCenterActivity.class).setup().get();
        // 1200x600 exceeds the limit, so Edit 2 shows its big-image hint.
        ImageUtil.SaveBitmap(ImageUtil.CreateBlankBitmap(1200, 600), BaseActivity.fileEdit_1.getPath());
        Edit_2_Activity edit2 = Robolectric.buildActivity(Edit_2_Activity.class).setup().get();
        assertEquals(View.VISIBLE, edit2.findViewById(R.id.textViewBigimageHit).getVisibility());

        // 15 mm high is 200 pixels, and the 2:1 ratio makes it 400 wide.
        setSize(edit2, R.id.button_setHeight, "15");
        assertEquals(400, edit2.imageSized.getWidth());
        assertEquals(200, edit2.imageSized.getHeight());
        // 100 mm would be about 1333 pixels, so a toast warns and the width clamps to 550, with a
        // height of 275.
        setSize(edit2, R.id.button_setWidth, "100");
        assertTrue(toasted("over Max"));
        assertEquals(550, edit2.imageSized.getWidth());
        assertEquals(275, edit2.imageSized.getHeight());
        // Empty input leaves the size as it was.
        setSize(edit2, R.id.button_setWidth, "");
        assertEquals(550, edit2.imageSized.getWidth());

        shadowOf(edit2).clickMenuItem(R.id.menu_cancel);
        assertTrue(edit2.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(edit2).getResultCode());
    }

    @Test
    public void eachCancelGoesOneStepBack() {
        BaseActivity.device = Device.GetVirtualDevice();
        // An empty intent opens Image Center without the main screen's request.
        Intent crop = openAndPick(new Intent());
        center.navView.setSelectedItemId(R.id.navigation_favorite);
        // Cancelling the crop leaves the picker and selects the cloud tab.
        shadowOf(center).receiveResult(crop, RESULT_CANCELED, null);
        assertEquals(R.id.navigation_cloud, center.navView.getSelectedItemId());

        shadowOf(center).receiveResult(crop, RESULT_OK, null);
        Intent edit2 = started();
        shadowOf(center).receiveResult(edit2, RESULT_CANCELED, null);
        // Cancelling Edit 2 relaunches the crop with the same photo.
        assertEquals(photo, started().getParcelableExtra(UCrop.EXTRA_INPUT_URI));

        ImageUtil.SaveBitmap(ImageUtil.CreateBlankBitmap(100, 100), BaseActivity.fileEdit_2.getPath());
        shadowOf(center).receiveResult(edit2, RESULT_OK, null);
        Intent text = started();
        shadowOf(center).receiveResult(text, RESULT_CANCELED, null);
        // Cancelling the text editor reopens Edit 2.
        assertEquals(Edit_2_Activity.class.getName(), started().getComponent().getClassName());

        shadowOf(center).receiveResult(text, RESULT_OK, null);
        Intent edit4 = started();
        shadowOf(center).receiveResult(edit4, RESULT_CANCELED, null);
        // Cancelling Edit 4 reopens the text editor on the Edit 2 output, and Image Center stays
        // open.
        assertEquals(BaseActivity.fileEdit_2.getPath(), started().getStringExtra(EditImageActivity.FILE_PATH));
        assertFalse(center.isFinishing());
    }
}
