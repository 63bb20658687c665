/*
 * Loads an image from a URL string into a Fresco SimpleDraweeView.
 */
package com.galbetia.robot.utils;

import com.facebook.drawee.view.SimpleDraweeView;

public class FrescoUtil {
    public static void loadImage(SimpleDraweeView faceView, String faceUrl){
        faceView.setImageURI(faceUrl);
    }
}
