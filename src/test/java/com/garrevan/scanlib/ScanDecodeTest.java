package com.garrevan.scanlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.garrevan.scanlib.camera.CameraManager;
import com.garrevan.scanlib.codescan.CaptureCallback;
import com.garrevan.scanlib.decoding.CaptureActivityHandler;
import com.garrevan.scanlib.qrcode.QrCodeEncoder;
import com.garrevan.scanlib.view.ViewfinderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Vector;

/**
 * A share code drawn by QrCodeEncoder, seen by the camera, comes back out of the scanner's decode path.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanDecodeTest {

    private Result decoded;
    private Bitmap picture;

    @Test
    public void encodedQrCodeIsDecodedFromAPreviewFrame() throws Exception {
        String text = "0123456789abcdef0123456789abcdef";
        Bitmap code = QrCodeEncoder.createQrCode(text, 200, 200);

        Application app = RuntimeEnvironment.getApplication();
        CameraManager.init(app);
        CameraManager.get().openDriver(new SurfaceView(app).getHolder());
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        CaptureActivityHandler handler = new CaptureActivityHandler(new CaptureCallback() {
            @Override
            public void handleDecode(Result rawResult, Bitmap barcode) {
                decoded = rawResult;
                picture = barcode;
            }

            @Override
            public ViewfinderView getViewfinderView() {
                return null;
            }

            @Override
            public Handler getCaptureHandler() {
                return null;
            }

            @Override
            public void drawViewfinder() {
            }
        }, new Vector<BarcodeFormat>(), null);

        shadowOf(camera).invokePreviewCallback(frame(code, size.width, size.height));
        for (int i = 0; i < 100 && decoded == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        handler.quitSynchronously();
        CameraManager.get().closeDriver();

        assertNotNull(decoded);
        assertEquals(text, decoded.getText());
        assertEquals(BarcodeFormat.QR_CODE, decoded.getBarcodeFormat());
        assertNotNull(picture);
    }

    // An NV21 frame: the code's grey levels centred on white, chroma neutral.
    private static byte[] frame(Bitmap code, int width, int height) {
        byte[] data = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(data, (byte) 0xFF);
        java.util.Arrays.fill(data, width * height, data.length, (byte) 128);
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                data[(top + y) * width + left + x] = (byte) Color.red(code.getPixel(x, y));
            }
        }
        return data;
    }
}
