/*
 * HTTP helpers over one shared OkHttp client: an async wrapper that turns non-2xx replies into
 * failures, a blocking fetch of a flat JSON config, an async fetch of the cloud image links, and a
 * download with a progress dialog. Config and link URLs are built from serverUrl, and the async
 * callbacks run on OkHttp worker threads, not the main thread.
 */
package com.jalmeno.Main.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WebUtil {
    /**
     * 服务器地址（设置项）：远程 config 为 serverUrl + name + ".json"，云端图片列表为 serverUrl + "images.json"。
     * 默认指向本机，stubs/www 的服务在那里。
     */
    public static String serverUrl = "http://localhost:8765/";

    /**
     * One client lets every call share its connection pool and dispatcher.
     */
    private static OkHttpClient client = new OkHttpClient();

    /**
     * 异步请求 url；只有 2xx 的回应交给 onResponse，其余状态关闭回应后交给 onFailure。
     */
    public static void sendOkHttpRequestAsyn(String url, final Callback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The caller never gets this response, so it is closed here; the status reaches
                // the caller only in the message, e.g. HTTP 404.
                if (!response.isSuccessful()) {
                    response.close();
                    callback.onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                callback.onResponse(call, response);
            }
        });
    }

    /**
     * 同步取得名为 name 的 JSON config，键值都以字符串放入 config。
     */
    public static boolean getJsonConfig(String name, HashMap<String, String> config) {
        // execute blocks, so this belongs off the main thread; try-with-resources closes the
        // response on every path.
        try (Response response = client.newCall(new Request.Builder().url(serverUrl + name + ".json").build()).execute()) {
            if (!response.isSuccessful()) return false;
            JSONObject json = new JSONObject(response.body().string());
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Nested values are stored as their JSON text and numbers as strings; existing
                // keys are overwritten.
                config.put(key, json.get(key).toString());
            }
            return true;
        } catch (Exception e) {
            Log.d("取 config 失败: " + e);
            return false;
        }
    }

    /**
     * 异步取得云端图片链接列表，放入 list；失败时 list 不变。
     */
    public static void GetNetImageList(final List<String> list) {
        sendOkHttpRequestAsyn(serverUrl + "images.json", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("取图片列表失败: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONArray links = new JSONArray(response.body().string());
                    for (int i = 0; i < links.length(); i++) {
                        // Links are appended without clearing, and a parse error midway keeps the
                        // links added before it.
                        list.add(links.getString(i));
                    }
                } catch (Exception e) {
                    Log.d("图片列表无法解析: " + e);
                }
            }
        });
    }

    /**
     * 下载时显示进度窗口，写入 targetPath 后关闭窗口并执行 onDownloaded；失败时关闭窗口并提示。
     */
    public static void DownloadFile(final Context context, String url, final String targetPath, final Runnable onDownloaded) {
        final ProgressDialog dialog = ProgressDialog.show(context, "Please wait", "Downloading...", true, false);
        sendOkHttpRequestAsyn(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dialog.dismiss();
                // This callback runs on a worker thread, so the toast is posted to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Download failed", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read into memory; SaveFile only logs a write error, so
                // onDownloaded still runs.
                FileUtil.SaveFile(response.body().bytes(), targetPath);
                dialog.dismiss();
                onDownloaded.run();
            }
        });
    }
}
