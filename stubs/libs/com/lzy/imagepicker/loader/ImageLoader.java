package com.lzy.imagepicker.loader;

import android.app.Activity;
import android.widget.ImageView;

/**
 * STAND-IN for ImagePicker's ImageLoader (no registry here serves it); only the members this app
 * implements. The picker hands image loading to the app through it.
 */
public interface ImageLoader {

    /**
     * Loads the local image at path into imageView, sized width by height.
     */
    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);

    /**
     * Same, for the large preview.
     */
    void displayImagePreview(Activity activity, String path, ImageView imageView, int width, int height);

    void clearMemoryCache();
}
