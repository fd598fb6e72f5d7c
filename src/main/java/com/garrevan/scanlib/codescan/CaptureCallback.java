package com.garrevan.scanlib.codescan;

import android.graphics.Bitmap;
import android.os.Handler;

import com.garrevan.scanlib.view.ViewfinderView;
import com.google.zxing.Result;

/**
 * The scanning screen as the decoder sees it: it gets the decoded result and keeps the viewfinder.
 */
public interface CaptureCallback {

    void handleDecode(Result rawResult, Bitmap barcode);

    ViewfinderView getViewfinderView();

    Handler getCaptureHandler();

    void drawViewfinder();
}
