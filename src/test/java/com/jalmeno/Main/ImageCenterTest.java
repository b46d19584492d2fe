/*
 * Drives ImageCenterActivity under Robolectric against Rig's MockWebServer, whose pages map
 * decides what each URL returns. Each test calls open() first, because item(), started() and
 * longPressAndChoose() all work on the center field it sets. Taps and long presses go through the
 * activity's RecyclerView and bottom navigation. The test then reads back the intents the activity
 * started, feeds results in with receiveResult, and checks the static MyApplication lists and the
 * files named by BaseActivity.
 */
package com.jalmeno.Main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.jalmeno.Main.activity.BaseActivity;
import com.jalmeno.Main.activity.MyApplication;
import com.jalmeno.Main.neje.Device;
import com.jalmeno.Main.tools.ImageUtil;
import com.xinlan.imageeditlibrary.editimage.EditImageActivity;
import com.yalantis.ucrop.UCrop;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import okio.Buffer;
import okhttp3.mockwebserver.MockResponse;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 to 11: the Image Center's cloud, favorites, camera, gallery and text tabs. */
public class ImageCenterTest extends Rig {
    ImageCenterActivity center;

    @Before
    public void engraverKnown() {
        BaseActivity.device = Device.GetVirtualDevice();
    }

    ImageCenterActivity open() {
        // setup() takes the activity through create, start and resume, and idle(0) runs what those
        // posted, so the list is bound before the test reads it.
        center = Robolectric.buildActivity(ImageCenterActivity.class).setup().get();
        idle(0);
        return center;
    }

    RecyclerView.ViewHolder item(int position) {
        // Robolectric lays nothing out on its own, and findViewHolderForAdapterPosition gives null
        // for a position with no bound view, so a layout into a 300 by 600 box is forced first.
        center.recyclerView.measure(0, 0);
        center.recyclerView.layout(0, 0, 300, 600);
        return center.recyclerView.findViewHolderForAdapterPosition(position);
    }

    Intent started() {
        // Each call takes the next started-for-result entry off Robolectric's queue; with none
        // queued, reading .intent throws NullPointerException.
        return shadowOf(center).getNextStartedActivityForResult().intent;
    }

    void longPressAndChoose(int position, int menuItem) {
        // The long press opens a PopupMenu, and calling its listener with the chosen item does
        // what a tap on that entry would.
        item(position).itemView.performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem choice = popup.getMenu().findItem(menuItem);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(choice);
    }

    static void assertShared(Intent share) {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Shares must go out as content URIs under the app's FileProvider authority, not as file
        // URIs.
        assertEquals("com.jalmeno.Main.fileProvider", stream.getAuthority());
    }

    @Test
    public void cloudGridTapCropsLongPressFavoritesOrShares() throws Exception {
        // Reading an okio Buffer drains it, so the first page gets a clone and the second the
        // original, giving each response its own PNG bytes.
        Buffer png = new Buffer().write(ImageUtil.BitmapToBytes(ImageUtil.CreateBlankBitmap(40, 30)));
        pages.put("1.png", new MockResponse().setBody(png.clone()));
        pages.put("2.png", new MockResponse().setBody(png));
        MyApplication.netImageList.add(web.url("/1.png").toString());
        MyApplication.netImageList.add(web.url("/2.png").toString());
        open();
        assertEquals(2, center.recyclerView.getAdapter().getItemCount());

        item(0).itemView.performClick();
        // The download runs off the main thread, so the looper is advanced and until() polls real
        // time for the crop intent.
        idle(400);
        until(() -> shadowOf(center).peekNextStartedActivityForResult() != null);
        Intent crop = started();
        assertEquals(Uri.fromFile(BaseActivity.fileNameDownload), crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        // A decoded height of 30 shows the served 40 by 30 PNG was saved unchanged.
        assertEquals(30, BitmapFactory.decodeFile(BaseActivity.fileNameDownload.getPath()).getHeight());

        // Read before the long press because the favorite is saved as
        // favoriteFolder/<link.hashCode()>.png.
        String link = MyApplication.netImageList.get(1);
        longPressAndChoose(1, R.id.addFavorite);
        idle(400);
        String saved = BaseActivity.favoriteFolder + "/" + link.hashCode() + ".png";
        until(() -> MyApplication.favoriteImageList.contains(saved));
        assertTrue(new File(saved).exists());
        center.navView.setSelectedItemId(R.id.navigation_favorite);
        assertEquals(1, center.recyclerView.getAdapter().getItemCount());

        center.navView.setSelectedItemId(R.id.navigation_cloud);
        longPressAndChoose(0, R.id.netImageShare);
        idle(400);
        // A one-slot array lets the lambda store its result, since a captured local must be
        // effectively final; each poll consumes one intent, so intents that are not ACTION_SEND
        // are skipped.
        Intent[] share = new Intent[1];
        until(() -> (share[0] = shadowOf(center).getNextStartedActivity()) != null && Intent.ACTION_SEND.equals(share[0].getAction()));
        assertShared(share[0]);

        // No page exists for gone.png, so Rig's dispatcher answers 404 and the tap ends in the
        // load-failed toast.
        MyApplication.netImageList.set(0, web.url("/gone.png").toString());
        item(0).itemView.performClick();
        idle(400);
        until(() -> toasted("Load failed, please try again."));
    }

    @Test
    public void favoritesOldestFirstTapCropsLongPressDeletesOrShares() throws Exception {
        // b.png is made a minute older than a.png, so modification time, not name, decides the
        // order.
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "NEJE-Favorite");
        folder.mkdirs();
        File newer = new File(folder, "a.png"), older = new File(folder, "b.png");
        ImageUtil.SaveBitmap(ImageUtil.CreateBlankBitmap(20, 20), newer.getPath());
        ImageUtil.SaveBitmap(ImageUtil.CreateBlankBitmap(20, 20), older.getPath());
        older.setLastModified(newer.lastModified() - 60000);
        open();
        // With no pages registered the network toast shows, yet favorites still load from disk.
        assertTrue(toasted("Failed to connect to network"));
        center.navView.setSelectedItemId(R.id.navigation_favorite);
        assertEquals(2, center.recyclerView.getAdapter().getItemCount());
        assertEquals(older.getAbsolutePath(), MyApplication.favoriteImageList.get(0));

        item(0).itemView.performClick();
        // A favorite is already a local file, so the crop starts from its file URI with no
        // download.
        assertEquals(Uri.fromFile(older), started().getParcelableExtra(UCrop.EXTRA_INPUT_URI));

        longPressAndChoose(0, R.id.favoriteShare);
        assertShared(shadowOf(center).getNextStartedActivity());

        // Position 1 is the newer a.png, and the list size is polled since the update may land
        // after the click returns.
        longPressAndChoose(1, R.id.favoriteDelete);
        assertTrue(!newer.exists());
        until(() -> MyApplication.favoriteImageList.size() == 1);
        assertEquals(1, center.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void cameraAndGalleryPicturesGoToCrop() {
        open();
        center.navView.setSelectedItemId(R.id.navigation_camera);
        idle(100);
        Intent camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.jalmeno.Main.fileProvider", output.getAuthority());
        // A RESULT_OK with no data starts the crop on the camera's own output URI and sends the
        // selection back to the cloud tab.
        shadowOf(center).receiveResult(camera, RESULT_OK, null);
        assertEquals(output, started().getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        assertEquals(R.id.navigation_cloud, center.navView.getSelectedItemId());

        center.navView.setSelectedItemId(R.id.navigation_photo);
        idle(100);
        Intent pick = started();
        assertEquals("android.intent.action.PICK", pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/1");
        // The picked data URI becomes the crop input, with BaseActivity.fileEdit_1 as its output.
        shadowOf(center).receiveResult(pick, RESULT_OK, new Intent().setData(photo));
        Intent crop = started();
        assertEquals(photo, crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        assertEquals(Uri.fromFile(BaseActivity.fileEdit_1), crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI));

        center.navView.setSelectedItemId(R.id.navigation_favorite);
        // A crop error toasts and returns to the cloud tab even from the favorite tab.
        shadowOf(center).receiveResult(crop, UCrop.RESULT_ERROR, null);
        assertTrue(toasted("Error happened at crop image"));
        assertEquals(R.id.navigation_cloud, center.navView.getSelectedItemId());
    }

    @Test
    public void textOnlyStartsFromBlankPageThenGoesToEdit4() {
        open();
        center.navView.setSelectedItemId(R.id.navigation_text);
        idle(100);
        Intent text = started();
        Bitmap blank = BitmapFactory.decodeFile(text.getStringExtra(EditImageActivity.FILE_PATH));
        assertEquals(550, blank.getWidth());
        assertEquals(550, blank.getHeight());
        // The page starts all white: its centre pixel (275, 275) is white.
        assertEquals(Color.WHITE, blank.getPixel(275, 275));
        shadowOf(center).receiveResult(text, RESULT_CANCELED, null);
        assertEquals(R.id.navigation_cloud, center.navView.getSelectedItemId());

        // The editor is then run on the same intent; typing HI and pressing OK writes
        // BaseActivity.fileEdit_3.
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, text).setup().get();
        editor.textInput.setText("HI");
        editor.buttonOk.performClick();
        assertEquals(RESULT_OK, shadowOf(editor).getResultCode());
        Bitmap withText = BitmapFactory.decodeFile(BaseActivity.fileEdit_3.getPath());
        // A trimmed width under 550 holds only if non-white text narrower than the page was drawn.
        assertTrue(ImageUtil.RemoveWhiteEdgeAndResize(withText, new android.util.Size(550, 550)).getWidth() < 550);
        shadowOf(center).receiveResult(text, RESULT_OK, null);
        Intent edit4 = started();
        assertEquals(Edit_4_Activity.class.getName(), edit4.getComponent().getClassName());
        // Cancelling Edit_4_Activity reopens the text editor on the same file, one step back.
        shadowOf(center).receiveResult(edit4, RESULT_CANCELED, null);
        assertEquals(text.getStringExtra(EditImageActivity.FILE_PATH), started().getStringExtra(EditImageActivity.FILE_PATH));
    }
}
