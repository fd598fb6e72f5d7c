/*
 * Wraps an Android ImageView for the XML-driven view tree and fills it from a local image name, an
 * HTTP URL or a frame animation. Image names and URLs pass through
 * ExpressionUtils.replaceVariables against the owning container first, so they can refer to
 * container variables. Remote images are downloaded on a new thread and handed back through the
 * handler, which sets the bitmap on the shared view field. The handler is bound to the thread that
 * constructs this object, so that thread needs a Looper. show() reapplies the image, the scale
 * type, the URL fetch and the tint each time it runs.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.view.util.ExpressionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageView extends BaseView {

    private static final int SUCCESS = 1;
    private String url;
    private String tint;
    private String fit;

    /**
     * Runs on the constructing thread's Looper, so a bitmap decoded on the download thread is set
     * on the view there; it does nothing when view is null, and a null bitmap from decodeStream
     * clears the image.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SUCCESS:
                if (view != null) {
                    ((android.widget.ImageView) view).setImageBitmap((Bitmap) msg.obj);
                }
                break;
            default:
                break;
            }
        }
    };

    public ImageView(Context context) {
        super(context);
        view = new android.widget.ImageView(context);
        view.setId(viewId);
    }

    @Override
    public void setImg(String img, boolean isTarget) {
        super.setImg(img, isTarget);
        if (img != null) {
            android.widget.ImageView imageView = (android.widget.ImageView) view;
            // The current image is replaced only by a non-null drawable, so when loadImg returns
            // null the previous image stays.
            Drawable drawable = loadImg(img);
            if (drawable != null) {
                imageView.setImageDrawable(drawable);
            }
        }
    }

    /**
     * 图片帧动画.
     *
     * @param duration
     *            间隔时间
     * @param oneShot
     *            是否循环
     * @param frames
     *            图片帧
     */
    public void startFrameAnim(int duration, boolean oneShot, Drawable[] frames) {
        // Null frames are skipped, and each kept frame is shown for the same duration in
        // milliseconds.
        if (frames != null) {
            AnimationDrawable animdraw = new AnimationDrawable();
            for (int i = 0; i < frames.length; i++) {
                if (frames[i] != null) {
                    animdraw.addFrame(frames[i], duration);
                }
            }
            // The flag is inverted because the parameter means looping: passing true calls
            // setOneShot(false), so the animation repeats.
            animdraw.setOneShot(!oneShot);
            final android.widget.ImageView imageView = (android.widget.ImageView) view;
            // The frames are drawn as the background, and the foreground drawable is cleared so a
            // previous image is not drawn over them.
            CommonUtils.setBackgroundCompat(imageView, animdraw);
            imageView.setImageDrawable(null);
            animdraw.start();
        }
    }

    @Override
    public View updateView(View v) {
        // A null argument gets a new ImageView, so the base class has a view of this type to
        // update.
        if (v == null) {
            v = new android.widget.ImageView(context);
        }
        return super.updateView(v);
    }

    @Override
    public void show() {
        super.show();
        android.widget.ImageView iv = (android.widget.ImageView) view;
        if (img != null) {
            // Variables are substituted on each show, so a changed container value yields a new
            // image name; unlike setImg, a null drawable from loadImg clears the image here.
            String newImg = ExpressionUtils.replaceVariables(xmlContainer, img);
            iv.setImageDrawable(loadImg(newImg));
        }
        if (fit != null) {
            if (fit.equals("")) {
                iv.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
            }
        }
        if (url != null) {
            String strUrl = ExpressionUtils.replaceVariables(xmlContainer, url);
            if (strUrl.startsWith("http://")) {
                getBitmapFromUrl(strUrl);
            }
        }
        // Only values starting with # are used as a color filter; parseColor still throws
        // IllegalArgumentException if the rest is not a valid color.
        if (tint != null && tint.startsWith("#")) {
            iv.setColorFilter(Color.parseColor(tint));
        }
    }

    /**
     * The raw URL is stored for later show() calls and a fetch also starts at once, so a URL set
     * before show is downloaded here and again in show.
     */
    public void setUrl(String url) {
        this.url = url;
        if (this.url != null) {
            String strUrl = ExpressionUtils.replaceVariables(xmlContainer, this.url);
            if (strUrl.startsWith("http://")) {
                getBitmapFromUrl(strUrl);
            }
        }
    }

    private void getBitmapFromUrl(final String src) {
        // Each call starts its own thread; when fetches overlap, the bitmap whose message arrives
        // last is the one shown.
        new Thread() {
            @Override
            public void run() {
                try {
                    URL url = new URL(src);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream input = conn.getInputStream();
                    Bitmap myBitmap = BitmapFactory.decodeStream(input);
                    Message msg = new Message();
                    msg.what = SUCCESS;
                    msg.obj = myBitmap;
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.d("Exception", e.getMessage());
                }
            }
        }.start();
    }
}
