/*
 * Builds a copy of the picture in which black pixels already burned are recolored, based on the
 * position the device reports.
 */
package com.jalmeno.Main.tools;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * 生成显示雕刻进度的图片：已经雕刻过的黑点换成红色。
 * 双数行从左向右、单数行从右向左雕刻，与 PictureSender 发送点阵的顺序相同。
 */
public class CarvingImageGenerator {
    public static final int CARVED_COLOR = Color.RED;
    private Bitmap picture;

    public CarvingImageGenerator(Bitmap picture) {
        this.picture = picture;
    }

    /**
     * x, y 是设备报告的、正在雕刻的图片像素。
     */
    public Bitmap getImage(int x, int y) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pix = new int[width * height];
        picture.getPixels(pix, 0, width, 0, 0, width, height);
        for (int row = 0; row < Math.min(y + 1, height); row++) {
            for (int col = 0; col < width; col++) {
                // Rows above y are done; on row y, even rows count the columns left of x and odd
                // rows the columns right of x. E.g. x=10, y=3 marks rows 0 to 2 and, row 3 being
                // odd, its columns 11 and up.
                boolean carved = row < y || (row % 2 == 0 ? col < x : col > x);
                if (carved && pix[row * width + col] == Color.BLACK) {
                    pix[row * width + col] = CARVED_COLOR;
                }
            }
        }
        return Bitmap.createBitmap(pix, width, height, Bitmap.Config.ARGB_8888);
    }
}
