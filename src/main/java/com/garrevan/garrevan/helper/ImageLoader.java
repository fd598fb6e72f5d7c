/*
 * Shows remote images in views using an on-disk cache in the information folder. Each method
 * reduces the image URL to a file name and loads the cached bitmap when that name exists.
 * Otherwise it asks ServerRequests to download the image and updates the view from a Handler
 * callback, where what 1 carries the saved file name and what 0 means failure.
 */
package com.garrevan.garrevan.helper;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.ixritec.machtalk.util.Server;

public class ImageLoader {
    /**
     * 加载ImageView远程图片，先从缓存读取，如未缓存，则从网络加载
     */
    public static void showImage(String imagePath, final ImageView imageView) {
        // A null or empty path returns at once and leaves the view as it is.
        if (!TextUtils.isEmpty(imagePath)) {
            String filename = imagePath.substring(imagePath.lastIndexOf("/")+1);
            filename = CommonUtils.stripImageExtension(filename);
            if(ImageFileHelper.hasFileInDir("information", filename)) {
                Bitmap bitmap = ImageFileHelper.loadCachedBitmap("information", filename);
                if(bitmap != null) {
                    imageView.setImageDrawable(ImageFileHelper.toDrawable(bitmap));
                }else {
                    // A cached file that cannot be decoded is deleted and the view is left
                    // unchanged, so the next call for this path downloads it again.
                    ImageFileHelper.deleteFile("information", filename);
                }
            }else {
                // new Handler(Callback) binds to the calling thread's Looper, so this method must
                // be called on a thread that has one, such as the UI thread, and the callback runs
                // back on that thread.
                ServerRequests.downloadFile(imagePath, "information", new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        switch (msg.what) {
                            case 1:
                                String filename = (String) msg.obj;
                                Bitmap bitmap = ImageFileHelper.loadCachedBitmap("information", filename);
                                if(bitmap != null) {
                                    imageView.setImageDrawable(ImageFileHelper.toDrawable(bitmap));
                                }
                                break;
                            case 0:
                                // A failed download shows the me_ic_login drawable; this method
                                // has no caller-supplied placeholder.
                                imageView.setImageResource(R.drawable.me_ic_login);
                                break;
                            default:
                                break;
                        }
                        return false;
                    }
                }));
            }

        }
    }

    /**
     * 加载远程图片，先从缓存读取，如未缓存，则从网络加载
     *
     * @param avatar          图片url，或服务器文件名
     * @param actualView      图标view
     * @param placeholderResID 默认图标id
     */
    public static void showImageOrPlaceholder(final View actualView, String avatar,
        final int placeholderResID) {

        // Only null goes straight to the placeholder; an empty string carries on and is treated as
        // a server file name.
        if (null == avatar) {
            if (actualView instanceof ImageView) {
                ((ImageView) actualView).setImageResource(placeholderResID);
            } else {
                actualView.setBackgroundResource(placeholderResID);
            }
            return;
        }

        // A bare server file name becomes a download URL; for example, abc.jpg turns into
        // Server.baseUrl + /file/download/abc.jpg, and its cache key is derived from abc.jpg.
        if (!avatar.contains("http://") && !avatar.contains("https://")) {
            avatar = Server.baseUrl + "/file/download/" + avatar;
        }

        String filename = avatar.substring(avatar.lastIndexOf("/")+1);
        filename = CommonUtils.stripImageExtension(filename);
        if(ImageFileHelper.hasFileInDir("information", filename)) {
            Bitmap bitmap = ImageFileHelper.loadCachedBitmap("information", filename);
            // An ImageView gets the bitmap as its image and any other View gets it as its
            // background; the placeholder follows the same split.
            if (actualView instanceof ImageView) {
                ((ImageView) actualView).setImageBitmap(bitmap);
            } else {
                actualView.setBackground(ImageFileHelper.toDrawable(bitmap));
            }
        }else {
            // Uses loadImage here rather than downloadFile, but the callback reads what and obj
            // the same way as in showImage.
            ServerRequests.loadImage(avatar, "information", new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            String filename = (String) msg.obj;
                            Bitmap bitmap = ImageFileHelper.loadCachedBitmap("information", filename);
                            if (actualView instanceof ImageView) {
                                ((ImageView) actualView).setImageBitmap(bitmap);
                            } else {
                                Drawable drawable = ImageFileHelper.toDrawable(bitmap);
                                actualView.setBackground(drawable);
                            }
                            break;
                        case 0:
                            if (actualView instanceof ImageView) {
                                ((ImageView) actualView).setImageResource(placeholderResID);
                            } else {
                                actualView.setBackgroundResource(placeholderResID);
                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            }));
        }
    }
}
