/*
 * Opens the share page for dev-2 and waits for the code image to appear. It then decodes the image
 * as a QR code with ZXing and asks the cloud which device the decoded code shares.
 */
package com.garrevan.garrevan.devices;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.view.ShareDeviceActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShareDeviceJobTest extends DeviceJobTest {

    @Test
    public void shareCodeAndItsQrImageComeFromTheServer() throws Exception {
        device("dev-1", "Socket one");
        device("dev-2", "Socket two");
        login(2);
        ShareDeviceActivity share = Robolectric.buildActivity(ShareDeviceActivity.class,
                PageIntents.createIntent("app_share_device").putExtra("deviceId", "dev-2")).setup().get();
        ImageView code = share.findViewById(R.id.code);
        // The image is set only once the server's share code has arrived. Until then the ImageView
        // holds no BitmapDrawable, so the cast below is safe only after this wait.
        await(() -> code.getDrawable() instanceof BitmapDrawable, "share code image");

        Bitmap image = ((BitmapDrawable) code.getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        // getPixels fills the array row by row as ARGB ints with stride equal to the width. This
        // is the layout RGBLuminanceSource takes.
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
        // The decoded text is handed back to the cloud, so the test passes only if the image
        // encodes a code the cloud issued for dev-2.
        assertEquals("dev-2", cloud.sharedDevice(text));
    }
}
