/*
 * Bitmap helpers for engraving pictures: white canvases, PNG conversion to bytes and files,
 * padding onto a white area, trimming white margins with downscaling, and drawing the work-area
 * preview with the picture and its size in millimetres. Saving goes through FileUtil.SaveFile, so
 * write errors are logged, not thrown.
 */
package com.jalmeno.Main.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;

import java.io.ByteArrayOutputStream;

public class ImageUtil {
    /**
     * 白色的 ARGB_8888 图片
     */
    public static Bitmap CreateBlankBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    public static void SaveBitmap(Bitmap bitmap, String path) {
        FileUtil.SaveFile(BitmapToBytes(bitmap), path);
    }

    public static Bitmap BytesToBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static byte[] BitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so exact colors survive, which the exact white and black pixel checks
        // depend on.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * maxWidth x maxHeight 的白底图片，原图居中放置
     */
    public static Bitmap getBitmapWhitWhiteEdge(Bitmap bitmap, int maxWidth, int maxHeight) {
        Bitmap result = CreateBlankBitmap(maxWidth, maxHeight);
        // Integer halves center the picture; e.g. 80x40 in 550x550 lands at 235, 255. A picture
        // larger than the area gets negative offsets and is clipped.
        new Canvas(result).drawBitmap(bitmap, (maxWidth - bitmap.getWidth()) / 2, (maxHeight - bitmap.getHeight()) / 2, null);
        return result;
    }

    /**
     * 去掉四周的白边，大于 max 时按比例缩小到 max 以内
     */
    public static Bitmap RemoveWhiteEdgeAndResize(Bitmap bitmap, Size max) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pix = new int[width * height];
        bitmap.getPixels(pix, 0, width, 0, 0, width, height);
        // The bounds start inverted so that the first non-white pixel sets all four; if right is
        // still -1 afterwards, no such pixel was found.
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Only exact opaque white counts as margin; near-white or transparent pixels count
                // as content.
                if (pix[y * width + x] != Color.WHITE) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        Bitmap result = bitmap;
        // An all-white picture is kept whole.
        if (right >= 0) {
            result = Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
        }
        // One factor keeps the aspect ratio; e.g. 1000x500 into 550x550 gives min(0.55, 1.1) =
        // 0.55, so 550x275. Factors of 1 or more skip scaling, so nothing is enlarged.
        float scale = Math.min((float) max.getWidth() / result.getWidth(), (float) max.getHeight() / result.getHeight());
        if (scale < 1) {
            // Truncation can reach zero on a thin strip, so each side keeps at least 1 pixel.
            result = Bitmap.createScaledBitmap(result, Math.max(1, (int) (result.getWidth() * scale)),
                    Math.max(1, (int) (result.getHeight() * scale)), false);
        }
        return result;
    }

    /**
     * 画出设备的工作区（四周各留 25 个设备像素），按 offset 放入图片（null 时居中），
     * withSize 时在图片下方写出它的毫米尺寸。返回与视图一样大的图片。
     */
    public static Bitmap getBitmapWithDimension(Bitmap picture, Point offset, Size workArea, Size view, float mmPerPixel, boolean withSize) {
        Bitmap result = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.LTGRAY);
        Canvas canvas = new Canvas(result);
        // The 50 is the 25-unit border on each side; e.g. 600x400 in a 1300x900 view gives min(2,
        // 2) = 2, so the area is 1200x800 at 50, 50.
        float scale = Math.min((float) view.getWidth() / (workArea.getWidth() + 50), (float) view.getHeight() / (workArea.getHeight() + 50));
        float left = (view.getWidth() - workArea.getWidth() * scale) / 2;
        float top = (view.getHeight() - workArea.getHeight() * scale) / 2;
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(left, top, left + workArea.getWidth() * scale, top + workArea.getHeight() * scale, paint);
        paint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(left, top, left + workArea.getWidth() * scale, top + workArea.getHeight() * scale, paint);

        if (offset == null) {
            offset = new Point((workArea.getWidth() - picture.getWidth()) / 2, (workArea.getHeight() - picture.getHeight()) / 2);
        }
        RectF place = new RectF(left + offset.x * scale, top + offset.y * scale,
                left + (offset.x + picture.getWidth()) * scale, top + (offset.y + picture.getHeight()) * scale);
        canvas.drawBitmap(picture, new Rect(0, 0, picture.getWidth(), picture.getHeight()), place, null);

        if (withSize) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLUE);
            paint.setTextSize(Math.max(10, 20 * scale));
            paint.setTextAlign(Paint.Align.CENTER);
            String text = String.format("%.1f x %.1f mm", picture.getWidth() * mmPerPixel, picture.getHeight() * mmPerPixel);
            // The label sits one text height below the picture and is held at least 2 pixels above
            // the view's bottom.
            canvas.drawText(text, place.centerX(), Math.min(place.bottom + paint.getTextSize(), view.getHeight() - 2), paint);
        }
        return result;
    }
}
