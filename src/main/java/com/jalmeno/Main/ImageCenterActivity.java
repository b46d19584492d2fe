/*
 * Hosts an image browser with a three-column staggered grid that swaps between a shuffled list of
 * network images and the images saved in an external favorite folder. It also starts the editing
 * chain from a camera shot, a picked photo or a blank page. A FileObserver on the favorite folder
 * keeps the shared favorite list in step with files saved by the download menu or deleted by the
 * favorite menu, so those menus never touch the list directly. Each source leads through
 * onActivityResult: crop into fileEdit_1, then Edit_2_Activity, then the text editor writing
 * fileEdit_3, then Edit_4_Activity, and a cancel at each step reopens the step before it. The
 * text-only path enters at the text editor and, when cancelled, returns to the network tab.
 */
package com.jalmeno.Main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.jalmeno.Main.activity.BaseActivity;
import com.jalmeno.Main.activity.MyApplication;
import com.jalmeno.Main.tools.FileUtil;
import com.jalmeno.Main.tools.ImageUtil;
import com.jalmeno.Main.tools.Log;
import com.jalmeno.Main.tools.WebUtil;
import com.xinlan.imageeditlibrary.editimage.EditImageActivity;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ImageCenterActivity extends BaseActivity {

    BottomNavigationView navView;

    RecyclerView recyclerView;

    /**
     * Kept in a field so it stays reachable for the activity's lifetime, since a FileObserver that
     * is garbage collected stops delivering events; it is stopped in onDestroy.
     */
    FileObserver fileObserver;

    /**
     * Both adapters are built in onCreate and swapped into the single RecyclerView by the bottom
     * navigation; adapterForNetImage stays null when the network list was empty at creation.
     */
    ImageAdapter adapterForNetImage;
    ImageAdapter adapterForFavorite;


    /**
     * Target URI handed to the camera, kept in a field because the photo is read back from it
     * rather than from the result Intent, and it is passed on to the crop step.
     */
    Uri imageTakenUri;

    /**
     * Request codes for startActivityForResult; each is matched in onActivityResult, so they must
     * differ from one another and from UCrop.REQUEST_CROP.
     */
    final int requestCodeTakePhoto = 1;
    final int requestCodeChoosePhoto = 2;

    final int requestCodeEdit_1 = 5;
    final int requestCodeEdit_2 = 6;
    final int requestCodeEdit_3 = 7;
    final int requestCodeEdit_4 = 8;

    /**
     * True while the current edit started from the blank page of the text tab; it decides where a
     * cancel in the text or final step goes back to, and a crop result clears it.
     */
    boolean onlyTextEdit;
    File fileBlank;     // 只编辑文字时使用的空白页

    /**
     * Created while the activity is being built on the UI thread, so the delayed runnables posted
     * here also run on the UI thread.
     */
    Handler handlerDelayPost = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_center);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {//隐藏ActionBar顶栏
            actionBar.hide();
        }

        // fileEdit_1 is assigned further down in this method, so this block runs only while it is
        // still null, creating the camera, download and favorite file handles; the favorite folder
        // on external storage is made if missing.
        if (fileEdit_1 == null) {//防止初始化多次
            fileNameCamera = new File(getCacheDir() + "/camera.png");
            fileNameDownload = new File(getCacheDir() + "/download.png");
            favoriteFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/NEJE-Favorite");
            if (!favoriteFolder.exists()) {
                favoriteFolder.mkdir();
            }
        }

        //创建cacheImage文件夹,删除里面所有文件
        File cacheFolder = new File(getCacheDir() + "/cacheImage");
        if (!cacheFolder.exists()) {
            cacheFolder.mkdir();
        }
        // Clears leftover edit files from earlier sessions so the edit files named below start
        // fresh.
        File[] cacheFiles = cacheFolder.listFiles();
        for (File cacheFile : cacheFiles){
            cacheFile.delete();
        }
        // All four edit files share one random suffix per creation, e.g. rand = 4217 gives
        // edit_1_4217.png through edit_4_4217.png, and the names change each time the activity is
        // created.
        int rand = new Random().nextInt();
        fileEdit_1 = new File(cacheFolder + "/edit_1_" + rand + ".png");
        fileEdit_2 = new File(cacheFolder + "/edit_2_" + rand + ".png");
        fileEdit_3 = new File(cacheFolder + "/edit_3_" + rand + ".png");
        fileEdit_4 = new File(cacheFolder + "/edit_4_" + rand + ".png");
        // fileBlank sits directly in the cache dir, outside cacheImage, so the clearing above
        // leaves it in place and SaveFileIfNotExist can reuse it.
        fileBlank = new File(getCacheDir(), "blank.png");

        navView = findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));//列数，方向
        // Shuffling reorders the shared list in place, so the grid shows a new order each time the
        // activity is created; with an empty list no network adapter is made.
        if (MyApplication.netImageList.size() != 0) {
            Collections.shuffle(MyApplication.netImageList);//打乱List数据
            adapterForNetImage = new ImageAdapter(MyApplication.netImageList, this);
            recyclerView.setAdapter(adapterForNetImage);
        }else{
            show("Failed to connect to network");
        }

        // The favorite list is rebuilt from the folder's files at every creation, replacing what
        // the shared field held, and the favorite adapter wraps this same list object so the
        // observer's edits appear in it.
        MyApplication.favoriteImageList = FileUtil.getFilesFromFolderAndOrderByModifyTime(favoriteFolder);//初始化显示Favorite列表
        adapterForFavorite = new ImageAdapter(MyApplication.favoriteImageList, this);

        //监听收藏文件夹中文件的创建与删除
        fileObserver = new FileObserver(favoriteFolder.getAbsolutePath()) {
            @Override
            public void onEvent(int event, String path) {
                // The mask keeps only the event bits, so flag bits above 0xfff are dropped; for
                // example 0x40000100 masks to 0x100, which matches CREATE.
                switch (event & FileObserver.ALL_EVENTS) {//&“全部事件”防止传入多个事件
                    case FileObserver.CREATE://收藏文件夹有文件创建
                        Log.d("favorite文件创建  path: " + path);
                        // onEvent runs on the observer's own thread, so the list change and the
                        // notify are both posted to the UI thread, where the adapter reads the list.
                        //recyclerView数据改变要在UI线程中
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The observer reports a bare file name, so the folder is prefixed
                                // to build the full path stored in the list.
                                MyApplication.favoriteImageList.add(favoriteFolder + "/" + path);
                                adapterForFavorite.notifyDataSetChanged();
                            }
                        });
                        break;
                    case FileObserver.DELETE://收藏文件夹有文件删除
                        Log.d("favorite文件被删除  path: " + path);
                        // Removal matches by string equality, so a list entry must have the same
                        // folder + "/" + name form to be removed.
                        //recyclerView数据改变要在UI线程中
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyApplication.favoriteImageList.remove(favoriteFolder + "/" + path);
                                adapterForFavorite.notifyDataSetChanged();
                            }
                        });
                        break;
                }
            }
        };
        // Watching begins only after the favorite adapter exists, since both event handlers notify
        // it.
        fileObserver.startWatching();

    }


    /**
     * Called with the tapped view and the image's URL; it offers saving the image to favorites or
     * sharing it, and both actions download the URL.
     */
    public void ShowNetImagePopupMenu(View view, final String link) {
        final PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.inflate(R.menu.net_image);//根据xml文件中的布局填充菜单文件
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.addFavorite:
                        // The dialog cannot be cancelled, so it stays up until one of the
                        // callbacks dismisses it; the request itself starts 400 ms later through
                        // the UI handler.
                        final ProgressDialog progressDialog = ProgressDialog.show(ImageCenterActivity.this, "Please Wait", "Loading...", true, false, null);
                        handlerDelayPost.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                WebUtil.sendOkHttpRequestAsyn(link, new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        progressDialog.dismiss();
                                        show("Failed, please try again");
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        show("Success");
                                        progressDialog.dismiss();
                                        byte[] bytes = response.body().bytes();
                                        // The file name is the link's hash code, e.g. -12345.png,
                                        // so the same link always maps to the same file; writing
                                        // into the favorite folder is what lets the observer add
                                        // it to the favorite list.
                                        FileUtil.SaveFile(bytes, favoriteFolder.getAbsolutePath() + "/" + link.hashCode() + ".png");
                                    }
                                });
                            }
                        }, 400);

                        break;
                    case R.id.netImageShare:
                        final ProgressDialog progressDialog2 = ProgressDialog.show(ImageCenterActivity.this, "Please Wait", "Loading...", true, false, null);
                        handlerDelayPost.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                WebUtil.sendOkHttpRequestAsyn(link, new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        progressDialog2.dismiss();
                                        show("Share failed");
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        progressDialog2.dismiss();
                                        // The share copy always goes to the same cache file, so
                                        // each share overwrites the previous one.
                                        File cacheShareImage = new File(getCacheDir() + "/share.png");
                                        byte[] bytes = response.body().bytes();
                                        FileUtil.SaveFile(bytes, cacheShareImage.getAbsolutePath());
                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        intent.setType("image/*");
                                        // The authority string must equal the one the FileProvider
                                        // is registered under, and the file must lie in a path
                                        // that provider exposes, or getUriForFile throws.
                                        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ImageCenterActivity.this, "com.jalmeno.Main.fileProvider", cacheShareImage));
                                        startActivity(intent);
                                    }
                                });
                            }
                        }, 400);
                        break;
                }
                return false;
            }
        });
        popupMenu.show();
    }



    /**
     * Called with an absolute path from the favorite list; neither action edits the list itself.
     */
    public void ShowFavoritePopupMenu(View view, final String path) {
        final PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.inflate(R.menu.favorite_image);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.favoriteDelete:
                        // Only the file is deleted; the observer's DELETE event then removes the
                        // path from the list and refreshes the grid.
                        File file = new File(path);
                        if (file.exists())
                            file.delete();
                        break;
                    case R.id.favoriteShare:
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/*");
                        // Shares the favorite file where it is, so the external favorite folder
                        // must be covered by the provider's configured paths.
                        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ImageCenterActivity.this, "com.jalmeno.Main.fileProvider", new File(path)));
                        startActivity(intent);
                        break;
                }
                return false;
            }
        });
        popupMenu.show();
    }


    /**
     * Every branch returns true so the tapped item shows as selected; the camera, photo and text
     * tabs launch other screens, and several paths in onActivityResult select the cloud tab again
     * afterwards.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_cloud:
                    if (MyApplication.netImageList.size() == 0)
                        showLong("Network failed");
                    recyclerView.swapAdapter(adapterForNetImage, false);
                    break;
                case R.id.navigation_camera:
                    handlerDelayPost.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//Android 7.0及以上需通过FileProvider提供uri
                                imageTakenUri = FileProvider.getUriForFile(ImageCenterActivity.this, "com.jalmeno.Main.fileProvider", fileNameCamera);
                            } else {
                                imageTakenUri = Uri.fromFile(fileNameCamera);
                            }
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // With EXTRA_OUTPUT the camera writes the photo to fileNameCamera, and
                            // the result handler passes imageTakenUri on to the crop.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageTakenUri);
                            startActivityForResult(intent, requestCodeTakePhoto);
                        }
                    }, 100);
                    break;
                case R.id.navigation_photo:
                    handlerDelayPost.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType("image/*");
                            startActivityForResult(intent, requestCodeChoosePhoto);
                        }
                    }, 100);
                    break;
                case R.id.navigation_text:
                    onlyTextEdit = true;

                    // A 550 by 550 blank bitmap is built on every tap, but it is written only when
                    // blank.png does not exist yet, so the first page written is reused.
                    final Bitmap bitmapBlank = ImageUtil.CreateBlankBitmap(550, 550);
                    FileUtil.SaveFileIfNotExist(ImageUtil.BitmapToBytes(bitmapBlank), fileBlank.getAbsolutePath());
                    handlerDelayPost.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Opens the text editor directly on the blank page, skipping the crop
                            // and Edit_2 steps; its result arrives as requestCodeEdit_3.
                            EditImageActivity.start(ImageCenterActivity.this,
                                    fileBlank.getAbsolutePath(),fileEdit_3.getAbsolutePath(),requestCodeEdit_3);
                        }
                    }, 100);
                    break;
                case R.id.navigation_favorite:
                    if (MyApplication.favoriteImageList.size() == 0){//当前没有收藏
                        showLong("No pictures to display");
                    }
                    recyclerView.swapAdapter(adapterForFavorite, false);
                    break;
            }
            return true;
        }
    };



    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //--------------------------------图片数据处理完成，进入编辑图片流程--------------------------------
        /*
        （1）进入编辑1，将uri裁剪为图片fileEdit_1
        （2）进入编辑2，将fileEdit_1添加边框，输出fileEdit_2（返回就回到编辑1）
        （3）进入编辑3，将fileEdit_2用白底补齐边框后增加文字，输出图片fileEdit_3（返回就回到编辑2）
        （4）进入编辑4，在fileEdit_3基础上生成fileEdit_4（返回就回到编辑3）
        （5）编辑4完成，结束本界面
         */
        switch (requestCode) {
            case UCrop.REQUEST_CROP://这个是编辑1的裁剪，请求码69
                // Every crop belongs to a photo edit, so the text-only flag is cleared here; a
                // successful crop leaves its output in fileEdit_1.
                onlyTextEdit = false;
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(this, Edit_2_Activity.class);
                    startActivityForResult(intent,requestCodeEdit_2);
                }else {
                    if (resultCode == UCrop.RESULT_ERROR) {
                        show("Error happened at crop image");
                    }
                    // Selecting the cloud item fires the navigation listener, which swaps the
                    // network adapter back into the grid.
                    navView.setSelectedItemId(R.id.navigation_cloud);
                }
                break;
            case requestCodeTakePhoto://相机有图像回来，启动编辑
                // The tab is reset before the result is checked, so a cancelled camera or picker
                // also lands back on the network grid.
                navView.setSelectedItemId(R.id.navigation_cloud);
                if (resultCode == RESULT_OK) {
                    StartCropImageIntent(imageTakenUri);
                }
                break;
            case requestCodeChoosePhoto:
                navView.setSelectedItemId(R.id.navigation_cloud);
                if (resultCode == RESULT_OK) {
                    // The picker returns the chosen image as the Intent's data URI, which goes
                    // straight to the crop.
                    StartCropImageIntent(data.getData());
                }
                break;
            case requestCodeEdit_2://编辑2有数据回来
                if (resultCode == RESULT_OK) {//预览后确定
                    //用白底补齐边框后显示文字页面
                    ImageUtil.SaveBitmap(ImageUtil.getBitmapWhitWhiteEdge(BitmapFactory.decodeFile(fileEdit_2.getAbsolutePath()),
                            device.maxWidth, device.maxHeight), fileEdit_2.getAbsolutePath());
                    // fileEdit_2 has just been overwritten with its white-padded version sized to
                    // device.maxWidth by device.maxHeight, and the editor writes its output to
                    // fileEdit_3.
                    EditImageActivity.start(
                            this,fileEdit_2.getAbsolutePath(),fileEdit_3.getAbsolutePath(),requestCodeEdit_3);
                }else {//预览后返回，显示裁剪界面
                    // uriForCropLastTime holds the source of the last crop, so backing out of
                    // Edit_2 reopens the crop on the same image.
                    StartCropImageIntent(uriForCropLastTime);
                }
                break;
            case requestCodeEdit_3://编辑3有数据回来
                if (resultCode == RESULT_OK) {
                    // The text editor has written fileEdit_3, and Edit_4_Activity is the last step
                    // of the chain.
                    startActivityForResult(new Intent(this, Edit_4_Activity.class), requestCodeEdit_4);
                }else {
                    // A text-only edit has no crop or Edit_2 step to go back to, so it returns to
                    // the network tab.
                    if (onlyTextEdit) {
                        navView.setSelectedItemId(R.id.navigation_cloud);
                    }else {//显示编辑2
                        Intent intent = new Intent(this, Edit_2_Activity.class);
                        startActivityForResult(intent,requestCodeEdit_2);
                    }
                }
                break;
            case requestCodeEdit_4://4编辑有数据回来
                if (resultCode == RESULT_OK) {
                    // RESULT_OK goes back to whichever screen started this activity, and this
                    // activity closes.
                    setResult(RESULT_OK);
                    finish();
                }else {//预览后返回，显示编辑3
                    // Reopens the text editor on its source: the blank page of a text-only edit,
                    // else fileEdit_2, which already carries its white edges, so the padding is
                    // not applied again.
                    String source = onlyTextEdit ? fileBlank.getAbsolutePath() : fileEdit_2.getAbsolutePath();
                    EditImageActivity.start(
                            this,source,fileEdit_3.getAbsolutePath(),requestCodeEdit_3);
                }
                break;
        }
    }

    /**
     * Starts UCrop on any image URI, writing a PNG to fileEdit_1 no larger than device.maxWidth by
     * device.maxHeight; free-style cropping lets the user change the frame's aspect ratio. The
     * result comes back under UCrop.REQUEST_CROP.
     */
    public void StartCropImageIntent(Uri imageUri) {
        UCrop.Options options = new UCrop.Options();// 配置界面
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);//输出为PNG格式
        options.setFreeStyleCropEnabled(true);
        options.setShowCropGrid(false);//背景格子
        UCrop.of(imageUri, Uri.fromFile(fileEdit_1))
                .withOptions(options)
                .withMaxResultSize(device.maxWidth, device.maxHeight)
                .start(this);
        // Recorded on every crop start so that backing out of Edit_2 can rerun the crop on the
        // same source.
        uriForCropLastTime = imageUri;//记录最后一次uri
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the folder events that would otherwise keep calling into this finished activity
        // and its adapter.
        fileObserver.stopWatching();
    }
}
