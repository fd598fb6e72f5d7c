package com.garrevan.garrevan.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.baseapp.R;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.standin.CloudScreenTest;
import com.garrevan.garrevan.view.DeviceActivity;
import com.garrevan.garrevan.view.ImageBrowserActivity;
import com.garrevan.garrevan.view.MainActivity;
import com.garrevan.garrevan.view.VideoActivity;
import com.garrevan.garrevan.widget.CameraGLSurfaceView;
import com.garrevan.view.container.ViewManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The camera page, opened from the panel of the camera's card on the Home tab: the cloud hands the
 * video server, the video SDK (its stand-in library) connects and the camera's H.264 pictures reach
 * the decoder; a screenshot is saved and the image browser shows it. The phone's hardware decoder is Robolectric's codec, here one that keeps what it gets;
 * the GL thread's calls (surface created, frame drawn) are the host's part.
 */
public class VideoJobTest extends CloudScreenTest {

    @Test
    public void cameraPicturesReachTheDecoderAndASnapshotIsBrowsed() {
        List<byte[]> decoded = new CopyOnWriteArrayList<>();
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024, (in, out) -> {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            decoded.add(unit);
            out.put(unit, 0, Math.min(unit.length, out.remaining()));
        }));
        cloud.addUser(USER, PASSWORD);
        cloud.addDevice("cam01", "camera", "Door camera", "1234");
        cloud.bind(USER, "cam01");
        AppGlobals.chineseLocale = true; // as the splash sets it: the panels read zh_CN.properties
        logIn();

        // the camera's card on the Home tab opens its panel, whose button starts live video
        MainActivity main = launch(PageIntents.createIntent("app_main"));
        RecyclerView cards = main.getHomeFragment().getView().findViewById(R.id.recycler_view);
        await(() -> cards.getChildCount() > 1
                && cards.getChildAt(1).findViewById(R.id.preview_layout_main).getVisibility() == View.VISIBLE, "card");
        cards.getChildAt(1).findViewById(R.id.preview_layout).performClick();
        DeviceActivity panel = next(main);
        panel.onWindowFocusChanged(true);
        await(() -> ViewManager.getContainer("cam01", true) != null, "camera panel");
        assertEquals("实时视频", ((TextView) ViewManager.getContainer("cam01", true).findView("videoBtn").getView()).getText().toString());
        ViewManager.getContainer("cam01", true).findView("videoBtn").getView().performClick();
        VideoActivity page = launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        CameraGLSurfaceView camera = page.findViewById(R.id.show_camera);
        camera.onSurfaceCreated(null, null);
        camera.onSurfaceChanged(null, camera.getWidth(), camera.getHeight());

        await(() -> decoded.size() >= 3, "decoded pictures");
        // pictures that came before the surface had no decoder: the decoder has a run of the sent ones
        List<byte[]> sent = cloud.cameraFrames();
        int first = 0;
        while (first < sent.size() && !Arrays.equals(sent.get(first), decoded.get(0))) {
            first++;
        }
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(sent.get(first + i), decoded.get(i));
        }
        assertEquals(View.GONE, page.findViewById(R.id.video_type).getVisibility());

        page.findViewById(R.id.btn_capture).performClick();
        camera.onDrawFrame(null);
        await(() -> "Save".equals(ShadowToast.getTextOfLatestToast()), "saved toast");
        page.findViewById(R.id.btn_gallery).performClick();
        ImageBrowserActivity browser = next(page);

        GridView grid = browser.findViewById(R.id.sdcard_ivs);
        assertEquals(1, grid.getAdapter().getCount());
        String shot = (String) grid.getAdapter().getItem(0);
        assertTrue(shot, shot.endsWith(".jpg") && new File(shot).length() > 0);
        ImageView thumb = grid.getAdapter().getView(0, null, grid).findViewById(R.id.fileImage);
        await(() -> thumb.getDrawable() != null, "thumbnail");

        page.onBackPressed();
        assertTrue(page.isFinishing());
    }
}
