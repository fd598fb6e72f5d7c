/*
 * Stand-in for the UMeng share SDK (com.umeng.socialize), which Maven Central does not serve:
 * an image to share, from a bitmap or a drawable resource.
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {
    private final Context context;
    private final Bitmap bitmap;
    private final int resId;

    public UMImage(Context context, Bitmap bitmap) {
        this(context, bitmap, 0);
    }

    public UMImage(Context context, int resId) {
        this(context, null, resId);
    }

    private UMImage(Context context, Bitmap bitmap, int resId) {
        this.context = context;
        this.bitmap = bitmap;
        this.resId = resId;
    }
}
