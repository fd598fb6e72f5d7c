/*
 * Static helpers for an Android app, grouped by purpose. One group reads device and network state
 * through system services. Others convert dp to px, format times, show toasts, check text against
 * regular expressions and build MD5 digests, RSA signatures and AES calls over AesUtil. Others
 * recolour or mask bitmaps, filter JSON arrays and build byte frames that begin with 0xAA 0xBB and
 * carry an 8-bit additive checksum. Methods that take no Context use AppGlobals.appContext, so
 * that field must be set before they run. The only shared mutable state is the static toast that
 * every showToast call reuses.
 */
package com.garrevan.base.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.StringRes;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garrevan.base.define.ServerEnvironment;

/**
 * The class-wide NewApi suppression covers calls such as View.setBackground and JSONArray.remove,
 * which their methods guard with Build.VERSION.SDK_INT checks before use.
 */
@SuppressLint("NewApi")
public class CommonUtils {

    /**
     * Tag passed to Logger by the logging calls in this class.
     */
    private static final String TAG = CommonUtils.class.getSimpleName();

    /**
     * Created lazily by the first showToast call and then reused, so repeated calls change the
     * text and duration of one toast and show it again rather than making a new toast each time.
     */
    private static Toast toast = null;

    //是否有网络连接
    public static boolean isNetworkConnected() {
        // Returns false when AppGlobals.appContext is still null, when there is no active network,
        // or when the active network reports unavailable; otherwise the network's connected flag
        // gives the result.
        if (AppGlobals.appContext != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) AppGlobals.appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                return mNetworkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * Reads the MAC from the current Wi-Fi connection info through AppGlobals.appContext, with no
     * null check, so the global context must already be set.
     */
    public static String getMacAddress() {
        WifiManager wifi = (WifiManager) AppGlobals.appContext
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String macAddress = info.getMacAddress();
        return macAddress;
    }

    /**
     * Appends two random decimal digits, so "AB" can become "AB47"; the leading empty string makes
     * a null argument become "null" followed by the digits.
     */
    public static String appendRandomSuffix(String s) {
        return "" + s + randomDigits(2);
    }

    //dp与px转换
    public static int dpToPx(Context context, int dp) {
        // The int cast truncates toward zero, so the offset follows the sign to round half away
        // from zero: at density 1.5, 3dp gives 4.5 + 0.5 = 5 and -3dp gives -4.5 - 0.5 = -5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + (dp >= 0 ? 0.5f : -0.5f));
    }

    /**
     * Divides by the display density and adds 0.5 before truncating, which rounds half up for
     * non-negative values: 45px at density 2 gives 22.5 + 0.5, cast to 23.
     */
    public static int pxToDp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Fills a fresh DisplayMetrics from the window manager's default display and returns its
     * height in pixels.
     */
    public static int getScreenHeight(WindowManager wm) {
        int result = -1;
        DisplayMetrics metric = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metric);
        result = metric.heightPixels; // 屏幕高度（像素）
        return result;
    }

    /**
     * Returns null, not an empty string, when len is zero or negative; otherwise each position is
     * drawn uniformly from 0 to 9 with a new Random, so leading zeros such as "007" can occur.
     */
    public static String randomDigits(int len) {
        String result;
        if (len <= 0) {
            result = null;
        } else {
            StringBuilder sb = new StringBuilder();
            char[] ch = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
            Random rd = new Random();
            for (int i = 0; i < len; i++) {
                sb.append(ch[rd.nextInt(ch.length)]);
            }
            result = sb.toString();
        }
        return result;
    }

    //通过一个手机的上下文的得到手机号
    public static String getPhoneNumber(Context context) {
        // Returns whatever TelephonyManager reports as the line-1 number, which can be null or
        // empty depending on the SIM and permissions.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getLine1Number();
    }

    /**
     * Uses a 24-hour clock (HH) and the default locale, giving a form like yyyy-MM-dd 14:05:09.
     */
    public static String getCurrentTime() {
        return formatCurrentDate("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }

    /**
     * Resolves the string through AppGlobals.appContext, so the global context must be set first.
     */
    public static String getString(int resId) {
        return AppGlobals.appContext.getString(resId);
    }

    /**
     * Same lookup as getString(int), with formatArgs substituted into the resource's format
     * placeholders.
     */
    public static String getString(int resId, Object... formatArgs) {
        return AppGlobals.appContext.getString(resId, formatArgs);
    }

    public static String formatCurrentDate(String format) {
        return formatCurrentDate(format, Locale.getDefault());
    }

    /**
     * A new SimpleDateFormat is built per call because that class is not thread-safe and must not
     * be shared across threads without locking.
     */
    public static String formatCurrentDate(String format, Locale locale) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, locale);
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate);
    }

    /**
     * Every toast overload funnels into showToast; the ones without a Context use
     * AppGlobals.appContext.
     */
    public static void showShortToast(Context c, String s) {
        showToast(c, s, Toast.LENGTH_SHORT);
    }

    public static void showShortToast(String s) {
        showToast(AppGlobals.appContext, s, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(String s) {
        showToast(AppGlobals.appContext, s, Toast.LENGTH_LONG);
    }

    public static void showShortToast(Context c, int resId) {
        showToast(c, resId, Toast.LENGTH_SHORT);
    }

    public static void showShortToast(@StringRes int resId) {
        showToast(AppGlobals.appContext, resId, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context c, String s) {
        showToast(c, s, Toast.LENGTH_LONG);
    }

    public static void showLongToast(Context c, int resId) {
        showToast(c, resId, Toast.LENGTH_LONG);
    }

    /**
     * On the first call the shared toast is built with c; later calls ignore c and only update
     * text and duration before showing again. Toast needs a Looper thread, so callers normally
     * invoke this on the main thread.
     */
    public static void showToast(Context c, String s, int length) {
        if (toast == null) {
            toast = Toast.makeText(c, s, length);
        } else {
            toast.setText(s);
            toast.setDuration(length);
        }
        toast.show();
    }

    /**
     * The string is resolved through c's resources before delegating, so c must be non-null even
     * when the shared toast already exists.
     */
    public static void showToast(Context c, int resId, int length) {
        String s = c.getResources().getString(resId);
        showToast(c, s, length);
    }

    /**
     * Tests one character at a time and stops at the first one whose single-character string
     * matches the pattern; a null s throws from s.length().
     */
    public static boolean containsMatchingChar(String s) {
        boolean contains = false;
        for (int i = 0; i < s.length(); i++) {
            if (String.valueOf(s.charAt(i)).matches("")) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * matches() must cover the whole string: an optional "86" or "+86", then 1, a digit from 3 to
     * 9 and nine more digits. "+8613912345678" passes, while "12345678901" fails on its second
     * digit; null gives false.
     */
    public static boolean isValidInput(String str) {
        return str != null && Pattern.compile("(\\+?86)?1[3-9][0-9]{9}").matcher(str).matches();
    }

    /**
     * The whole string must be 6 to 16 ASCII letters or digits; unlike its neighbours this one has
     * no null check, and Pattern.matcher throws on null.
     */
    public static boolean isValidFormat(String text) {
        return Pattern.compile("[A-Za-z0-9]{6,16}").matcher(text).matches();
    }

    /**
     * The star quantifier lets the empty string pass, so "" returns true; null returns false.
     */
    public static boolean isDigitsOnly(String str) {
        return str != null && Pattern.compile("[0-9]*").matcher(str).matches();
    }

    /**
     * An optional minus sign and at least one digit, then any run of dots and digits: "12", "-3"
     * and "12." pass, while ".5" and "1e3" fail.
     */
    public static boolean isDecimal(String str) {
        return str != null && Pattern
                .compile("-?[0-9]+\\.*[0-9]*").matcher(str)
                .matches();
    }

    public static boolean isValidPattern(String s) {
        return s == null ? false : Pattern.compile("[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+").matcher(s).matches();
    }

    /**
     * Needs at least five digits with no leading zero: "10000" passes and "01234" fails; null
     * gives false.
     */
    public static boolean isNumberAtLeast5Digits(String s) {
        return s == null ? false : Pattern.compile("[1-9][0-9]{4,}").matcher(s).matches();
    }

    /**
     * Compiles the pattern on every call and replaces each match with nothing; str must be
     * non-null because matcher(null) throws.
     */
    public static String cleanString(String str) {
        String dest = "";
        Pattern p = Pattern.compile("");
        Matcher m = p.matcher(str);
        dest = m.replaceAll("");
        return dest;
    }

    /**
     * Validation works on the float's text form. Float.toString switches to exponent form from
     * 10^7 upward (for example 1.0E7), and NaN or Infinity also fail isDecimal, so all of these
     * return 0 with a debug log. Other values are rounded HALF_UP from their exact binary value:
     * 2.5f gives 3 and -2.5f gives -3.
     */
    public static int roundToInt(float number) {
        BigDecimal big = null;
        if (!isDecimal("" + number)) {
            Logger.d(TAG, "illeagle number to round:" + number);
            return 0;
        } else {
            big = new BigDecimal(number);
            return big.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        }
    }

    /**
     * Returns null for a null, missing or non-regular file and for any exception. Otherwise the
     * MD5 is fed in 1 KB chunks and rendered as a lowercase hex string.
     */
    public static String fileDigest(File file) {
        String hashtext = null;
        if (file == null || !file.exists() || !file.isFile()) {
            return null;
        }
        byte[] buffer = new byte[1024];
        int len;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
            // Signum 1 makes the 16 digest bytes a positive number. toString(16) then drops
            // leading zeros, so a digest starting with byte 0x0a yields 31 characters and the loop
            // below adds one "0" to reach 32.
            BigInteger bigInt = new BigInteger(1, digest.digest());
            hashtext = bigInt.toString(16);
            // 补齐至32位字符串
            int length = 32 - hashtext.length();
            for (int i = length; i > 0; i--) {
                hashtext = "0" + hashtext;
            }
        } catch (Exception e) {
            return null;
        }
        return hashtext;
    }

    /**
     * Hashes text.getBytes() in the platform default charset. Each byte is turned unsigned by
     * adding 256 to negatives and padded to two hex digits, giving 32 lowercase characters. Length
     * 16 returns characters 8 to 23, the middle half; any other length, null text or an exception
     * returns null.
     */
    public static String digestHex(String text, int length) {
        String hexStr = null;
        try {
            if (text != null) {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(text.getBytes());
                byte[] md = digest.digest();
                int i;
                StringBuffer buf = new StringBuffer();
                for (i = 0; i < md.length; i++) {
                    int tmp = md[i];
                    if (tmp < 0) {
                        tmp += 256;
                    }
                    if (tmp < 16) {
                        buf.append("0");
                    }
                    buf.append(Integer.toHexString(tmp));
                }
                if (length == 16) {
                    hexStr = buf.toString().substring(8, 24); // 16位；
                } else if (length == 32) {
                    hexStr = buf.toString(); // 32位
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return hexStr;
    }

    /**
     * Only a 32-character key is accepted, and characters 16 to 31 are passed as both byte arrays
     * to AesUtil.encrypt. encryptAes instead passes the first and last halves, so the two methods
     * do not produce the same output for one key. Bad input or an exception gives null.
     */
    public static String encryptToString(byte[] cleartext, String key) {
        String md5str = null;
        try {
            if (cleartext != null && key != null && key.length() == 32) {
                md5str = EncodeUtil
                        .encode(AesUtil.encrypt(cleartext, key.substring(16, 32).getBytes(),
                                key.substring(16, 32).getBytes()));
            } else {
                Logger.d(TAG, "加密输入信息有误.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return md5str;
    }

    /**
     * Runs the same compile, match and replace steps as cleanString; source must be non-null.
     */
    public static String sanitizeString(String source) {
        String dest = "";
        Pattern p = Pattern.compile("");
        Matcher m = p.matcher(source);
        dest = m.replaceAll("");
        return dest;
    }

    /**
     * EditText.getText returns an Editable, which is Spannable, so the cast holds; placing the
     * selection at the text length puts the caret after the last character. A null view or text
     * does nothing.
     */
    public static void moveCursorToEnd(EditText et) {
        if (et == null) {
            return;
        }
        CharSequence text = et.getText();
        if (text == null) {
            return;
        }
        Spannable spanText = (Spannable) text;
        Selection.setSelection(spanText, text.length());
    }

    /**
     * Looks up this package's own PackageInfo; if the lookup throws, the stack trace is printed
     * and "" is returned.
     */
    public static String getVersionName(Context cxt) {
        String version = "";
        try {
            version = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Same lookup as getVersionName, returning 0 when it fails.
     */
    public static int getVersionCode(Context cxt) {
        int version = 0;
        try {
            version = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Pairs keys[i] with values[i] and skips null values, so keys {"a","b"} with values {1,null}
     * give {"a":1}. A repeated key keeps the later value. Arrays of different lengths, or a
     * JSONException such as from a null key or a NaN double, return null.
     */
    public static String buildJsonString(String[] keys, Object[] values) {
        String jsonText = null;
        if (keys.length == values.length) {
            JSONObject obj = new JSONObject();
            try {
                for (int i = 0; i < keys.length; i++) {
                    if (values[i] != null) {
                        obj.put(keys[i], values[i]);
                    }
                }
                jsonText = obj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonText;
    }

    /**
     * Returns the trimmed text, or null both for a null view and for text that is empty after
     * trimming, so callers test a single value.
     */
    public static String getTrimmedText(TextView tv) {
        String name = null;
        if (tv != null) {
            name = tv.getText().toString().trim();
            if ("".equals(name)) {
                name = null;
            }
        }
        return name;
    }

    /**
     * True only for non-empty text of exactly 12 chars; null and "" give false.
     */
    public static boolean isTwelveChars(String text) {
        return !TextUtils.isEmpty(text) && text.length() == 12;
    }

    /**
     * Blocks the calling thread with up to ten one-second sleeps, so it must not run on the main
     * thread. An interrupt is caught and printed, and polling continues with the interrupt flag
     * cleared. True means the count stopped below 10 because isConnectedTo reported the SSID.
     */
    public static boolean waitUntilConnected(WifiUtil wifiUtil, String ssidName) {
        int count = 0;
        while (!wifiUtil.isConnectedTo(ssidName) && count < 10) {
            count++;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (count == 10) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Drops the first character of the argument. If the rest is all digits, it is read as a number
     * of seconds and split into zero-padded two-digit parts; which parts appear depends on the
     * prefix checks below. A rest that is not all digits is returned as it is.
     */
    private static String formatDuration(String seconds) {
        String result = seconds.substring(1);
        if (isDigitsOnly(result)) {
            long sec = Long.parseLong(result);
            // Worked split: 3725 seconds gives hour 3725 / 3600 = 1, minute (3725 % 3600) / 60 = 2
            // and second 125 % 60 = 5.
            long hour = sec / 3600;
            long minute = sec % 3600 / 60;
            long second = sec % 3600 % 60;
            StringBuilder sb = new StringBuilder();
            if (seconds.startsWith("")) {
                if (hour < 10) {
                    sb.append("0");
                }
                sb.append(hour);
                sb.append(":");
                if (minute < 10) {
                    sb.append("0");
                }
                sb.append(minute);
                sb.append(":");
            }
            if (seconds.startsWith("")) {
                if (minute < 10) {
                    sb.append("0");
                }
                sb.append(minute);
                sb.append(":");
            }
            if (second < 10) {
                sb.append("0");
            }
            sb.append(second);
            result = sb.toString();
        }
        return result;
    }

    /**
     * Only a tag that both starts and ends with '#' is changed: "#x3725#" passes "x3725" to
     * formatDuration, which drops the "x" and formats 3725 seconds. Any other tag is returned
     * unchanged.
     */
    public static String formatTimeTag(String timeTag) {
        String time = timeTag;
        if (timeTag.startsWith("#") && timeTag.endsWith("#")) {
            time = formatDuration(timeTag.substring(1, timeTag.length() - 1));
        }
        return time;
    }

    /**
     * ts is in milliseconds since the epoch; the result uses the default time zone and the locale
     * from AppGlobals.getLocale().
     */
    public static String formatTimestamp(long ts, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, AppGlobals.getLocale());
        Date date = new Date(ts);
        return formatter.format(date);
    }

    /**
     * Null or shorter than 10 characters gives null. Otherwise six characters, from four past the
     * found index up to ten past it, are taken and kept only when they pass the pattern test, else
     * null.
     */
    public static String extractTimeToken(String timeTag) {
        String time = null;
        if (timeTag != null && timeTag.length() >= 10) {
            int i = timeTag.indexOf("");
            time = timeTag.substring(i + 4, i + 10);
            if (!time.matches("")) {
                time = null;
            }
        }
        return time;
    }

    /**
     * View.setBackground exists only from API 16, so older releases take the deprecated setter,
     * whose warning the annotation silences.
     */
    @SuppressWarnings("deprecation")
    public static void setBackgroundCompat(View v, Drawable d) {
        if (Build.VERSION.SDK_INT < 16) {
            v.setBackgroundDrawable(d);
        } else {
            v.setBackground(d);
        }
    }

    /**
     * Splits on literal dots and inspects only the second segment: "ic_home.PNG" gives "ic_home",
     * while "a.b.png", "photo" and null are returned unchanged.
     */
    public static String stripImageExtension(String iconInfo) {
        String icon = iconInfo;
        if (iconInfo != null) {
            String[] parts = iconInfo.split("\\.");
            if (parts.length > 1) {
                String tail = parts[1].toLowerCase();
                if (tail.contains("png") || tail.contains("jpg")) {
                    icon = parts[0];
                }
            }
        }
        return icon;
    }

    /**
     * Shifting both values left by 8 bits discards the alpha byte, so only RGB is compared: old
     * colour 0x00FF0000 matches pixel 0x80FF0000. Matching pixels take newColor's RGB and keep
     * their own alpha. The work is done on a mutable copy, so src is not modified.
     */
    public static Bitmap replaceColor(Bitmap src, int oldColor, int newColor) {
        Bitmap bm = null;
        if (src == null) {
            return null;
        } else {
            oldColor = oldColor << 8;
            bm = src.copy(src.getConfig(), true);
            for (int y = 0; y < bm.getHeight(); y++) {
                for (int x = 0; x < bm.getWidth(); x++) {
                    int pixel = bm.getPixel(x, y);
                    if (pixel << 8 == oldColor) {
                        bm.setPixel(x, y, (0xffffff & newColor) | (pixel & 0xff000000));
                    }
                }
            }
            return bm;
        }
    }

    /**
     * Every pixel of a mutable copy gets tintColor's RGB while keeping its own alpha, so the shape
     * survives: pixel 0x80123456 with tint 0xFFFF0000 becomes 0x80FF0000.
     */
    public static Bitmap tintBitmap(Bitmap src, int tintColor) {
        Bitmap bm = null;
        if (src == null) {
            return null;
        } else {
            bm = src.copy(src.getConfig(), true);
            for (int y = 0; y < bm.getHeight(); y++) {
                for (int x = 0; x < bm.getWidth(); x++) {
                    int i2 = bm.getPixel(x, y);
                    bm.setPixel(x, y, (0xffffff & tintColor) | (i2 & 0xff000000));
                }
            }
            return bm;
        }
    }

    /**
     * JSONArray.remove exists only from API 19. Older releases build a new array without the
     * index, and that path reads elements with getJSONObject, so any non-object element throws.
     * Newer releases modify and return the same array, so callers should always use the returned
     * array.
     */
    public static JSONArray removeJsonItem(JSONArray packs, int index) throws JSONException {
        if (Build.VERSION.SDK_INT < 19) {
            JSONArray newPacks = new JSONArray();
            for (int i = 0; i < packs.length(); i++) {
                if (i != index) {
                    newPacks.put(packs.getJSONObject(i));
                }
            }
            return newPacks;
        } else {
            packs.remove(index);
            return packs;
        }
    }

    /*  获取当前屏幕的截图 */
    public static Bitmap captureScreen(Activity cx) {
        // Captures the activity's whole window by passing its decor view to captureView.
        View cv = cx.getWindow().getDecorView();
        Bitmap bmp = captureView(cv);
        return bmp;
    }

    /**
     * Measuring with UNSPECIFIED specs lets the view take its preferred size, and layout then
     * gives it those bounds at the origin. The bitmap returned belongs to the view's drawing
     * cache, so it can change when the cache is rebuilt or destroyed; it may also be null, so copy
     * it to keep it.
     */
    public static Bitmap captureView(View v) {
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(w, h);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        Bitmap bmp = v.getDrawingCache();
        return bmp;
    }

    /**
     * Collects the first run of ASCII digits (48 to 57 are '0' to '9') and stops at the first
     * non-digit after it: "ab12c34" gives "12", text without digits gives "", and null throws.
     */
    public static String extractLeadingNumber(String s) {
        String r = "";
        int pos = 0;
        for (int i = 0; i < s.length(); i++) {
            if ((s.charAt(i) >= 48) && (s.charAt(i) <= 57)) {
                if (pos == 0) {
                    pos = 1;
                }
                r += s.charAt(i);
            } else {
                if (pos != 0) {
                    break;
                }
            }
        }
        return r;
    }

    /**
     * Pulls a spoken-style decimal out of txt. '点' is written as '.', only one point is kept, and
     * a second point stops the scan. A leading '0' survives only when a point follows it, so "0点5"
     * gives "0.5" and "05" stops at once, giving "". Null or empty input returns null.
     */
    public static String sanitizeDecimal(String txt) {
        StringBuffer result = null;
        if (txt != null && txt.length() != 0) {
            result = new StringBuffer();
            char ch;
            char[] chars = txt.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                ch = chars[i];
                if (ch >= '1' && ch <= '9') {
                    if (result.length() == 0 && i + 1 < chars.length) {
                        if ("".contains(new StringBuffer().append(chars[i + 1])))
                            result.append(ch);
                        else
                            break;
                    } else if (result.length() > 0) {
                        result.append(ch);
                    }
                } else if (ch == '0') {
                    if (result.length() == 0 && i + 1 < chars.length) {
                        if (chars[i + 1] == '.' || chars[i + 1] == '点') {
                            result.append(ch);
                        } else
                            break;
                    } else {
                        result.append(ch);
                    }
                } else if (ch == '.') {
                    if (result.length() != 0) {
                        if (result.indexOf(".") == -1) {
                            result.append(ch);
                        } else
                            break;
                    }
                } else if (ch == '点') {
                    if (result.length() != 0) {
                        if (result.indexOf(".") == -1) {
                            result.append('.');
                        } else
                            break;
                    }
                } else if (ch == '儿') {
                    // '儿' stops the scan when nothing has been collected yet or it is at index 0
                    // or 1; otherwise it is kept only when it directly follows '点'.
                    if (result.length() <= 0 || i - 1 <= 0) {
                        break;
                    }
                    if (chars[i - 1] == '点') {
                        result.append(ch);
                    }
                } else if (ChineseNumberUtil.digitValue(ch) != -1) {
                    result.append(ch);
                } else {
                    if (result.length() != 0) {
                        break;
                    }
                }
            }
        }
        return result != null ? result.toString() : null;
    }

    /**
     * Replaces each ASCII digit with its Chinese numeral character and copies all other
     * characters: "A10" gives "A一零". Null or empty input returns null, and the map is rebuilt on
     * every call.
     */
    public static String toChineseNumeral(String txt) {
        StringBuffer result = null;
        Map<Character, Character> mapping = new HashMap<Character, Character>();
        mapping.put('0', '零');
        mapping.put('1', '一');
        mapping.put('2', '二');
        mapping.put('3', '三');
        mapping.put('4', '四');
        mapping.put('5', '五');
        mapping.put('6', '六');
        mapping.put('7', '七');
        mapping.put('8', '八');
        mapping.put('9', '九');
        if (txt != null && txt.length() != 0) {
            char ch;
            result = new StringBuffer();
            char[] chars = txt.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                ch = chars[i];
                if (ch >= '0' && ch <= '9') {
                    result.append(mapping.get(ch));
                } else {
                    result.append(ch);
                }
            }
        }
        return result != null ? result.toString() : null;
    }

    /**
     * Returns the first run of digits with at most one '.', skipping leading non-digits: "v1.2.3"
     * gives "1.2" because the second point ends the scan. A leading point is kept, so ".5x" gives
     * ".5"; null or empty input returns null.
     */
    public static String extractDecimal(String txt) {

        StringBuffer result = null;
        if (txt == null || txt.length() == 0) {
            return null;
        }
        result = new StringBuffer();
        char ch;
        for (char c : txt.toCharArray()) {
            ch = c;
            if (ch >= '0' && ch <= '9') {
                result.append(ch);
            } else if (ch == '.') {
                if (result.indexOf(".") == -1) {
                    result.append(ch);
                } else {
                    break;
                }
            } else {
                if (result.length() != 0) {
                    break;
                }
            }
        }
        return result != null ? result.toString() : null;
    }

    /**
     * Finds the process whose name equals the package name, which is the app's default process
     * name, and reports whether its importance is FOREGROUND; if no such process is listed, the
     * result is false.
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        String curProcName = context.getPackageName();
        for (RunningAppProcessInfo proc : procs) {
            if (proc.processName.equals(curProcName)) {
                return proc.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Joins the tokens from PinyinHelper, taking target for tokens of type 2 and source for all
     * others, then lowercases the result with the default locale; a null or empty token list gives
     * "".
     */
    public static String toPinyin(String src) {
        ArrayList<PinyinHelper.Token> pinyfullList = PinyinHelper.getInstance().getTokens(src);
        StringBuilder allBuilder = new StringBuilder();
        if (pinyfullList != null && pinyfullList.size() > 0) {
            for (PinyinHelper.Token r : pinyfullList) {
                if (2 == r.type) {
                    allBuilder.append(r.target);
                } else {
                    allBuilder.append(r.source);
                }
            }
        }
        return allBuilder.toString().toLowerCase(Locale.getDefault());
    }

    /**
     * Makes a blocking HTTP request, so it must run off the main thread. Null comes back for a
     * non-200 status, an empty body, unparsable JSON, a nonzero "code" or an IOException; only
     * code 0 returns the string field.
     */
    public static String getClientIp() {
        String url = ServerEnvironment.apiBaseUrl + "";
        try {
            URL retrieveUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) retrieveUrl.openConnection();
            if (conn.getResponseCode() != 200) {
                return null;
            }
            InputStream is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            if (sb.length() > 0) {
                // Only the first newline is removed: a one-line body "{...}\n" becomes "{...}".
                // Later newlines in a longer body remain, and JSON parsing treats them as
                // whitespace.
                String response = sb.toString().replaceFirst("\n", "");
                try {
                    JSONObject result = new JSONObject(response);
                    int code = result.optInt("code");
                    if (code == 0) {
                        return result.optString("");
                    } else {
                        Logger.d(TAG, "Get client ip fail:" + result.optString("code"));
                    }
                } catch (JSONException e) {
                    Logger.d(TAG, "Get client ip fail: msg format error from server");
                    e.printStackTrace();
                }
            } else {
                Logger.d(TAG, "Get client ip fail: no response from server");
            }

        } catch (IOException e) {
            Logger.d(TAG, "");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The target is drawn first with a plain paint, and the xfermode is set only afterwards, so it
     * affects just the mask. The default DST_OVER puts the mask behind the target's existing
     * pixels.
     */
    public static Bitmap maskBitmap(Bitmap target, Bitmap mask, PorterDuffXfermode x) {
        int w = target.getWidth();
        int h = target.getHeight();
        Bitmap resultBitmap = Bitmap.createBitmap(w, h, target.getConfig());
        Paint p = new Paint();
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(target, 0, 0, p);
        if (x == null) {
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        } else {
            p.setXfermode(x);
        }
        Matrix matrix = new Matrix();
        // Scales the mask to 64/108 of the target width with its aspect kept: a 216-px-wide target
        // gives 216 * 64 / 108 = 128 px, centred by the integer offsets on the next lines.
        float scaleRatio = 1f * w * 64 / (mask.getWidth() * 108);
        matrix.postScale(scaleRatio, scaleRatio);
        mask = Bitmap.createBitmap(mask, 0, 0, mask.getWidth(), mask.getHeight(), matrix, true);
        canvas.drawBitmap(mask, w / 2 - mask.getWidth() / 2, h / 2 - mask.getHeight() / 2, p);
        return resultBitmap;
    }

    /**
     * True only when a process with exactly this name is listed at FOREGROUND importance; a
     * process that is running in the background also gives false.
     */
    public static boolean isProcessRunning(Context context, String pname) {
        boolean isSuccess = false;
        ActivityManager mActivityManager = (ActivityManager) context.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> mRunningProcessInfo = mActivityManager.getRunningAppProcesses();
        if (mRunningProcessInfo.size() == 0) {
            return false;
        }
        for (RunningAppProcessInfo amProcess : mRunningProcessInfo) {
            if (amProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && amProcess.processName.equals(pname)) {
                isSuccess = true;
                break;
            }
        }
        return isSuccess;

    }

    /**
     * Compares the top activity of the first running task with this package. Since API 21
     * getRunningTasks reports only the caller's own tasks, so the result mostly reflects this
     * app's own tasks.
     */
    public static boolean isAppOnTop(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        String pName = context.getPackageName();
        List<RunningTaskInfo> forgroundActivities = am.getRunningTasks(1);
        if (forgroundActivities.size() > 0) {
            System.out.println("*********************curr packageName:"
                            + forgroundActivities.get(0).topActivity
                            .getPackageName());
            if (pName.equals(forgroundActivities.get(0).topActivity
                    .getPackageName())) {
                Logger.d(TAG, "");
                return true;
            }
        }
        Logger.d(TAG, "");
        return false;
    }

    /**
     * Every match of the chosen pattern is deleted and the result trimmed. Code 3 keeps only
     * digits and dots: "¥12.5元 " gives "12.5".
     */
    public static String filterInput(String txt, int requestCode) {
        String regex = null;
        switch (requestCode) {
            case 0:
                regex = "";
                break;
            case 1:
                regex = "";
                break;
            case 2:
                regex = "";
                break;
            case 3:
                // 过滤除数字,小数点之外字符
                regex = "[^0-9.]";
                break;
            default:
                break;
        }
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(txt);
        txt = m.replaceAll("").trim();
        return txt;
    }

    /**
     * After each change the watcher writes the filtered text back and puts the caret at the end.
     * That setText fires onTextChanged again, but on the second pass the text already equals its
     * filtered form, so the equality check ends the loop.
     */
    public static void restrictInput(final EditText editText, int filterType) {
        if (editText != null) {
            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    String txt = editText.getText().toString();
                    String filtered = filterInput(txt.toString(), filterType);
                    if (!txt.equals(filtered)) {
                        editText.setText(filtered);
                        editText.setSelection(filtered.length());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    public static String ipToString(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
                + "." + (i >> 24 & 0xFF);
    }

    /**
     * Keeps only entries whose publishFlag equals the argument. From each one it copies the listed
     * fields and filters its children recursively with the same flag, so an entry that does not
     * match drops its whole subtree. An empty or null input gives null, and that null leaves out
     * the "children" key.
     */
    public static JSONArray filterByPublishFlag(JSONArray packs, int publishFlag) {
        JSONArray result = null;
        if (packs == null || packs.length() == 0) {
            return null;
        }
        result = new JSONArray();
        for (int i = 0; i < packs.length(); i++) {
            try {
                JSONObject packInfo = packs.getJSONObject(i);
                JSONObject p = new JSONObject();
                // A missing required key or a non-int flag throws inside the try, so that entry is
                // skipped before result.put and the loop moves on to the next one.
                if (publishFlag == packInfo.getInt("publishFlag")) {
                    p.put("name", packInfo.getString("name"));
                    p.put("desc", packInfo.optString("desc"));
                    p.put("", packInfo.getInt(""));
                    p.put("icon", packInfo.getString("icon"));
                    if (packInfo.has("addType")) {
                        p.put("addType", packInfo.getString("addType"));
                    }
                    if (packInfo.has("firm")) {
                        p.put("firm", packInfo.getString("firm"));
                    }
                    if (packInfo.has("model")) {
                        p.put("model", packInfo.getString("model"));
                    }
                    if (packInfo.has("modelId")) {
                        p.put("modelId", packInfo.getString("modelId"));
                    }
                    if (packInfo.has("product")) {
                        p.put("product", packInfo.getString("product"));
                    }
                    if (packInfo.has("children")) {
                        JSONArray children = filterByPublishFlag(packInfo.getJSONArray("children"), publishFlag);
                        if (children != null) {
                            p.put("children", children);
                        }
                    }
                    result.put(p);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Needs a key of exactly 32 characters. The first 16 and the last 16 are passed as the two
     * byte arrays to AesUtil.encrypt. Invalid input or an exception returns null.
     */
    public static byte[] encryptAes(byte[] cleartext, String key) {
        byte[] result = null;
        try {
            if (cleartext == null || key == null || key.length() != 32) {
                Logger.d(TAG, "加密输入信息有误.");
            } else {
                result = AesUtil.encrypt(cleartext, key.substring(0, 16).getBytes(),
                        key.substring(16).getBytes());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Splits the key exactly as encryptAes does before calling AesUtil.decrypt, and returns null
     * on invalid input or an exception.
     */
    public static byte[] decryptAes(byte[] cleartext, String key) {
        byte[] result = null;
        try {
            if (cleartext == null || key == null || key.length() != 32) {
                Logger.d(TAG, "解密输入信息有误.");
            } else {
                result = AesUtil.decrypt(cleartext, key.substring(0, 16).getBytes(),
                        key.substring(16).getBytes());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Builds the frame as 0xAA 0xBB, type, raw length, checksum, then the encrypted length as two
     * big-endian bytes. After the header come rawData unencrypted and the encrypted payload. The
     * key must suit encryptAes or the result is null.
     */
    public static byte[] buildPacket(byte type, int cmd, byte[] data, byte[] rawData, String key) {
        int rawLength = 0, dataLength = 0;
        if (rawData != null) {
            rawLength = rawData.length;
        }
        if (data != null) {
            dataLength = data.length;
        }
        byte[] header = new byte[7];
        byte[] sendData = null;
        header[0] = (byte) 0xaa;
        header[1] = (byte) 0xbb;
        header[2] = type;
        // Only the low 8 bits of rawData's length fit here: a length of 300 is stored as 44.
        header[3] = (byte) rawLength;
        // Plaintext payload is the command as two big-endian bytes followed by data: cmd 0x0102
        // with data {0x03} gives {01 02 03}.
        byte[] inData = new byte[dataLength + 2];
        inData[0] = (byte) ((cmd >> 8) & 0x0ff);
        inData[1] = (byte) (cmd & 0x0ff);
        if (data != null) {
            System.arraycopy(data, 0, inData, 2, dataLength);
        }
        byte[] enData = encryptAes(inData, key);
        if (enData == null) {
            return null;
        } else {
            int dateLength = enData.length;
            header[5] = (byte) ((dateLength >> 8) & 0x0ff);
            header[6] = (byte) (dateLength & 0x0ff);
            // The checksum sums the two length bytes, the raw bytes and the plaintext payload, not
            // the ciphertext, and keeps the low 8 bits. With no raw data and a 16-byte ciphertext,
            // {01 02 03} gives 0x10 + 1 + 2 + 3 = 0x16.
            int checksum = (header[5] & 0x00ff) + (header[6] & 0x00ff);
            if (rawData != null) {
                for (byte b : rawData) {
                    checksum += (b & 0x00ff);
                }
            }
            for (int i = 0; i < inData.length; i++) {
                checksum += (inData[i] & 0x00ff);
            }
            header[4] = (byte) (checksum & 0x00ff);
            sendData = new byte[7 + rawLength + enData.length];
            System.arraycopy(header, 0, sendData, 0, 7);
            if (rawData != null) {
                System.arraycopy(rawData, 0, sendData, 7, rawLength);
            }
            System.arraycopy(enData, 0, sendData, 7 + rawLength, enData.length);
            return sendData;
        }
    }

    /**
     * Uses the same 7-byte header as buildPacket but with no encryption and the two length bytes
     * set to zero, so the checksum is the low byte of the data sum: {0x10, 0xF5} sums to 0x105 and
     * stores 0x05.
     */
    public static byte[] buildSimplePacket(byte commandCode, byte[] data) {
        int dataLength = 0;
        if (data != null) {
            dataLength = data.length;
        }
        byte[] header = new byte[7];
        byte[] sendData = null;
        header[0] = (byte) 0xaa;
        header[1] = (byte) 0xbb;
        header[2] = commandCode;
        header[3] = (byte) dataLength;
        header[5] = (byte) 0;
        header[6] = (byte) 0;
        int checksum = (header[5] & 0x00ff) + (header[6] & 0x00ff);
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                checksum += (data[i] & 0x00ff);
            }
        }
        header[4] = (byte) (checksum & 0x00ff);
        sendData = new byte[7 + dataLength];
        System.arraycopy(header, 0, sendData, 0, 7);
        if (data != null) {
            System.arraycopy(data, 0, sendData, 7, dataLength);
        }
        return sendData;
    }

    /**
     * Reads an unsigned big-endian 16-bit value: {0x01, 0x02} gives 258. data must hold indexes
     * pos and pos+1.
     */
    public static int readShort(byte[] data, int pos) {
        return (((data[pos + 0] & 0x00ff) << 8) + ((data[pos + 1] & 0x00ff)));
    }

    /**
     * Reads a big-endian 32-bit value, so a high byte of 0x80 or more gives a negative int: {FF FF
     * FF FE} gives -2.
     */
    public static int readInt(byte[] data, int pos) {
        return (((data[pos + 0] & 0xff) << 24) + ((data[pos + 1] & 0xff) << 16)
                + ((data[pos + 2] & 0xff) << 8) + ((data[pos + 3] & 0xff)));
    }

    /**
     * Masking with 0xff turns a negative byte into its unsigned value before hex conversion, so -1
     * prints as FF; each byte is upper-cased and followed by a space.
     */
    public static void appendHex(byte[] data, StringBuilder logBuilder) {
        String hex;
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                hex = Integer.toHexString(data[i] & 0xff);
                if (hex.length() == 1) {
                    hex = "" + hex;
                }
                logBuilder.append(hex.toUpperCase() + " ");
            }
        }
    }

    /**
     * Prints bytes from index from through from+len-1 on one line, then a newline; the range must
     * lie inside the array.
     */
    public static void printHex(byte[] data, int from, int len) {
        String hex;
        if (data != null) {
            for (int i = from; i < from + len; i++) {
                hex = Integer.toHexString(data[i] & 0xff);
                if (hex.length() == 1) {
                    hex = "" + hex;
                }
                System.out.print((hex.toUpperCase() + " "));
            }
            System.out.println("");
        }
    }

    /**
     * Returns null for a null context or when no TelephonyManager is available; otherwise whatever
     * getDeviceId reports.
     */
    public static String getDeviceId(Context ct) {
        String deviceId = null;
        if (ct != null) {
            TelephonyManager mTm = (TelephonyManager) ct
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (mTm != null) {
                deviceId = mTm.getDeviceId();
            }
        }
        return deviceId;
    }

    /**
     * The frame is AA BB, a length byte, ver, cmd, the body and a checksum; the length byte counts
     * body plus ver and cmd. The checksum is the 8-bit wrapped sum of every earlier byte: ver 1,
     * cmd 2 and body {01} give 0xAA + 0xBB + 3 + 1 + 2 + 1 = 0x16C, stored as 0x6C.
     */
    public static byte[] buildFrame(byte ver, byte cmd, byte[] body) {
        byte[] buf = new byte[body.length + 6];
        buf[0] = (byte) 0xAA;
        buf[1] = (byte) 0xBB;
        buf[2] = (byte) (body.length + 2);
        buf[3] = ver;
        buf[4] = cmd;
        System.arraycopy(body, 0, buf, 5, body.length);
        byte checksum = (byte) (buf[0] + buf[1] + buf[2] + buf[3] + buf[4]);
        for (int i = 0; i < body.length; i++) {
            checksum += body[i];
        }
        buf[5 + body.length] = checksum;
        return buf;
    }

    /**
     * mac must be exactly 4 bytes, or the method logs and returns null. The length byte is
     * attrs.length + 7, counting cmd, the 4 mac bytes and the two command bytes, so empty attrs
     * give an 11-byte frame with length 7.
     */
    public static byte[] buildCommand(byte cmd, byte[] mac, byte command0,
                                      byte command1, byte[] attrs) {
        if (mac.length != 4) {
            Logger.info(TAG, "model length is not right: " + mac.length);
            return null;
        }
        byte[] buf = new byte[attrs.length + 11];
        buf[0] = (byte) 0xAA;
        buf[1] = (byte) 0xBB;
        buf[2] = (byte) (attrs.length + 7);
        buf[3] = cmd;
        System.arraycopy(mac, 0, buf, 4, mac.length);
        buf[4 + mac.length] = command0;
        buf[4 + mac.length + 1] = command1;
        System.arraycopy(attrs, 0, buf, 4 + mac.length + 2, attrs.length);
        // The checksum is the 8-bit wrapped sum of every byte before the last index, 10 +
        // attrs.length, which is where it is stored.
        byte checksum = (byte) (buf[0] + buf[1] + buf[2] + buf[3]);
        for (int i = 0; i < mac.length; i++) {
            checksum += (mac[i]);
        }
        checksum = (byte) (checksum + (buf[4 + mac.length]));
        checksum = (byte) (checksum + (buf[4 + mac.length + 1]));
        for (int i = 0; i < attrs.length; i++) {
            checksum += attrs[i];
        }
        buf[10 + attrs.length] = checksum;
        return buf;
    }



    /**
     * Each byte becomes a space followed by two uppercase hex digits, so {0x0A, (byte) 0xFF} gives
     * " 0A FF" with a leading space, and an empty array gives "".
     */
    public static String bytesToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                sb.append(" ").append("0").append(hex);
            } else {
                sb.append(" ").append(hex);
            }
        }
        String hexValue = sb.toString().toUpperCase();
        return hexValue;
    }

    /**
     * The regex is a lone double quote, so every double quote becomes a single quote; null is
     * returned unchanged.
     */
    public static String escapeQuotes(String src) {
        if (src != null) {
            src = src.replaceAll("\"", "'");
        }
        return src;
    }

    /**
     * Centres the dialog and sets its height to 60% of the display height, so 1920 px gives 1152;
     * the width is left as it is.
     */
    public static void setDialogSize(Activity activity, Dialog dlg) {
        Window window = dlg.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        lp.height = (int) (0.6 * height);
        window.setAttributes(lp);
    }

    /**
     * Sets the TextView width to 80% of the display width, so 1080 px gives 864.
     */
    public static void adjustDialogWidth(Activity activity, TextView view) {
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        view.setWidth((int) (0.8 * width));
    }

    /**
     * key is a Base64 PKCS#8 private key. data is signed as UTF-8 bytes and the signature is
     * returned as Base64 with NO_WRAP, so it has no line breaks. Any failure prints the stack
     * trace and returns null.
     */
    public static String signRsa(String data, String key) {
        String sign = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA", "");
            RSAPrivateKey priKey = (RSAPrivateKey) keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(
                    key, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("");
            signature.initSign(priKey);
            signature.update(data.getBytes("UTF-8"));
            byte[] result = signature.sign();
            sign = new String(Base64.encode(result, Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sign;
    }

    /**
     * 获取指定分钟后时间 HH:mm
     */
    public static String getTimeAfterMinutes(int minutes) {
        // Calendar wraps across hours and days when adding, and negative minutes go back; both
        // fields are padded, so 23:50 plus 20 gives "00:10".
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutes);

        StringBuilder builder = new StringBuilder();
        builder.append(calendar.get(Calendar.HOUR_OF_DAY) < 10 ? "0"
                + calendar.get(Calendar.HOUR_OF_DAY) : calendar
                .get(Calendar.HOUR_OF_DAY));
        builder.append(":");
        builder.append(calendar.get(Calendar.MINUTE) < 10 ? "0"
                + calendar.get(Calendar.MINUTE) : calendar.get(Calendar.MINUTE));
        return builder.toString();
    }

    /**
     * 计算当前时间距离下次指定时刻距离
     *
     * @param hour 时
     * @param min 分
     * @param limit 提前限制
     */
    public static long secondsUntilTime(int hour, int min, int limit) {
        // The target keeps today's date and the current seconds and milliseconds, so those cancel
        // out in the difference. If target minus limit has already passed, it moves to the next
        // day. At 22:30, hour 8, min 0 and limit 10 give tomorrow's 07:50, so 33600 seconds are
        // returned.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.add(Calendar.MINUTE, -limit);
        Calendar current = Calendar.getInstance();
        if (current.getTimeInMillis() > calendar.getTimeInMillis()) {
            Logger.info(TAG, "输入时间跨天");
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        Logger.info(TAG, "输入时间与当前时间：" + format.format(calendar.getTime()) + ","
                + format.format(current.getTime()));
        long time = calendar.getTimeInMillis() - current.getTimeInMillis();
        Logger.info(TAG, "输入时间与当前时间差值（s）:" + (time / 1000));
        return time / 1000;
    }

    public static String formatTwoDecimals(float value) {
        // Always shows two decimals, so 3f gives "3.00"; the separator follows the default locale,
        // so some locales use a comma.
        DecimalFormat fmt = new DecimalFormat("0.00");
        return fmt.format(value);
    }

    /**
     * 比较月份
     *
     * @param monthA 年月
     * @param monthB 年月
     * @return 负数表示B月份较早，正数表示B月份较晚，0表示两个月份相等
     */
    public static int compareMonths(String monthA, String monthB) {
        // Both strings are parsed as yyyy-MM in the default time zone and compared as instants. If
        // either fails to parse, the exception is printed and 0 is returned, the same as for equal
        // months.
        int result = 0;
        DateFormat fmt = new SimpleDateFormat("yyyy-MM");
        try {
            Date dateA = fmt.parse(monthA);
            Date dateB = fmt.parse(monthB);
            if (dateA.getTime() > dateB.getTime()) {
                Logger.info(TAG, monthA + "" + monthB + "");
                result = -1;
            } else if (dateA.getTime() < dateB.getTime()) {
                Logger.info(TAG, monthA + "" + monthB + "");
                result = 1;
            } else {
                Logger.info(TAG, monthA + "" + monthB + "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取当前时间的年、月
     */
    public static String getYearMonth() {
        // Calendar.MONTH counts from zero, hence the +1; the month is padded to two digits, giving
        // the yyyy-MM form that compareMonths parses.
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        StringBuilder sb = new StringBuilder().append(year).append("-")
                .append(month < 10 ? "0" + month : month);
        return sb.toString();
    }

    /**
     * Uses the default locale and time zone. An unparsable date returns 0, which cannot be told
     * apart from a real epoch timestamp.
     */
    public static long parseDateToMillis(String date, String pattern) {
        long time = 0;
        try {
            time = new SimpleDateFormat(pattern).parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }
}
