/*
 * Lets the user set the printed width or height of a picture in millimetres while keeping its
 * aspect ratio, then saves the resized picture. onCreate decodes the picture from fileEdit_1 into
 * imageSource, which is never rescaled; every resize starts from it and replaces imageSized, the
 * bitmap that is shown and finally written to fileEdit_2. Sizes convert between millimetres and
 * device pixels through device.mmPerPixel and are capped at device.maxWidth and device.maxHeight.
 * The OK menu item saves on a worker thread and returns RESULT_OK to the caller.
 */
package com.jalmeno.Main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmeno.Main.activity.BaseActivity;
import com.jalmeno.Main.tools.ImageUtil;

import java.io.FileInputStream;

public class Edit_2_Activity extends BaseActivity {
    ImageView imageView;
    /**
     * imageSource is the decoded original and keeps its size; imageSized is the current result
     * that is previewed and saved.
     */
    Bitmap imageSource,imageSized;
    /**
     * Codes passed to StartChangeSize to choose which side the user types; the other side is
     * derived from the ratio.
     */
    final int changeWidth=1,changeHeight=2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_2);

        imageView = findViewById(R.id.imageView_setSize);
        try (FileInputStream in = new FileInputStream(fileEdit_1.getAbsolutePath())) {
            imageSource = BitmapFactory.decodeStream(in);
        }catch (Exception e){}
        Log.d(TAG, "编辑窗口2启动的时候取得图片源数据是："+imageSource.getWidth()+"  "+imageSource.getHeight());
        // imageSized starts at the source size, so pressing OK without any resize saves the
        // picture at its original pixel size.
        imageSized = Bitmap.createBitmap(imageSource);

        // The hint shows when either side is over 1000 pixels.
        if (imageSource.getWidth()>1000 || imageSource.getHeight()>1000){
            findViewById(R.id.textViewBigimageHit).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.textViewBigimageHit).setVisibility(View.INVISIBLE);
        }


    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Drawing waits for focus because by then the ImageView has been laid out, so its width
        // and height, used as the preview size, are set.
        if (hasFocus){
            Log.d(TAG, "onWindowFocusChanged: 窗口Focus状态改变 我刷新了一次显示");
            imageView.setImageBitmap(ImageUtil.getBitmapWithDimension(imageSized, null,
                    new Size(device.maxWidth,device.maxHeight), new Size(imageView.getWidth(),imageView.getHeight()),device.mmPerPixel, true));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ok_cancel, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Cancel finishes with no result set, and fileEdit_2 is not written.
        if (id == R.id.menu_cancel){
            finish();
        }
        if (id==R.id.menu_ok){
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setCancelable(false);
            dialog.show();

            // Saving runs off the UI thread, and the non-cancelable dialog blocks input until the
            // picture is saved; it is dismissed before finish().
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ImageUtil.SaveBitmap(imageSized, fileEdit_2.getAbsolutePath());
                    dialog.dismiss();
                    // RESULT_OK tells the caller that fileEdit_2 now holds the resized picture.
                    setResult(RESULT_OK);
                    finish();
                }
            }).start();

        }

        // Returns true for every item, whether it was handled or not.
        return true;
    }

    public void onButtonClick(View view){
        switch (view.getId()){
            case R.id.button_setWidth:
                //显示一个对话框 设定 imagesized的宽度
                StartChangeSize(changeWidth);
                break;
            case R.id.button_setHeight:
                StartChangeSize(changeHeight);
                break;
        }
    }

    /**
     * Fills the dialog text with the maximum, original and current size of the chosen side in
     * millimetres (pixels times mmPerPixel), then on OK rescales imageSource to the typed size.
     */
    void StartChangeSize(final int changWhat) {
        //弹出AlertDialog 提示输入长和宽的尺寸

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_set_size,null);
        TextView tv = view.findViewById(R.id.textView_info);
        TextView tv2 = view.findViewById(R.id.textView_info2);
        final EditText editText = view.findViewById(R.id.editText_size);
        if (changWhat==changeWidth){
            String max = getString(R.string.edit_2_max_width)+device.maxWidth *device.mmPerPixel+"mm\n";
            String norm = getString(R.string.edit_2_good_width)+imageSource.getWidth() *device.mmPerPixel+"mm\n";
            String now = getString(R.string.edit_2_now_width)+imageSized.getWidth() *device.mmPerPixel+"mm\n";
            tv.setText(max+norm+now);
            tv2.setText(R.string.edit_2_input_width);
        }

        if (changWhat==changeHeight){
            String max = getString(R.string.edit_2_max_height)+device.maxHeight *device.mmPerPixel+"mm\n";
            String norm = getString(R.string.edit_2_good_height)+imageSource.getHeight() *device.mmPerPixel+"mm\n";
            String now = getString(R.string.edit_2_now_height)+imageSized.getHeight() *device.mmPerPixel+"mm\n";
            tv.setText(max+norm+now);
            tv2.setText(R.string.edit_2_input_height);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(true);
        builder.create();
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //取得 设定的图片尺寸
                if (editText.getText().toString().equals(""))
                    return;
                // Only reached with non-empty input; an empty field leaves imageSized unchanged.
                float setWidth=0,setHeight=0;
                //长和宽要同时适应图片的比例 输入 宽 算出 高 / 输入 高 算出宽
                if (changWhat==changeWidth){
                    // Example with mmPerPixel 0.125: typing 48 gives 384 px wide, and an 800x400
                    // source then gets 400/800*384 = 192 px high.
                    setWidth = Float.parseFloat(editText.getText().toString())/device.mmPerPixel;//毫米转换为设备像素
                    setHeight = (float) imageSource.getHeight()/imageSource.getWidth()*setWidth;
                }
                if (changWhat==changeHeight){
                    setHeight = Float.parseFloat(editText.getText().toString())/device.mmPerPixel;
                    setWidth = (float) imageSource.getWidth()/imageSource.getHeight()*setHeight;
                }

                // Example with a 384x500 maximum and a request of 600x300: c1 = 1.5625 and c2 =
                // 0.6, so width is the limiting side and factor = 384/600 = 0.64 gives 384x192,
                // the largest size with the same ratio that fits.
                if (setWidth>device.maxWidth || setHeight>device.maxHeight){

                    show("over Max");
                    float c1 = setWidth/device.maxWidth;
                    float c2 = setHeight/device.maxHeight;
                    float factor;
                    if (c1>c2)
                        factor = device.maxWidth/setWidth;
                    else
                        factor = device.maxHeight/setHeight;
                    //按这个factor 缩小setWidth setHeight
                    setWidth*=factor;
                    setHeight*=factor;
                }

                Matrix matrix = new Matrix();
                // The scale factors are relative to imageSource, so the new bitmap comes out at
                // about setWidth x setHeight pixels whatever earlier resizes did.
                matrix.setScale(setWidth/ imageSource.getWidth(), setHeight/ imageSource.getHeight());
                //imagesized依赖原始图片缩放 因为设定的是毫米长度
                imageSized = Bitmap.createBitmap(imageSource,0,0, imageSource.getWidth(), imageSource.getHeight(),matrix, true);

                // Refreshes the preview with the same call as onWindowFocusChanged, fitted to the
                // device maximum and the view size.
                imageView.setImageBitmap(ImageUtil.getBitmapWithDimension(imageSized, null,
                        new Size(device.maxWidth,device.maxHeight), new Size(imageView.getWidth(),imageView.getHeight()),device.mmPerPixel, true));
            }
        });
        // Cancel closes the dialog and keeps the current imageSized.
        builder.setNegativeButton("CANCEL",null);
        builder.show();
    }
}
