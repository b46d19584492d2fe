/*
 * Keeps two static, process-wide lists of image locations, the cloud work links and the favorite
 * paths, that any class can read or replace.
 */
package com.jalmeno.Main.activity;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
    /**
     * 云端作品图片的链接
     */
    public static List<String> netImageList = new ArrayList<>();
    /**
     * 收藏夹中图片的路径，ImageCenterActivity 每次启动时替换
     */
    public static List<String> favoriteImageList = new ArrayList<>();
}
