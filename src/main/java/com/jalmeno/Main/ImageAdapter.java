/*
 * Feeds a RecyclerView of image thumbnails whose source depends on the navigation item selected in
 * ImageCenterActivity. The cloud tab lists URLs from MyApplication.netImageList; the favorite tab
 * lists local paths from MyApplication.favoriteImageList. getItemCount, onBindViewHolder and both
 * listeners read the selection at call time, so they agree on which list a position indexes. A tap
 * sends the image to the activity's crop step, downloading it first for cloud items. A long press
 * opens the matching popup menu.
 */
package com.jalmeno.Main;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.jalmeno.Main.activity.MyApplication;
import com.jalmeno.Main.tools.ImageUtil;
import com.jalmeno.Main.tools.WebUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder>
{
    /**
     * Shared by all clicks: set when a cloud download starts and dismissed by either network
     * callback.
     */
    private ProgressDialog    progressDialog;
    private ImageCenterActivity imageCenterActivity;

    static class ViewHolder extends RecyclerView.ViewHolder{
        View view;
        ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            imageView = itemView.findViewById(R.id.imageViewNetImage);
        }
    }

    /**
     * Only the activity is kept; items are always read from the MyApplication lists, not from
     * imageList.
     */
    public ImageAdapter(List<String> imageList, ImageCenterActivity imageCenterActivity) {
        this.imageCenterActivity = imageCenterActivity;
    }

    // 创建对象视图
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.net_image_display, parent, false);
        final ViewHolder holder = new ViewHolder(view);

        // 点击图片，进行编辑
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Cloud and favorite are checked separately, so any other selected tab makes a tap
                // do nothing.
                int selectedItemId = imageCenterActivity.navView.getSelectedItemId();
                if(selectedItemId == R.id.navigation_cloud)
                {
                    // The position is read at tap time because this holder, and the listener built
                    // with it, is reused for other rows.
                    int position = holder.getAdapterPosition();
                    final String link = MyApplication.netImageList.get(position);
                    // Shows a non-cancelable, indeterminate dialog; the request starts after a 400
                    // ms delay on the activity's handler.
                    progressDialog = ProgressDialog.show(imageCenterActivity,"Please wait","Loading...",true,false,null);
                    imageCenterActivity.handlerDelayPost.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 拿到文件，并保存到本地
                            WebUtil.sendOkHttpRequestAsyn(link, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    progressDialog.dismiss();
                                    imageCenterActivity.show("Load failed, please try again.");
                                }
                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    progressDialog.dismiss();
                                    // The body is decoded to a bitmap and written over
                                    // fileNameDownload, so each download replaces the previous
                                    // one. That file's URI is then handed to the crop step.
                                    byte[] data = response.body().bytes();
                                    Bitmap bitmap = ImageUtil.BytesToBitmap(data);
                                    ImageUtil.SaveBitmap(bitmap,imageCenterActivity.fileNameDownload.getAbsolutePath());
                                    Uri uri = Uri.fromFile(imageCenterActivity.fileNameDownload);
                                    imageCenterActivity.StartCropImageIntent(uri);
                                }
                            });
                        }
                    },400);
                }
                if(selectedItemId == R.id.navigation_favorite) {
                    int position = holder.getAdapterPosition();
                    // Favorites are local files, so the crop step gets a file URI directly, with
                    // no download or dialog.
                    String path  = MyApplication.favoriteImageList.get(position);
                    Uri uri = Uri.fromFile(new File(path));
                    imageCenterActivity.StartCropImageIntent(uri);
                }
            }
        });

        // 长按图片，弹出菜单
        holder.view.setLongClickable(true);
        // Returning true consumes the long press, so the click listener does not also fire.
        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int selectedItemId = imageCenterActivity.navView.getSelectedItemId();
                if(selectedItemId == R.id.navigation_cloud) {
                    int position = holder.getAdapterPosition();
                    String link = MyApplication.netImageList.get(position);
                    imageCenterActivity.ShowNetImagePopupMenu(view,link);
                }
                if(selectedItemId == R.id.navigation_favorite) {
                    int position = holder.getAdapterPosition();
                    String path  = MyApplication.favoriteImageList.get(position);
                    imageCenterActivity.ShowFavoritePopupMenu(view,path);
                }
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // 具体的控件实质赋值操作
        int selectedItemId = imageCenterActivity.navView.getSelectedItemId();
        if(selectedItemId == R.id.navigation_cloud)
        {
            imageCenterActivity.recyclerView.getAdapter();
            String link = MyApplication.netImageList.get(position);
            // Glide loads the URL or file path into the thumbnail view asynchronously.
            Glide.with(imageCenterActivity).load(link).into(holder.imageView);
        }
        if(selectedItemId == R.id.navigation_favorite) {
            String path = MyApplication.favoriteImageList.get(position);
            Glide.with(imageCenterActivity).load(path).into(holder.imageView);
        }
    }

    @Override
    public int getItemCount()
    {
        int selectedItemId = imageCenterActivity.navView.getSelectedItemId();

        if(selectedItemId == R.id.navigation_cloud)
            return MyApplication.netImageList.size();
        if(selectedItemId == R.id.navigation_favorite)
            return MyApplication.favoriteImageList.size();

        // Any other selected item shows an empty list, so onBindViewHolder is never asked for a
        // row then.
        return 0;
    }
}
