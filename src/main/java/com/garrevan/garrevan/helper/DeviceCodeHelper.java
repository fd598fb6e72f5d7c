/*
 * Classifies device codes from a scan and reconciles them with a product code, using pattern and
 * length tests plus lookups in ProductCatalog's singleton. The static checks stand alone, while
 * resolveRealCode chooses which code names the device or returns null when the two disagree. An
 * instance keeps the scan and product codes given to its constructor and forwards them to a
 * DeviceBinder created on the first connect. Later sendCommand calls go through that same binder.
 */
package com.garrevan.garrevan.helper;

import android.content.Context;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.WifiUtil;
import com.garrevan.util.BindListener;
import com.garrevan.util.DeviceBinder;
import com.ixritec.machtalk.bean.export.Category;

import java.util.regex.Pattern;

/**
 * Validation and resolution of scanned device codes.
 */
public class DeviceCodeHelper {

    private static final String TAG = DeviceCodeHelper.class.getSimpleName();

    private Context context = null;
    /**
     * Both codes stay null when the one-argument constructor is used, and connect still forwards
     * them to the binder.
     */
    private String scanCode = null;
    private String productCode = null;
    private WifiUtil wifiUtil;
    private DeviceBinder dispatcher;

    public DeviceCodeHelper(Context context) {
        this.context = context;
    }

    public DeviceCodeHelper(Context context, String scanCode, String productCode) {
        this.context = context;
        this.scanCode = scanCode;
        this.productCode = productCode;
    }

    /**
     * Matches three alphanumeric groups of 12, 18 and 32 characters joined by hyphens, 64
     * characters in all (12+1+18+1+32).
     */
    public static boolean isCompositeCode(String code) {
        return Pattern.compile("^[a-zA-Z0-9]{12}-[a-zA-Z0-9]{18}-[a-zA-Z0-9]{32}$").matcher(code).matches();
    }

    public static boolean isCode32(String code) {
        return Pattern.compile("^[a-zA-Z0-9]{32}$").matcher(code).matches();
    }

    /**
     * Accepts 12 or 32 characters, or 6 characters when the code begins with "002": "002ABC"
     * passes and "003ABC" fails.
     */
    public static boolean isValidCodeLength(String code) {
        return code.length() == 12 || code.length() == 32 || (code.length() == 6 && code.startsWith("002"));
    }

    public static boolean isKnownCategory(String code) {
        boolean result = false;
        if (code != null) {
            // Because matches() needs the whole code to fit one alternative, typical hits are
            // twelve characters opening with a nonzero digit and two more digits, such as
            // "100ABCDEFGHI", or six letters.
            Pattern pattern = Pattern.compile("^[1-9][0-9]{2}[a-zA-Z0-9]{9}||[a-zA-Z]{6}$");
            Category category = null;
            // A code that fits the pattern is looked up first as a category code, then as a model
            // name. A code that does not fit returns false without any lookup.
            if (pattern.matcher(code).matches()) {
                category = ProductCatalog.getInstance().getCategoryByCode(code);
                if (category == null) {
                    category = ProductCatalog.getInstance().getCategoryByModel(code);
                }
                Logger.info(TAG, code + "在设备品类列表中是否存在：" + (category != null));
            }
            result = (category != null);
        }
        return result;
    }

    public static boolean isUuid(String code) {
        if (code == null) {
            return false;
        }
        // Uses the 8-4-4-4-12 UUID layout, but any ASCII letter or digit is allowed, not only
        // hexadecimal.
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9]{8}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{12}$");
        return pattern.matcher(code).matches();
    }

    /**
     * Keeps only the text after the last "?": "a?b?X1" gives "X1". A code without "?" comes back
     * unchanged.
     */
    public static String stripQuery(String code) {
        if (code.contains("?")) {
            return code.substring(code.lastIndexOf("?") + 1);
        }
        return code;
    }

    /**
     * Returns the code that identifies the device, or null when the scan and product codes don't
     * agree. The literal "noScan" means nothing was scanned and yields the product code. When
     * scanning, both arguments must be non-null, since equals, length and startsWith are called on
     * them.
     */
    public static String resolveRealCode(String scanCode, String productCode) {
        Logger.debug(TAG, "Scan code = " + scanCode + "    product code = " + productCode);

        String result = null;
        if (!scanCode.equals("noScan")) {
            // 1. scanCode has 6 characters
            if (scanCode.length() == 6) {
                // 1.1 Look up the category of the scanned code
                Category tmpCategory = ProductCatalog.getInstance().getCategoryByCode(scanCode);
                if (tmpCategory != null) {
                    // 1.1.1 The category type is "300"
                    if (tmpCategory.getType().equals("300")) {
                        if (scanCode.equals(productCode)) {
                            result = productCode;
                            // 1.1.2 productCode starts with "300" and equals the type, firm, product and model of the scanned category
                        } else if (productCode.startsWith("300") && productCode.equals(tmpCategory.getType() + tmpCategory.getFirm() + tmpCategory.getProduct() + tmpCategory.getModel())) {
                            result = scanCode;
                        }
                    } else { // 1.1.2 tmpCategory.getType() is not equal to "300"
                        Category productCategory;
                        // A 6-character product code is looked up as a category code, and any
                        // other length as a model name.
                        if (productCode.length() == 6) {
                            productCategory = ProductCatalog.getInstance().getCategoryByCode(productCode);
                        } else {
                            productCategory = ProductCatalog.getInstance().getCategoryByModel(productCode);
                        }
                        // The model may differ; only type, firm and product have to match.
                        if (productCategory != null && tmpCategory.getType().equals(productCategory.getType())
                                && tmpCategory.getFirm().equals(productCategory.getFirm())
                                && tmpCategory.getProduct().equals(productCategory.getProduct())) {
                            // Scan code and product code share type, brand and product
                            result = scanCode;
                        }

                    }
                }
            } else if (scanCode.startsWith("300")) {    //1.2 The first three characters of scanCode are "300"
                //The scanCode value is the same as productCode, indicating that the code is correct
                if (scanCode.equals(productCode)) {
                    result = productCode;
                }
            } else {
                // Compare the first 9 characters of both codes
                try {
                    // Example: scan "ABC123456XYZ" and product "ABC123456QQQ" share "ABC123456",
                    // so the scan code wins. A code shorter than nine characters throws here; the
                    // catch logs it and the result stays null.
                    if (productCode.substring(0, 9).equals(scanCode.substring(0, 9))) {
                        result = scanCode;
                    }
                } catch (Exception e) {
                    Logger.debug(TAG, "getRealCode exception:" + e.getMessage());
                }
            }
        } else {
            // Nothing was scanned: the product code is used as it is
            result = productCode;
        }
        return result;
    }

    /**
     * Maps a code's prefix to an error number: "200…" gives 10013, "400…" or "500…" give 10011,
     * and anything else gives 10010.
     */
    public static int errorCodeFor(String code) {
        if (code.startsWith("200")) {
            return 10013;
        } else if (code.startsWith("400") || code.startsWith("500")) {
            return 10011;
        }
        return 10010;
    }

    public void connect(Context context, String broadcastId, int bindType, BindListener listener) {
        // The binder is built once. Later calls reuse it with the first context, bindType and
        // listener, and only the new broadcastId reaches bind.
        if (dispatcher == null) {
            dispatcher = new DeviceBinder(context, bindType, listener);
        }
        dispatcher.bind(broadcastId, scanCode, productCode);
    }

    public void reset() {

    }

    public void sendCommand(String command) {
        if (dispatcher != null) {
            dispatcher.send(command);
        }
    }

    public void onDeviceEvent(String event, String uuid) {

    }

    public WifiUtil getWifiUtil() {
        // Created on the first call and set up with init followed by prepare; later calls return
        // the same instance.
        if (wifiUtil == null) {
            wifiUtil = new WifiUtil(context);
            wifiUtil.init();
            wifiUtil.prepare();
        }
        return wifiUtil;
    }

    public boolean verify(String deviceName, String devicePassword, String applyCode, String wifiSsid) {
        return false;
    }

}
