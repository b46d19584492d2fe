/*
 * Checks ImageUtil, CarvingImageGenerator and FileUtil under Robolectric, so real Bitmap calls
 * run. Each test builds its own small bitmap, or its own files in a fresh TemporaryFolder, and
 * compares exact pixels, sizes or path lists.
 */
package com.jalmeno.Main;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Size;

import com.jalmeno.Main.tools.CarvingImageGenerator;
import com.jalmeno.Main.tools.FileUtil;
import com.jalmeno.Main.tools.ImageUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The picture and file rules the edit chain and the carving view rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void whiteEdgesAreAddedCentredThenTrimmedAndFitted() {
        Bitmap picture = Bitmap.createBitmap(20, 50, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLACK);
        // Padding 20 by 50 into 100 by 100 centres it at x 40 to 59 and y 25 to 74, and the four
        // probes sit just inside and just outside that box.
        Bitmap padded = ImageUtil.getBitmapWhitWhiteEdge(picture, 100, 100);
        assertEquals(Color.WHITE, padded.getPixel(39, 50));
        assertEquals(Color.BLACK, padded.getPixel(40, 25));
        assertEquals(Color.BLACK, padded.getPixel(59, 74));
        assertEquals(Color.WHITE, padded.getPixel(60, 74));

        // Against a 100 by 100 target the trim keeps 20 by 50, with no enlarging; against 100 by
        // 10 it scales by 10/50 = 0.2 to give 4 by 10.
        Bitmap trimmed = ImageUtil.RemoveWhiteEdgeAndResize(padded, new Size(100, 100));
        assertEquals(20, trimmed.getWidth());
        assertEquals(50, trimmed.getHeight());
        Bitmap fitted = ImageUtil.RemoveWhiteEdgeAndResize(padded, new Size(100, 10));
        assertEquals(4, fitted.getWidth());
        assertEquals(10, fitted.getHeight());
    }

    @Test
    public void carvedPartFollowsTheRowDirection() {
        Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLACK);
        picture.setPixel(0, 0, Color.WHITE);
        CarvingImageGenerator generator = new CarvingImageGenerator(picture);
        // With (2, 1), row 0 is painted fully and row 2 not at all. Odd row 1 is painted from the
        // right, only at x 3. With (2, 2), even row 2 is painted from the left, at x 0 and 1. Only
        // dark pixels turn red; the white one stays white.
        Bitmap odd = generator.getImage(2, 1);
        int[] row = new int[4];
        odd.getPixels(row, 0, 4, 0, 0, 4, 1);
        assertTrue(Arrays.equals(new int[]{Color.WHITE, Color.RED, Color.RED, Color.RED}, row));
        odd.getPixels(row, 0, 4, 0, 1, 4, 1);
        assertTrue(Arrays.equals(new int[]{Color.BLACK, Color.BLACK, Color.BLACK, Color.RED}, row));
        odd.getPixels(row, 0, 4, 0, 2, 4, 1);
        assertTrue(Arrays.equals(new int[]{Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK}, row));

        generator.getImage(2, 2).getPixels(row, 0, 4, 0, 2, 4, 1);
        assertTrue(Arrays.equals(new int[]{Color.RED, Color.RED, Color.BLACK, Color.BLACK}, row));
        // getImage leaves the source bitmap's pixels as they were.
        assertEquals(Color.BLACK, picture.getPixel(1, 0));
    }

    @Test
    public void folderFilesComeOldestFirst() throws Exception {
        // An empty folder and a folder that does not exist both give an empty list, not an error.
        assertTrue(FileUtil.getFilesFromFolderAndOrderByModifyTime(folder.getRoot()).isEmpty());
        assertTrue(FileUtil.getFilesFromFolderAndOrderByModifyTime(new File(folder.getRoot(), "none")).isEmpty());
        File a = folder.newFile("a.png"), b = folder.newFile("b.png"), c = folder.newFile("c.png");
        a.setLastModified(3000000);
        b.setLastModified(1000000);
        c.setLastModified(2000000);
        // Times of 1000000, 2000000 and 3000000 ms order the paths b, c, a.
        assertEquals(Arrays.asList(b.getPath(), c.getPath(), a.getPath()),
                FileUtil.getFilesFromFolderAndOrderByModifyTime(folder.getRoot()));
    }
}
