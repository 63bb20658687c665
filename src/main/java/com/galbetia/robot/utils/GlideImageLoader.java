/*
 * Lets the image picker library show local files through Glide. Each display call turns the given
 * path into a file URI, loads it into the view and caches every size on disk.
 */
package com.galbetia.robot.utils;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.galbetia.robot.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lzy.imagepicker.loader.ImageLoader;

import java.io.File;

public class GlideImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView,
                             int width, int height) {//width和height是imageView的width和height

        Uri uri = Uri.fromFile(new File(path));

        // The full display shows the default image while loading and when loading fails; the
        // preview method sets neither.
        Glide.with(activity)//配置上下文
                .load(uri)//设置图片路径
                .error(R.drawable.ic_default_image)//设置错误图片
                .placeholder(R.drawable.ic_default_image)//设置占位图片
                .diskCacheStrategy(DiskCacheStrategy.ALL)//缓存全尺寸
                .into(imageView);
    }

    @Override
    public void displayImagePreview(Activity activity, String path, ImageView imageView, int width, int height) {

        Uri uri = Uri.fromFile(new File(path));

        Glide.with(activity)//配置上下文
                .load(uri)//设置图片路径
                .diskCacheStrategy(DiskCacheStrategy.ALL)//缓存全尺寸
                .into(imageView);
    }

    /**
     * Nothing is cleared here, and Glide keeps its own memory cache.
     */
    @Override
    public void clearMemoryCache() {
    }
}
