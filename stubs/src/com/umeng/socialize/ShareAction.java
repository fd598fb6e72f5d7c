/*
 * Stand-in for the UMeng share SDK (com.umeng.socialize), which Maven Central does not serve:
 * hands the title, text and link to the platform's app by an Android share intent and reports the
 * outcome to the listener. A platform with no key or no installed app reports onError.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.Log;

public class ShareAction {
    private final Activity activity;
    private UMShareListener listener;
    private SHARE_MEDIA platform;
    private UMImage media;
    private String targetUrl;
    private String text;
    private String title;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMImage media) {
        this.media = media;
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public void share() {
        if (platform == null) {
            failed(new IllegalStateException("no platform chosen"));
            return;
        }
        if (!PlatformConfig.isConfigured(platform)) {
            failed(new IllegalStateException(platform + " has no app key"));
            return;
        }
        if (!UMShareAPI.isInstalled(activity, platform)) {
            failed(new IllegalStateException(platform + " is not installed"));
            return;
        }
        String body = TextUtils.isEmpty(targetUrl) ? nonNull(text) : nonNull(text) + " " + targetUrl;
        Intent intent;
        if (platform == SHARE_MEDIA.SMS) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            intent.putExtra("sms_body", body);
        } else if (platform == SHARE_MEDIA.EMAIL) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, body);
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.setPackage(platform.getAppPackage());
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            failed(e);
            return;
        }
        // The UMImage set by withMedia goes nowhere in this stub, which sends only title, text and
        // link, unlike the UMeng SDK, which shares the image too.
        Log.d("ShareAction", "shared to " + platform + (media != null ? " (image not attached)" : ""));
        if (Config.IsToastTip) {
            Toast.makeText(activity, platform + ": shared", Toast.LENGTH_SHORT).show();
        }
        // onResult fires here once the platform's activity has started, not when the user finishes
        // sharing as in the UMeng SDK, and onCancel is never called in this stub.
        if (listener != null) {
            listener.onResult(platform);
        }
    }

    private void failed(Throwable t) {
        Log.d("ShareAction", "share failed: " + t.getMessage());
        if (Config.IsToastTip) {
            Toast.makeText(activity, String.valueOf(t.getMessage()), Toast.LENGTH_SHORT).show();
        }
        if (listener != null) {
            listener.onError(platform, t);
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
