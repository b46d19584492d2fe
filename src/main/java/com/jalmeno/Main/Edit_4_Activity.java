/*
 * Loads the image at fileEdit_3, converts it to grey, and builds two black-and-white previews: a
 * plain threshold and an error-diffusion dither. onCreate fills both bitmap fields once. Tapping a
 * preview resizes that bitmap, saves it to fileEdit_4, returns RESULT_OK and closes.
 */
package com.jalmeno.Main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;

import com.jalmeno.Main.activity.BaseActivity;
import com.jalmeno.Main.tools.ImageUtil;

// 相片像素数组处理
public class Edit_4_Activity extends BaseActivity
{
    ImageView imageEffect_1, imageEffect_2;
    Bitmap bitmapBinary, bitmapDithered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_4);    // 绑页面布局
        imageEffect_1    = this.findViewById(R.id.imageEffect_1);
        imageEffect_2    = this.findViewById(R.id.imageEffect_2);

        try
        {
            // BitmapFactory.decodeFile returns null for an unreadable file, so getWidth then
            // throws and the catch below shows the message instead of the previews.
            Bitmap bitmap = BitmapFactory.decodeFile(fileEdit_3.getAbsolutePath());
            int widthBmp  = bitmap.getWidth();
            int heightBmp = bitmap.getHeight();
            Log.d(TAG,"在选择图片得到的原图片的宽度和高度分别是：width:"+widthBmp+"  height:"+heightBmp);

            // 读取RGB数据并转换成灰度数据
            int[] pix = new int[widthBmp*heightBmp];
            // Pixels come back row by row, so pixel (x, y) is at index x + y*width, while grey is
            // indexed [x][y].
            bitmap.getPixels(pix,0,widthBmp,0,0,widthBmp,heightBmp);
            short grey[][] = new short[widthBmp][heightBmp];
            for(int y=0; y<heightBmp; y++) for(int x=0; x<widthBmp; x++)
            {
                int color   = pix[x+y*widthBmp];
                int red     = (color>>16) & 0xFF;
                int green   = (color>>8) & 0xFF;
                int blue    = color & 0xFF;
                // Weighted luminance in integer percent: pure red 255 gives 255*30/100 = 76, pure
                // white stays 255.
                grey[x][y] = (short)((red*30 + green*59 + blue*11)/100);
            }

            // 二值化
            int pixBinary[] = new int[widthBmp*heightBmp];
            for(int x=0; x<widthBmp; x++) for(int y=0; y<heightBmp; y++)
            {
                // Only greys strictly above 128 turn white, so exactly 128 becomes black.
                if(grey[x][y] > 128) pixBinary[x+(y*widthBmp)] = Color.WHITE;
                else                 pixBinary[x+(y*widthBmp)] = Color.BLACK;
            }

            // 图像抖动
            int pixDithered[] = new int[widthBmp*heightBmp];
            // The dither loop stops one short of the last column and row, so those edge pixels
            // keep their threshold values from this copy.
            System.arraycopy(pixBinary,0,pixDithered,0,pixBinary.length);
            for(int x=0; x<widthBmp-1; x++) for(int y=0; y<heightBmp-1; y++)
            {
                short error;
                if(grey[x][y] > 128)
                {
                    pixDithered[x+(y*widthBmp)] = Color.WHITE;
                    error = (short)(grey[x][y]-255);
                }
                else
                {
                    pixDithered[x+(y*widthBmp)] = Color.BLACK;
                    error = grey[x][y];
                }

                // Error goes to the pixel below (3/8), to the right (3/8) and diagonally (1/4),
                // with integer division truncating toward zero. Error 100 adds 37, 37 and 25. A
                // white pixel at grey 200 has error -55 and adds -20, -20 and -13. Later pixels
                // are thresholded on these adjusted greys.
                grey[x][y+1]   += (error*3/8);
                grey[x+1][y]   += (error*3/8);
                grey[x+1][y+1] += (error*1/4);
            }

            bitmapBinary = Bitmap.createBitmap(pixBinary,widthBmp,heightBmp, Bitmap.Config.ARGB_8888);
            bitmapDithered = Bitmap.createBitmap(pixDithered,widthBmp,heightBmp, Bitmap.Config.ARGB_8888);
            imageEffect_1.setImageBitmap(bitmapBinary);
            imageEffect_2.setImageBitmap(bitmapDithered);
        }
        catch (Exception e) {
            e.printStackTrace();
            show("something is wrong.");
        }
    }

    /**
     * Either preview's bitmap is resized to device.maxWidth by device.maxHeight through ImageUtil
     * and saved to fileEdit_4, then the activity finishes with RESULT_OK. Any exception is only
     * logged, leaving the activity open with no result set.
     */
    public void view_onClick(View view) {
        switch (view.getId()) {
            case R.id.imageEffect_1:
                try {
                    bitmapBinary = ImageUtil.RemoveWhiteEdgeAndResize(bitmapBinary,new Size(device.maxWidth, device.maxHeight));
                    ImageUtil.SaveBitmap(bitmapBinary,fileEdit_4.getAbsolutePath());
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.imageEffect_2:
                try {
                    bitmapDithered = ImageUtil.RemoveWhiteEdgeAndResize(bitmapDithered,new Size(device.maxWidth, device.maxHeight));
                    ImageUtil.SaveBitmap(bitmapDithered,fileEdit_4.getAbsolutePath());
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }
}
