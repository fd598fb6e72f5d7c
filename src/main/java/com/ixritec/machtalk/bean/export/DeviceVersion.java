/*
 * Combines a device part and a module part, either of which may be null, into single version,
 * update, info, cancel and time values. Each accessor prefers the device part and falls back to
 * the module part; they differ in what counts as missing.
 */
package com.ixritec.machtalk.bean.export;

import android.text.TextUtils;

public class DeviceVersion {
    private DevVer device;
    private ModVer module;

    public DevVer getDevice() {
        return device;
    }

    public void setDevice(DevVer device) {
        this.device = device;
    }

    public ModVer getModule() {
        return module;
    }

    public void setModule(ModVer module) {
        this.module = module;
    }

    /**
     * Joins both versions with "_" when both are non-empty, e.g. "1.2" and "3.4" give "1.2_3.4".
     * With one empty the other is used alone, and with both empty or both parts null the result is
     * "". When only device is present, its version is returned as is, even if null.
     */
    public String getVersion() {
        String version;
        if (device == null || module == null) {
            if (device != null) {
                version = device.getVer();
            } else {
                version = module == null ? "" : module.getVer();
            }
        } else if (TextUtils.isEmpty(device.getVer()) || TextUtils.isEmpty(module.getVer())) {
            version = TextUtils.isEmpty(device.getVer()) ? TextUtils.isEmpty(module.getVer()) ? "" : module.getVer() : device.getVer();
        } else {
            version = device.getVer() + "_" + module.getVer();
        }
        return version;
    }

    /**
     * Falls back to the module's newVer when the device is null or its newVer is null or empty;
     * the result may still be null.
     */
    public String getNewVersion() {
        String newVer = device == null ? null : device.getNewVer();
        if (TextUtils.isEmpty(newVer) && module != null) {
            newVer = module.getNewVer();
        }
        return newVer;
    }

    /**
     * Unlike getNewVersion, this falls back only when the device info is null, so an empty device
     * info string is kept.
     */
    public String getInfo() {
        String info = device == null ? null : device.getInfo();
        if (info == null) {
            info = module == null ? null : module.getInfo();
        }
        return info;
    }

    /**
     * -1 marks no value. The module's cancel is used only when the device is absent or reports -1,
     * and -1 comes back if both are.
     */
    public int getCancel() {
        int cancel = device == null ? -1 : device.getCancel();
        if (cancel == -1) {
            cancel = module == null ? -1 : module.getCancel();
        }
        return cancel;
    }

    /**
     * Parses the device ts as a long. A null device, an empty ts or unparsable text such as "abc"
     * all leave the current time.
     */
    public Long getTime() {
        Long time = System.currentTimeMillis();
        try {
            if (!TextUtils.isEmpty(device.getTs()))
                time = Long.parseLong(device.getTs());
        } catch (Exception e) {
        }
        return time;
    }

    public static class ModVer {
        private String ver;
        private String newVer;
        private int cancel;
        private String info;

        public String getVer() {
            return ver;
        }

        public void setVer(String ver) {
            this.ver = ver;
        }

        public String getNewVer() {
            return newVer;
        }

        public void setNewVer(String newVer) {
            this.newVer = newVer;
        }

        public int getCancel() {
            return cancel;
        }

        public void setCancel(int cancel) {
            this.cancel = cancel;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }
    }

    public static class DevVer {
        private String ver;
        private String newVer;
        private String ts;
        private String info;
        private int cancel;

        public String getVer() {
            return ver;
        }

        public void setVer(String ver) {
            this.ver = ver;
        }

        public String getNewVer() {
            return newVer;
        }

        public void setNewVer(String newVer) {
            this.newVer = newVer;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public int getCancel() {
            return cancel;
        }

        public void setCancel(int cancel) {
            this.cancel = cancel;
        }

        public void setTs(String ts) {
            this.ts = ts;
        }

        public String getTs() {
            return ts;
        }
    }
}
