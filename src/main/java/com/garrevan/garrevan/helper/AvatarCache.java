package com.garrevan.garrevan.helper;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.machtalk.bean.export.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device pictures from the product catalog, and the small device checks the screens share:
 * whether a device is in a firmware upgrade, whether a name is already taken, member lists,
 * the top-of-list sort order, and the IR code library a hub reports.
 */
public class AvatarCache {
    private static final String TAG = AvatarCache.class.getSimpleName();

    /** Code ids of the IR libraries already read from disk. */
    private static final Set<String> loadedCodeIds = new HashSet<String>();

    /**
     * True while the device is in a firmware upgrade: its OTA status names a phase other than
     * 0 (none), 7 or 8 (finished), the same test the home list uses to show the progress ring.
     */
    public static boolean contains(String deviceId) {
        if (deviceId == null) {
            return false;
        }
        BaseDevice device = DeviceManager2.getInstance().findDeviceById(deviceId);
        if (device == null) {
            return false;
        }
        JSONArray otaStatus = device.getOtaStatus();
        if (otaStatus == null || otaStatus.length() < 2) {
            return false;
        }
        int phase = otaStatus.optInt(1);
        return phase != 0 && phase != 7 && phase != 8;
    }

    /**
     * A device in an upgrade reboots; its going offline is not reported.
     */
    public static boolean isExcluded(String deviceId) {
        return contains(deviceId);
    }

    public static Drawable getDeviceIcon(String modelId, boolean parentIcon) {
        return ProductCatalog.getInstance().getIconDrawable(modelId, parentIcon);
    }

    public static Bitmap getBitmap(String modelId, boolean parentIcon) {
        return ProductCatalog.getInstance().getIconBitmap(modelId, parentIcon);
    }

    public static Bitmap loadBitmap(String modelId, boolean parentIcon) {
        return getBitmap(modelId, parentIcon);
    }

    /**
     * The device's own catalog picture, used when its category has none.
     */
    public static Bitmap loadDefaultBitmap(BaseDevice device) {
        if (device == null) {
            return null;
        }
        return getBitmap(device.getModelId(), false);
    }

    /**
     * True when another of the user's devices already has this name.
     */
    public static boolean isNameUsed(String name) {
        if (name == null) {
            return false;
        }
        for (BaseDevice device : DeviceManager2.getInstance().getDevices()) {
            if (name.equals(device.getName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean nameExists(String name) {
        return isNameUsed(name);
    }

    /**
     * Same test as nameExists; DeviceActivity checks a new device name under this name.
     */
    public static boolean isEmpty(String name) {
        return isNameUsed(name);
    }

    /**
     * A member list came back (it may hold no one).
     */
    public static boolean isValidUserList(List<User> users) {
        return users != null;
    }

    /**
     * The member list holds at least one user. The device screens call this under the names
     * isEmpty and isNotEmpty and read it the same way: more than one member means the host must
     * hand the device over, an empty list means the other members cannot be seen.
     */
    public static boolean isEmpty(List<User> users) {
        return users != null && !users.isEmpty();
    }

    public static boolean isNotEmpty(List<User> users) {
        return users != null && !users.isEmpty();
    }

    /**
     * Pins a device to the top of the list: the device at index from goes first and every other
     * device follows in its present order. to is the index the device is shown at (the home list
     * passes the same index). Returns the new order of every device as {did: order}; the list is
     * sorted by order, highest first. Null when an index is not in the list.
     */
    public static JSONObject buildSortJson(int from, int to, List<BaseDevice> list) {
        if (list == null || from < 0 || from >= list.size() || to < 0 || to >= list.size()) {
            return null;
        }
        List<BaseDevice> sorted = new ArrayList<BaseDevice>(list);
        BaseDevice pinned = sorted.remove(from);
        sorted.add(0, pinned);
        int size = sorted.size();
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < size; i++) {
                json.put(sorted.get(i).getDeviceId(), size - i);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "buildSortJson: " + e.getMessage());
            return null;
        }
        return json;
    }

    /**
     * An IR hub reports the third-party code library it uses. When that library was downloaded
     * before, it is read into IRDeviceGlobal.loadedLibraries so the panel can send its codes.
     */
    public static void updateFromStatus(BaseDevice device, JSONObject statusValue) {
        if (device == null || statusValue == null) {
            return;
        }
        String codeId = statusValue.optString(Constant.IR_KTB_AID.CURRENT_THIRD_ID.getAid(), "");
        if (TextUtils.isEmpty(codeId)
                || Constant.IR_KTB_AID_VALUE.CURRENT_THIRD_ID_NONE.getValue().equals(codeId)) {
            return;
        }
        synchronized (loadedCodeIds) {
            if (loadedCodeIds.contains(codeId)) {
                return;
            }
            String fileName = codeId + ".json";
            if (!ImageFileHelper.hasFileInDir("IRLibrary", fileName)) {
                return;
            }
            String content = ImageFileHelper.readTextFile("IRLibrary", fileName);
            if (content == null) {
                return;
            }
            try {
                IRDeviceGlobal.loadedLibraries.add(new JSONObject(content));
                loadedCodeIds.add(codeId);
            } catch (JSONException e) {
                Logger.error(TAG, "load IR library " + codeId + " error: " + e.getMessage());
            }
        }
    }
}
