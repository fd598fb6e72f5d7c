/*
 * Two threads share the work. This handler runs on the main looper and tracks the scan state. A
 * private HandlerThread owns a MultiFormatReader and decodes each frame that CameraManager posts
 * to it. Frames go out as DECODE messages, and each outcome comes back to this handler as
 * DECODE_SUCCEEDED or DECODE_FAILED. The state field gates the loop, since only PREVIEW asks for
 * more frames. quitSynchronously is the only place the decode thread and the preview are stopped.
 */
package com.garrevan.scanlib.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.garrevan.scanlib.camera.CameraManager;
import com.garrevan.scanlib.codescan.CaptureCallback;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Runs the scan on the screen's thread: starts the preview, hands one preview frame at a time to a
 * decode thread, asks for the next frame when a frame holds no code, and reports a decoded code to
 * the callback with a greyscale picture of the frame.
 */
public final class CaptureActivityHandler extends Handler {

    /**
     * DECODE goes to the decode thread carrying the frame bytes, with width in arg1 and height in
     * arg2; the other two codes come back to this handler.
     */
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    /**
     * PREVIEW means a frame request is pending, SUCCESS means the loop has paused after a result,
     * and DONE means quitSynchronously has run.
     */
    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final CaptureCallback callback;
    private final HandlerThread decodeThread;
    /**
     * This handler is bound to the decode thread's looper, so the camera's one-shot callback
     * delivers each frame there rather than to the main thread.
     */
    private final Handler decodeHandler;
    private State state;

    public CaptureActivityHandler(CaptureCallback callback, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        // Bound to the main looper, so handleMessage and the callback calls run on the UI thread
        // whichever thread builds this object.
        super(Looper.getMainLooper());
        this.callback = callback;
        // Only the decode thread's handler captures the reader, so only that thread uses it; its
        // formats are fixed once here.
        final MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(buildHints(decodeFormats, characterSet));
        decodeThread = new HandlerThread("Decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    decode(reader, (byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };
        // Starting in SUCCESS lets restartPreviewAndDecode pass its check, move to PREVIEW and
        // request the first frame.
        state = State.SUCCESS;
        // The preview must be running first, because requestPreviewFrame does nothing while the
        // camera is not previewing.
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
        case DECODE_SUCCEEDED:
            // The state leaves PREVIEW and no new frame is requested, so scanning stops after the
            // first decoded code.
            state = State.SUCCESS;
            // The array is the pair built in decode, with the Result first and the thumbnail
            // second.
            Object[] decoded = (Object[]) message.obj;
            callback.handleDecode((Result) decoded[0], (Bitmap) decoded[1]);
            break;
        case DECODE_FAILED:
            // Nothing found in this frame: decode the next one.
            if (state == State.PREVIEW) {
                CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
            }
            break;
        default:
            break;
        }
    }

    public void quitSynchronously() {
        // Once the state is DONE, a DECODE_FAILED still queued cannot request another frame.
        state = State.DONE;
        CameraManager.get().stopPreview();
        decodeThread.quit();
        try {
            // Waits at most 500 ms for a frame in progress to finish. An interrupt is ignored and
            // shutdown goes on.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        // Drops results the decode thread posted before it stopped, so the callback hears nothing
        // after quitting.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }

    /**
     * This only acts from SUCCESS, so a repeated call cannot stack a second frame request.
     */
    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
            callback.drawViewfinder();
        }
    }

    // Runs on the decode thread.
    private void decode(MultiFormatReader reader, byte[] data, int width, int height) {
        // The whole frame is used, with no crop. Its leading width×height bytes are the luminance
        // plane, so a 640×480 frame gives 307200 grey values.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        Result result = null;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // Reset after every attempt, found or not, so no reader state carries over into the
            // next frame.
            reader.reset();
        }
        if (result != null) {
            int[] pixels = source.renderThumbnail();
            Bitmap barcode = Bitmap.createBitmap(pixels, source.getThumbnailWidth(), source.getThumbnailHeight(),
                    Bitmap.Config.ARGB_8888);
            // Posted through this handler, so the result crosses back to the main thread.
            obtainMessage(DECODE_SUCCEEDED, new Object[]{result, barcode}).sendToTarget();
        } else {
            obtainMessage(DECODE_FAILED).sendToTarget();
        }
    }

    private static Map<DecodeHintType, Object> buildHints(Vector<BarcodeFormat> decodeFormats, String characterSet) {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // A null or empty list falls back to two 2D formats and five 1D formats.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            // A new Vector is built, so a caller's empty list is not filled in.
            decodeFormats = new Vector<BarcodeFormat>();
            decodeFormats.add(BarcodeFormat.QR_CODE);
            decodeFormats.add(BarcodeFormat.DATA_MATRIX);
            decodeFormats.add(BarcodeFormat.EAN_13);
            decodeFormats.add(BarcodeFormat.EAN_8);
            decodeFormats.add(BarcodeFormat.UPC_A);
            decodeFormats.add(BarcodeFormat.CODE_128);
            decodeFormats.add(BarcodeFormat.CODE_39);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        return hints;
    }
}
