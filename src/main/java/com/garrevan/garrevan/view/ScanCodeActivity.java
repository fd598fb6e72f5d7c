/*
 * Scans a code with the camera and turns the decoded text into a device binding, a share-code
 * request or a jump to the add-device guide. onResume opens the camera once the preview surface
 * exists, either directly or through surfaceCreated; onPause and each successful decode close it
 * again, and resumeScanning reopens it after a rejected code or a failed request. Server replies
 * come in through dispatchMessage and either close the page or restart scanning. hasSurface,
 * captureHandler, pendingDeviceId and isShareDevice are shared between the camera callbacks, the
 * scan handling and the reply handlers.
 */
package com.garrevan.garrevan.view;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.errorcodes.ErrorCodeManager;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.baseapp.R;
import com.garrevan.scanlib.camera.CameraManager;
import com.garrevan.scanlib.codescan.CaptureCallback;
import com.garrevan.scanlib.decoding.CaptureActivityHandler;
import com.garrevan.scanlib.decoding.InactivityTimer;
import com.garrevan.scanlib.view.ViewfinderView;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.DeviceCodeHelper;
import com.garrevan.garrevan.service.DeviceManager2;

import java.io.IOException;
import java.util.Vector;

import org.json.JSONObject;

public class ScanCodeActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener,
        CaptureCallback {

    /**
     * Vibration length in milliseconds after each decode.
     */
    private static final long VIBRATE_DURATION = 200L;
    /**
     * Beep volume on both channels, as a fraction of full volume.
     */
    private static final float BEEP_VOLUME = 0.10f;
    /**
     * True between surfaceCreated and surfaceDestroyed or the next decode; keeps surfaceCreated
     * from opening the camera twice.
     */
    private boolean hasSurface;
    private boolean vibrate;
    private MediaPlayer mediaPlayer;
    private boolean playBeep;
    /**
     * Device id of the last bind request, looked up in handleShareResult when the request fails.
     */
    private String pendingDeviceId;
    /**
     * Non-null only while decoding runs; it is set to null whenever decoding is stopped.
     */
    private CaptureActivityHandler captureHandler;
    /**
     * Set to null in every onResume and not assigned elsewhere here, so the capture handler is
     * always built with null formats and character set.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private ViewfinderView viewfinderView;
    private SurfaceView previewView;
    private int operType;
    private String deviceModel;
    private View skipButton;
    private View bottomTip;
    /**
     * Set only by the share-code path; it decides whether a success toast is shown.
     */
    private boolean isShareDevice = false;

    @Override
    protected void dispatchMessage(Message msg) {
        // Replies are routed by message code; codes not listed go to handleExtraMessage.
        switch (msg.what) {
        case 3015:
            handleShareResult(msg, false);
            break;
        case 3014:
            handleShareResult(msg, true);
            break;
        case 3022:
            handleClose(msg);
            break;
        case 10038:
            handleConnectError(msg);
            break;
        case 3018:
            handleServerError(msg);
            break;
        case 3032:
            handleCodeError(msg);
            break;
        default:
            handleExtraMessage(msg);
            break;
        }
    }

    // 处理添加设备失败消息。
    protected void handleCodeError(Message msg) {
        closeDialog();
        if (msg.obj instanceof JSONObject) {
            JSONObject json = (JSONObject) msg.obj;
            if (json != null) {
                // A reply without "code" gives -1, which is passed to ErrorCodeManager like any
                // other code.
                int errno = json.optInt("code", -1);
                if (errno == 10076) {// 10076二维码代码非法
                    showErrorMsg(getString(R.string.illegal_code));
                } else {
                    showErrorMsg(ErrorCodeManager.getInstance().getMessageByCode(errno));
                }
                // If the device named by "did" is already in the local list the page closes,
                // otherwise scanning restarts.
                if (DeviceManager2.getInstance().findDeviceById(json.optString("did")) != null) {
                    finish();
                } else {
                    resumeScanning();
                }
            }
        } else {
            // Non-JSON replies are read as error text; null shows nothing but scanning still
            // restarts.
            String errMsg = (String) msg.obj;
            if (errMsg != null) {
                CommonUtils.showShortToast(errMsg);
            }
            resumeScanning();
        }
    }

    /**
     * Reached through message 3022, which handleShareResult also posts when a failed request's
     * device is already known locally.
     */
    protected void handleClose(Message msg) {
        finish();
    }

    // 处理服务器错误信息。
    protected void handleServerError(Message message) {
        closeDialog();
        CommonUtils.showShortToast(R.string.tip_server_unconnect);
        resumeScanning();
    }

    // 处理分享设备结果。
    protected void handleShareResult(Message msg, boolean success) {
        // Both share and bind replies arrive here; the page closes on success, with a toast only
        // after a share code.
        if (success) {
            closeDialog();
            if (isShareDevice) {
                CommonUtils.showShortToast(R.string.share_device_success);
            }
            finish();
        } else {
            closeDialog();
            String errMsg = (String) msg.obj;
            if (errMsg != null) {
                CommonUtils.showShortToast(errMsg);
            }

            // A failure for a device already in DeviceManager2 posts 3022 so handleClose ends the
            // page; otherwise scanning restarts.
            if (DeviceManager2.getInstance().findDeviceById(pendingDeviceId) != null) {
                HandlerRegistry.sendMsg(3022);
            } else {
                resumeScanning();
            }
        }
    }

    /**
     * 设备号不能成功 ，没有联网提示
     */
    protected void handleConnectError(Message msg) {
        closeDialog();
        infoDialog = EngineFactory.createEngine(this, EngineFactory.TYPE_TIP);
        infoDialog.setTitle(getResources().getString(R.string.tip_connect_device_not_success));
        // Reads the error code string from "code" and shows its text; scanning restarts only when
        // the confirm button is pressed.
        JSONObject jobj = (JSONObject) msg.obj;
        String errNO = jobj.optString("code", null);
        String content = ErrorCodeManager.getInstance().getMessage(errNO);
        infoDialog.setContent(content);
        infoDialog.setConfirmButton(null, new CommonDialog.ClickCallback() {
            @Override
            public void onAction() {
                resumeScanning();
            }
        });
        infoDialog.show();

    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_scan_code);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        skipButton = findViewById(R.id.btn_skip);
        bottomTip = findViewById(R.id.bottom_tip);
    }

    @Override
    protected void setListener() {
        skipButton.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.txt_scan);
        // The permission request does not block; setup below continues before the user answers.
        if (!PermissionUtil.hasPermission(context, Manifest.permission.CAMERA)) {
            PermissionUtil.requestPermission(this, Manifest.permission.CAMERA);
        }
        bottomTip.setVisibility(View.GONE);
        // A missing extra gives 1; onClick sends only value 2 to APBindDeviceActivity.
        operType = getIntent().getIntExtra("oper_type", 1);
        deviceModel = getIntent().getStringExtra("device_model");
        viewfinderView.setCornerColor(getResources().getColor(R.color.scanColor));
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        final View cameraContainer = findViewById(R.id.camera_container);
        // Must run before the CameraManager.get() calls in onPreDraw, onResume and initCamera.
        CameraManager.init(getApplication());
        // Sizes the scan frame to the screen width and the container's height; the listener stays
        // registered, so each pre-draw pass recomputes it from the current height.
        cameraContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int viewHeight = cameraContainer.getHeight();
                DisplayMetrics metric = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metric);
                CameraManager.get().setFrameSize(metric.widthPixels, viewHeight);
                // Returning true lets the draw go ahead.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        previewView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = previewView.getHolder();
        // A surface that is still valid after a pause gets no new surfaceCreated call, so the
        // camera is opened directly; otherwise the callback opens it later.
        if (hasSurface || (surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid())) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;

        // The beep is used only in normal ringer mode; vibration is turned back on at every
        // resume.
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeep();
        vibrate = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Decoding is stopped before the camera driver is closed, so the handler no longer uses an
        // open camera.
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        CameraManager.get().closeDriver();

    }

    @Override
    protected void onDestroy() {
        // inactivityTimer is created in processLogic, so this assumes setup has run.
        inactivityTimer.shutdown();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    // 二维码/条码解码成功时调用此方法。
    @Override
    public void handleDecode(Result rawResult, Bitmap barcode) {
        inactivityTimer.onActivity();
        playBeepAndVibrate();
        // Decoding and the camera stop after one result; hasSurface is cleared so a later
        // surfaceCreated may open the camera again.
        hasSurface = false;
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        CameraManager.get().closeDriver();
        String code = rawResult.getText();
        Logger.log(TAG, "scan result=" + code);

        handleScanResult(code);

    }

    // 初始化设备扫描。
    private void initCamera(SurfaceHolder surfaceHolder) {
        // If opening the camera throws, no capture handler is built and the preview shows without
        // decoding until the next resume or resumeScanning.
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        // An existing handler is kept, so repeated calls do not start a second one.
        if (captureHandler == null) {
            captureHandler = new CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    // 恢复扫描。
    protected void resumeScanning() {
        // Called after each rejected code or failed request; it reopens the driver closed in
        // handleDecode and builds a new capture handler.
        SurfaceHolder surfaceHolder = previewView.getHolder();
        if (surfaceHolder != null) {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            initCamera(surfaceHolder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    @Override
    public Handler getCaptureHandler() {
        return captureHandler;
    }

    @Override
    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    private void initBeep() {
        // The player is created at most once per activity instance; if the sound cannot be loaded
        // mediaPlayer stays null and only vibration follows a decode.
        if (playBeep && mediaPlayer == null) {
            // 在音乐流上播放提示音
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepCompletionListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The descriptor is closed as soon as the data source is set; the player keeps its
                // own reference.
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    private void playBeepAndVibrate() {
        // No beep when the ringer was not normal at resume or the player failed to load.
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        if (v.getId() == R.id.btn_skip) {
            // Value 2 opens APBindDeviceActivity and any other value the bind-step page; both
            // receive the same "bind" and "noScan" extras.
            if (operType == 2) {
                intent = new Intent(this, APBindDeviceActivity.class);
            } else {
                intent = PageIntents.createIntent("app_bind_step");
            }

            intent.putExtra("bindDevice", "bind");
            intent.putExtra("deviceCode", "noScan");
            startActivity(intent);
        }
    }

    // 处理扫描结果。
    protected void handleScanResult(String code) {
        // The format checks run in a fixed order, so a code that fits several formats is handled
        // by the first match; an empty code or one that matches none leads to the failure dialog.
        boolean handled = false;
        if (!TextUtils.isEmpty(code)) {
            // Without network no request is sent; a toast is shown and scanning restarts at once.
            if (!NetworkUtil.isNetworkAvailable(this)) {
                CommonUtils.showShortToast(R.string.tip_network_unavailable);
                resumeScanning();
                return;
            }
            // Any query part is removed before the code is classified.
            String code2 = DeviceCodeHelper.stripQuery(code);
            if (DeviceCodeHelper.isCompositeCode(code2)) {// 扫描二维码tbv200
                // Fields: [0] passed as the second bindDevice argument, [1] device id, [2] key
                // for encrypting the current time in seconds (12345678 ms gives "12345").
                String[] items = code2.split("-");
                pendingDeviceId = items[1];
                String timeInS = String.valueOf(System.currentTimeMillis() / 1000);
                String key = CommonUtils.encryptToString(timeInS.getBytes(), items[2]);
                // Sends the seconds value together with its encrypted form.
                ServerRequests.bindDevice(items[1], items[0], key, timeInS, null);
                showDialog(getString(R.string.process_code));
                handled = true;
            } else if (DeviceCodeHelper.isCode32(code2)) {// 设备分享
                // Marks the share path so handleShareResult shows the success toast.
                isShareDevice = true;
                showDialog(getString(R.string.process_code));
                ServerRequests.bindShareDevice(code2);
                handled = true;
            } else if (DeviceCodeHelper.isKnownCategory(code2)) {
                // A known model code opens the add-device guide with the code as both model and
                // device code, and this page closes without a server call.
                Intent intent = PageIntents.createIntent("app_add_guide");
                intent.putExtra("device_model", code2);
                intent.putExtra("deviceCode", code2);
                intent.putExtra("oper_type", operType);
                startActivity(intent);
                finish();
                handled = true;
            } else if (DeviceCodeHelper.isValidCodeLength(code2)) {// 设备绑定
                Logger.log(TAG, "AddDeviceHelper.isDongleCode");
                pendingDeviceId = code2;
                // The code itself is used as the device id, with an empty second argument and the
                // model from the launching intent.
                ServerRequests.bindDevice(code2, "", deviceModel, null, null);
                showDialog(getString(R.string.process_code));
                handled = true;
            }
        }
        if (!handled) {
            // 非法二维码。
            dialog = EngineFactory.createEngine(this, EngineFactory.TYPE_EDIT);
            dialog.setTitle(R.string.scan_fail);
            dialog.setContent(getString(R.string.illegal_code));
            dialog.hideCancelButton();
            dialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    resumeScanning();
                }
            });
            dialog.show();
        }
    }

}
