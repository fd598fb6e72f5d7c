package com.garrevan.garrevan.helper;

import android.text.TextUtils;

import com.garrevan.base.FaultInfo;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.Logger;
import com.garrevan.baseapp.R;
import com.garrevan.view.container.PropertiesLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Turns the fault ids (fids) a device reports into faults with their texts, taken from the
 * device's resource package ("@fault_<fid>" and "@fault_<fid>_content"), and records on the
 * device whether it has a fault (status "fids", attribute 1007).
 */
public class FaultParser {
    private static final String TAG = FaultParser.class.getSimpleName();

    /** Mode of a fault that is stored as a message and notified. */
    public static final int MODE_MESSAGE = 1;
    /** Mode of a fault replayed from a cached status: shown on the panel only. */
    public static final int MODE_STATUS = 0;

    /**
     * @param isCashMode the status was replayed from the device's cache, not a new report
     * @param isOffline  the report was kept while the app was offline: the device's current
     *                   fault flag is left as it is
     * @return the faults, or null when fids lists none (empty, or "-1")
     */
    public static List<FaultInfo> parseFaults(BaseDevice device, boolean isCashMode, JSONArray fids, boolean isOffline) {
        if (device == null) {
            return null;
        }
        List<FaultInfo> faults = new ArrayList<FaultInfo>();
        if (fids != null) {
            for (int i = 0; i < fids.length(); i++) {
                String fid = fids.optString(i);
                if (TextUtils.isEmpty(fid) || "-1".equals(fid)) {
                    continue;
                }
                FaultInfo fault = new FaultInfo();
                fault.setMode(isCashMode ? MODE_STATUS : MODE_MESSAGE);
                fault.setDescription(describe(device, fid));
                fault.setContent(PropertiesLoader.getLocalizedString(device, "@fault_" + fid + "_content"));
                faults.add(fault);
            }
        }
        if (!isOffline) {
            try {
                device.getStatus().put("fids", fids == null ? new JSONArray() : fids);
            } catch (JSONException e) {
                Logger.error(TAG, "parseFaults: " + e.getMessage());
            }
            device.putAttribute(String.valueOf(1007), faults.isEmpty() ? "0" : "1");
        }
        return faults.isEmpty() ? null : faults;
    }

    private static String describe(BaseDevice device, String fid) {
        String text = PropertiesLoader.getLocalizedString(device, "@fault_" + fid);
        if (text == null && AppGlobals.appContext != null) {
            text = AppGlobals.appContext.getString(R.string.fault_code_unknown, fid);
        }
        return text;
    }
}
