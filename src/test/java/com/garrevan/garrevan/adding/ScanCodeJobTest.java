/*
 * Checks ScanCodeActivity against QR codes fed in as fake camera frames. A code that is no
 * device's shows a dialog and binds nothing. The code printed on a device ("SCT007P06000-" plus
 * its id and key) binds it and closes the scanner. A share code from the cloud adds the owner's
 * shared heater and toasts success. show() is the only way codes reach the scanner: it opens the
 * preview, paints the QR bitmap into a preview frame and waits for CameraManager to drop its
 * camera.
 */
package com.garrevan.garrevan.adding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.view.ScanCodeActivity;
import com.garrevan.scanlib.camera.CameraManager;
import com.garrevan.scanlib.qrcode.QrCodeEncoder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

public class ScanCodeJobTest extends AddingJobTest {

    @Test
    public void deviceCodeBindsAndShareCodeAddsTheSharedDevice() throws Exception {
        // This device id is the middle part of the scanned code, joined with "-" to the model
        // prefix and the cloud's key.
        String did = "plug00000000000088";
        cloud.addDevice(did, "smplug", "Scanned plug", "8888");
        String owner = "13800000011";
        cloud.addUser(owner, "pw");
        cloud.addDevice("shared-heater", "heater", "Shared heater", "2222");
        cloud.bind(owner, "shared-heater");
        login(PHONE, 0);

        ScanCodeActivity scan = open(PageIntents.createIntent("app_scan_code"));
        // a code that is no device's: the scanner says so and scans again
        show(scan, "hello");
        Dialog illegal = ShadowDialog.getLatestDialog();
        assertTrue(illegal.isShowing());
        // The dialog is dismissed by hand; the check below shows no device was bound.
        illegal.dismiss();
        idle();
        assertNull(DeviceManager2.getInstance().findDeviceById(did));

        // the code printed on the device: model, device id and key
        show(scan, "SCT007P06000-" + did + "-" + cloud.deviceKey(did));
        await(() -> DeviceManager2.getInstance().findDeviceById(did) != null, "scanned device bound");
        assertEquals("Scanned plug", DeviceManager2.getInstance().findDeviceById(did).getName());
        // Finishing is checked only after the bound device appears.
        assertTrue(scan.isFinishing());

        // the code the owner's share screen shows
        ScanCodeActivity share = open(PageIntents.createIntent("app_scan_code"));
        // The scanned text is exactly the cloud's share code for the heater, which the owner bound
        // above.
        show(share, cloud.shareCode("shared-heater"));
        await(() -> DeviceManager2.getInstance().findDeviceById("shared-heater") != null, "shared device");
        assertEquals(share.getString(R.string.share_device_success), ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());
    }

    /** Android's part: the preview surface exists; then the camera sees a frame holding the code. */
    private static void show(ScanCodeActivity scan, String text) throws Exception {
        // Calling surfaceCreated by hand stands in for the preview surface appearing, and makes
        // CameraManager open a camera, which the assertion below needs.
        scan.surfaceCreated(((SurfaceView) scan.findViewById(R.id.preview_view)).getHolder());
        // The camera is read from CameraManager's private field, since the shadow's preview
        // callback must be invoked on that exact object.
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        assertNotNull(camera);
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap code = QrCodeEncoder.createQrCode(text, 200, 200);
        // A YUV 4:2:0 frame is width*height luma bytes followed by half as many chroma bytes; for
        // example, 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Luma is set to 0xFF, so the frame is white around the code, giving it a light margin.
        Arrays.fill(frame, (byte) 0xFF);
        // Chroma 128 is neutral, which leaves the frame grey-scale.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        // Centres the 200x200 code; for a 640x480 preview that is left 220, top 140. The preview
        // must be at least 200 pixels in each dimension or the indices fall outside the frame.
        int left = (size.width - 200) / 2;
        int top = (size.height - 200) / 2;
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // The QR bitmap is black and white, so its red channel serves as the luma value.
                frame[(top + y) * size.width + left + x] = (byte) Color.red(code.getPixel(x, y));
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // The wait ends when CameraManager's camera field is null again, which the test takes as
        // the decode having finished.
        await(() -> ReflectionHelpers.getField(CameraManager.get(), "camera") == null, "code decoded");
    }
}
