/*
 * Plays a device's camera stream with sound and lets the user take and browse screenshots.
 * connectCamera sends a CameraMessage through the Machtalk SDK; dispatchMessage takes the
 * CameraMessage reply, builds SDKParams and starts the video SDK, whose callbacks feed video
 * frames to a decoder that draws on the GL view's SurfaceTexture, and audio frames to a decoder
 * that writes to an AudioTrack. State codes from the SDK go through uiHandler to update the
 * dialogs and status text, while waitingRunnable polls on mainHandler and shows a waiting dialog
 * when frames stop. The orientation sensor switches the requested orientation, and
 * onConfigurationChanged resizes the view at 4:3. Pausing drops frames and discards the video
 * decoder; destroying stops the SDK and the audio.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.define.Constant;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;
import com.garrevan.videosdk.codec.AACDecoder;
import com.garrevan.videosdk.codec.AVCDecoder;
import com.garrevan.videosdk.sdk.DataCallback;
import com.garrevan.videosdk.sdk.SDKCallback;
import com.garrevan.videosdk.sdk.SDKParams;
import com.garrevan.videosdk.sdk.SDKUtil;
import com.garrevan.view.container.ViewManager;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.widget.CameraGLSurfaceView;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.manager.message.device.CameraMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Frame rate given to the video decoder when it is built.
     */
    private static final int FRAME_RATE = 25;

    /**
     * Sent from onVideoFrame to uiHandler; 10 does not clash with the SDK state codes 0, 1, 2, 3
     * and 5 handled there.
     */
    private static final int MSG_HIDE_WAITING = 10;
    /**
     * Used only as 3 * 40 = 120 ms: a gap of more than 120 ms since the last frame lets
     * waitingRunnable show the waiting dialog.
     */
    private static final int WAITING_DELAY = 40;
    private static final int RETRY_COUNT = 2;
    /**
     * The decoder is built at 640x480, a 4:3 frame that matches the width * 3 / 4 height given to
     * the view.
     */
    private static final int VIDEO_WIDTH = 640;
    private static final int VIDEO_HEIGHT = 480;

    private View backImg;
    private View stub1;
    private View stub2;
    private View topBar;
    private ImageView galleryButton;
    private ImageView captureButton;
    private CameraGLSurfaceView cameraView;
    private OrientationEventListener orientationListener;
    private boolean landscape;
    /**
     * Holds the last state passed to onResult.
     */
    private int connectResult;
    private TextView videoTypeText;
    /**
     * Set when the waiting dialog is shown and cleared by MSG_HIDE_WAITING, so the 500 ms poll
     * does not reopen it and onVideoFrame sends a hide only while it is true.
     */
    private boolean waitingShown = false;
    /**
     * Cleared in onPause; video frames that arrive while it is false are dropped rather than
     * queued.
     */
    private boolean resumed = true;
    /**
     * Written by onVideoFrame and read by waitingRunnable; it starts at 0, so the first poll after
     * connecting shows the waiting dialog until a frame arrives.
     */
    private long lastFrameTime = 0;
    private AVCDecoder videoDecoder;
    private AACDecoder audioDecoder;
    private AudioTrack audioTrack;
    /**
     * Maps SDK states to the UI: 0 connects and starts the waiting poll, 5 is a close, 1 to 3 are
     * failures, and MSG_HIDE_WAITING closes the waiting dialog; every message counts as handled.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:// 视频连接成功
                    closeDialog();
                    // The poll starts only on a successful connection; the close and failure cases
                    // remove it.
                    mainHandler.post(waitingRunnable);
                    updateConnectState(true);
                    break;

                case 5:// 视频关闭
                    Log.i(TAG, "视频关闭");
                    mainHandler.removeCallbacks(waitingRunnable);
                    updateConnectState(false);
                    break;

                case 1:
                case 2:
                case 3:
                    // 连接失败
                    mainHandler.removeCallbacks(waitingRunnable);
                    showErrorMsg(getString(R.string.tip_video_connect_fail));
                    closeDialog();
                    updateConnectState(false);
                    break;

                case MSG_HIDE_WAITING:
                    closeDialog();
                    waitingShown = false;
                    break;
            }
            return true;
        }
    });

    /**
     * 更新连接状态
     *
     * @param isConnected true已成功连接，false未成功连接
     */
    private void updateConnectState(boolean isConnected) {
        videoTypeText.setText(R.string.tip_video_connect_fail);
        // The view is enabled only while disconnected, so a tap runs connectCamera again only
        // after a failure or close.
        cameraView.setEnabled(!isConnected);
        videoTypeText.setVisibility(isConnected ? View.GONE : View.VISIBLE);
    }

    private Runnable waitingRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: a frame at time t and a poll at t + 500 give a gap of 500 > 120, so the
            // dialog opens if it is not already shown.
            if ((System.currentTimeMillis() - lastFrameTime) > (3 * WAITING_DELAY) && !waitingShown) {
                showDialog(getString(R.string.tip_video_waiting));
                waitingShown = true;
            }
            // Reposts itself every 500 ms until removed on close, on failure or in onDestroy.
            mainHandler.postDelayed(this, 500);
        }
    };

    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity.
     */
    private Handler mainHandler = new Handler();

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_video);
    }

    @Override
    protected void findViewById() {
        cameraView = (CameraGLSurfaceView) findViewById(R.id.show_camera);
        backImg = findViewById(R.id.back_img);
        galleryButton = (ImageView) findViewById(R.id.btn_gallery);
        captureButton = (ImageView) findViewById(R.id.btn_capture);
        stub1 = findViewById(R.id.stub_1);
        stub2 = findViewById(R.id.stub_2);
        topBar = findViewById(R.id.top);
        videoTypeText = (TextView) findViewById(R.id.video_type);
    }

    @Override
    protected void processLogic() throws Exception {
        cameraView.setScreenshotListener(new CameraGLSurfaceView.ScreenshotListener() {
            @Override
            public void onScreenshot(Bitmap bitmap) {
                saveScreenshot(bitmap);
            }
        });

        cameraView.setSurfaceStateListener(new CameraGLSurfaceView.SurfaceStateListener() {
            @Override
            public void onSurfaceCreated() {
                Log.i(TAG, "Create video decoder.");

                // A new decoder is built each time the surface is created, drawing into a Surface
                // wrapped round the view's SurfaceTexture; onPause stops it and clears the field.
                SurfaceTexture tex = cameraView.getSurfaceTexture();
                videoDecoder = new AVCDecoder(VIDEO_WIDTH, VIDEO_HEIGHT, FRAME_RATE, new Surface(tex));
                videoDecoder.start();
            }
        });

        // Portrait height is screen width * 3 / 4; for a width of 1080 that gives 810.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewManager.getScreenWidth() * 3 / 4);
        cameraView.setLayoutParams(params);

        // 连接资源服务器
        connectCamera();
    }

    private void connectCamera() {
        // dispatchMessage's 2065 branch expects a CameraMessage in obj that carries the server
        // addresses and session used to start the video SDK.
        CameraMessage cameraMessage = new CameraMessage(AppGlobals.deviceId, 0);
        MachtalkSDK.getMessageManager().sendMsg(cameraMessage);

        showDialog(getString(R.string.tip_video_connecting));
        // Disabled while connecting, so taps on the view do not send the request again.
        cameraView.setEnabled(false);
        videoTypeText.setVisibility(View.GONE);
    }

    @Override
    protected void setListener() {
        cameraView.setOnClickListener(this);
        backImg.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // 0 to 30 and 330 and up count as portrait, and 230 to 310 as landscape; other
                // angles, such as 90, 180 or -1 when the device lies flat, leave the orientation
                // as it is.
                if (orientation >= 0 && orientation <= 30 || orientation >= 330) {
                    if (landscape) {
                        toggleOrientation();
                    }
                } else if (orientation >= 230 && orientation <= 310) {
                    if (!landscape) {
                        toggleOrientation();
                    }
                }
            }
        };
        orientationListener.enable();
    }

    private void toggleOrientation() {
        // The choice goes by the requested orientation, not by the landscape field, which is set
        // only in onConfigurationChanged; landscape uses the small button images.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            galleryButton.setImageResource(R.drawable.btn_video_gallery_small);
            captureButton.setImageResource(R.drawable.btn_video_capture_small);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            galleryButton.setImageResource(R.drawable.btn_video_gallery);
            captureButton.setImageResource(R.drawable.btn_video_capture);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void dispatchMessage(final Message msg) {
        switch (msg.what) {
            case 2065://连接视频
                CameraMessage cameraMessage = (CameraMessage) msg.obj;
                // A message without a CameraMessage is ignored.
                if (cameraMessage == null) {
                    return;
                }

                SDKParams videoParams = new SDKParams();
                videoParams.setIp(cameraMessage.getP2pSevIP());
                videoParams.setPort(cameraMessage.getP2pPort());
                videoParams.setUsername(cameraMessage.getRelaySevIP());//relay ip
                videoParams.setChannel(cameraMessage.getRelayPort());//relay port
                videoParams.setToken(UserSession.currentUser.getAPIkey());//api-key
                videoParams.setPath(UserSession.currentUser.getOpenId());//openid
                videoParams.setPassword(cameraMessage.getSession());
                videoParams.setConnected(false);
                videoParams.setUrl(cameraMessage.getTo());//device id
                Log.i(TAG, "camera server params:" + videoParams.toString());
                SDKUtil.getInstance().initSDK(videoParams, new SDKCallback() {

                    @Override
                    public void onResult(int state) {
                        Log.i("dev", "result=" + state);
                        // uiHandler is set to null in onDestroy, so states reported after that are
                        // dropped.
                        connectResult = state;
                        if (uiHandler != null) {
                            uiHandler.sendEmptyMessage(state);
                        }
                    }

                    @Override
                    public void onVideoFrame(byte[] data, int frameRate, int width, int height, int flags, int liveLaps) {
                        lastFrameTime = System.currentTimeMillis();
                        if (waitingShown && uiHandler != null) {
                            uiHandler.sendEmptyMessage(MSG_HIDE_WAITING);
                        }
                        // The field is read once into a local, because onPause may set it to null
                        // between the check and the call.
                        AVCDecoder decoder = videoDecoder;
                        if (decoder != null && resumed) {
                            decoder.queueFrame(data);
                        }
                    }

                    @Override
                    public void onAudioFrame(byte[] data, int frameRate, int liveLaps, int channel, int sampleSize, int bitrate) {
                        // The audio path is built on the first audio frame: an 8000 Hz mono 16-bit
                        // streaming track using the minimum buffer size, and a decoder that writes
                        // the decoded bytes to the track.
                        if (audioTrack == null) {
                            int bufferMin = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferMin, AudioTrack.MODE_STREAM);
                            audioTrack.play();
                            audioDecoder = new AACDecoder(8000, 1, 2);
                            audioDecoder.setListener(new DataCallback() {
                                @Override
                                public void onData(byte[] data) {
                                    // In stream mode, write blocks until the data has been queued
                                    // to the track.
                                    audioTrack.write(data, 0, data.length);
                                }
                            });
                            audioDecoder.start();
                        }
                        audioDecoder.queueFrame(data);
                    }
                });
                break;

            case 2067:
                // saveScreenshot sends 2067 after writing the JPEG.
                CommonUtils.showShortToast(R.string.do_save);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (cameraView != null) {
            cameraView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (cameraView != null) {
            cameraView.onPause();
        }
        if (videoDecoder != null) {
            // Stopped and cleared here; onSurfaceCreated builds a new decoder, and frames that
            // come before that are skipped by the null check.
            videoDecoder.stop();
            videoDecoder = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared first, so SDK callbacks that run after destruction post nothing.
        uiHandler = null;
        mainHandler.removeCallbacks(waitingRunnable);
        // onBackPressed also calls stopVideo, so the SDK stop can run twice when back closes the
        // screen.
        stopVideo();
        if (audioDecoder != null) {
            // The audio decoder is only asked to stop; the track is then stopped and released.
            audioDecoder.requestStop();
        }
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back stops the SDK session at once; onDestroy also stops it.
        stopVideo();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
            stub1.setVisibility(View.GONE);
            stub2.setVisibility(View.GONE);
            topBar.setVisibility(View.GONE);
            // Landscape width is (screen height - status bar height) * 4 / 3; with 720 and 50 that
            // is 670 * 4 / 3 = 893, and the height fills the parent.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((ViewManager.getScreenHeight() - ViewManager.getStatusBarHeight()) * 4 / 3, RelativeLayout.LayoutParams.MATCH_PARENT);
            cameraView.setLayoutParams(params);
        } else {
            landscape = false;
            stub1.setVisibility(View.VISIBLE);
            stub2.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);
            // -1 is MATCH_PARENT, and the height again uses the portrait 4:3 rule.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, ViewManager.getScreenWidth() * 3 / 4);
            cameraView.setLayoutParams(params);
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();

        if (id == R.id.show_camera) {
            connectCamera();
        } else if (id == R.id.back_img) {
            onBackPressed();
        } else if (id == R.id.btn_capture) {
            if (cameraView != null) {
                cameraView.takeScreenshot();
            }
        } else if (id == R.id.btn_gallery) {
            // The gallery opens only if the folder exists; it is the same folder saveScreenshot
            // writes to.
            String folder = Constant.rootUrl + File.separator + getString(R.string.title_camera);
            File file = new File(folder);
            if (file.exists()) {
                Intent intent = new Intent(this, ImageBrowserActivity.class);
                intent.putExtra("folder", folder);
                startActivity(intent);
            }
        }
    }

    private void saveScreenshot(Bitmap bmp) {
        String folder = Constant.rootUrl + File.separator + getString(R.string.title_camera);
        if (!TextUtils.isEmpty(folder)) {
            FileOutputStream fOut = null;
            try {
                // The name is the local time to the second as 14 digits plus ".jpg", so two shots
                // taken in the same second get the same name.
                String timeStamp = (new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()))
                        .format(new Date());
                String imageFileName = timeStamp + ".jpg";
                File file = new File(folder);
                // Creates the folder and any missing parents; the result is not checked, and a
                // failure shows up as FileNotFoundException when the file is opened.
                file.mkdirs();
                file = new File(file, imageFileName);
                fOut = new FileOutputStream(file);
                // Saved as JPEG at quality 100.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                try {
                    fOut.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reported as saved whenever the file opened, even when flush failed.
                HandlerRegistry.sendMsg(2067);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed in finally, so it is closed on both success and failure.
                try {
                    if (fOut != null) {
                        fOut.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void stopVideo() {
        // Stops the video SDK session started by initSDK.
        SDKUtil.getInstance().stop();
    }
}
