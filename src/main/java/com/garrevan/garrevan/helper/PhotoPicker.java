package com.garrevan.garrevan.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.garrevan.base.define.Constant;
import com.garrevan.baseapp.R;

import java.io.File;

/**
 * Picks a head photo for the screen that owns it: from the camera (result code 0) or the album
 * (result code 1), then crops it (result code 2) into getPhotoFile(). The screen hands codes 0
 * and 1 back to cropPhoto / handlePickResult and reads the file on code 2; a camera permission
 * grant comes back through openCamera.
 */
public class PhotoPicker {
    public static final int REQUEST_CAMERA = 0;
    public static final int REQUEST_ALBUM = 1;
    public static final int REQUEST_CROP = 2;

    private final Activity activity;
    private final File cameraFile;
    private final File photoFile;

    public PhotoPicker(Activity activity) {
        this.activity = activity;
        File dir = new File(Constant.cloudWindowUrl);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        cameraFile = new File(dir, "camera_photo.jpg");
        photoFile = new File(dir, "head_photo.jpg");
    }

    /**
     * Asks where the photo comes from: the camera or the album.
     */
    public void showPickDialog(String title) {
        String[] items = activity.getResources().getStringArray(R.array.photo_picker_sources);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            takePhoto();
                        } else {
                            openAlbum();
                        }
                    }
                })
                .show();
    }

    public void showChooser(String title) {
        showPickDialog(title);
    }

    /**
     * Opens the camera, or asks for the camera permission first; the screen calls openCamera
     * again when it is granted.
     */
    private void takePhoto() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else {
            openCamera();
        }
    }

    public void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, toUri(cameraFile));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_ALBUM);
    }

    /**
     * Crops the picked photo to width x height into getPhotoFile(). requestCode 0: the camera
     * wrote its file; 1: data holds the album picture.
     */
    public void cropPhoto(Intent data, int requestCode, int width, int height) {
        Uri source;
        if (requestCode == REQUEST_CAMERA) {
            source = toUri(cameraFile);
        } else {
            if (data == null || data.getData() == null) {
                return;
            }
            source = data.getData();
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        intent.putExtra("outputFormat", "JPEG");
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    public void handlePickResult(Intent data, int requestCode, int width, int height) {
        cropPhoto(data, requestCode, width, height);
    }

    /**
     * The cropped photo.
     */
    public File getPhotoFile() {
        return photoFile;
    }

    public File getOutputFile() {
        return photoFile;
    }

    private Uri toUri(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file);
        }
        return Uri.fromFile(file);
    }
}
