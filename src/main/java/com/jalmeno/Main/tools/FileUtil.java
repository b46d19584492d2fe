/*
 * Small file helpers that list a folder's files oldest first and write a byte array to a path,
 * either always or only when nothing exists there yet; write errors are logged, not thrown.
 */
package com.jalmeno.Main.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileUtil {
    /**
     * 文件夹中所有文件的绝对路径，最早修改的在前；没有文件时返回空列表。
     */
    public static List<String> getFilesFromFolderAndOrderByModifyTime(File folder) {
        List<String> paths = new ArrayList<>();
        File[] files = folder.listFiles();
        // listFiles gives null when the folder is missing or unreadable, and that becomes the
        // empty list.
        if (files == null) return paths;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            // Folders are sorted too, but only plain files reach the result.
            if (file.isFile()) paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    public static void SaveFile(byte[] bytes, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
        } catch (IOException e) {
            Log.d("保存文件失败: " + path + " " + e);
        }
    }

    public static void SaveFileIfNotExist(byte[] bytes, String path) {
        if (!new File(path).exists()) SaveFile(bytes, path);
    }
}
