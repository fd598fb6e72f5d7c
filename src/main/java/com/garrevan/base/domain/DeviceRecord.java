/*
 * Pairs two plain holders, DeviceIdentity and ModuleInfo, and derives display values from them.
 * Each derived getter prefers an endpoint field and falls back to a module field, but the fallback
 * tests differ: empty for display name and alias, null for token, -1 for code. BaseDevice reads
 * getAlias from the cached record to set its alias flag.
 */
package com.garrevan.base.domain;

import android.text.TextUtils;

public class DeviceRecord {
    private DeviceIdentity endpoint;
    private ModuleInfo device;

    public DeviceRecord() {
    }

    public static class DeviceIdentity {
        private String serial;
        private String model;
        private int version;
        private String label;
        private String token;

        public String getSerial() {
            return serial;
        }

        public void setSerial(String serial) {
            this.serial = serial;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    public static class ModuleInfo {
        private String mac;
        private String ip;
        private int port;
        private String type;

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    public DeviceIdentity getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(DeviceIdentity endpoint) {
        this.endpoint = endpoint;
    }

    public ModuleInfo getDevice() {
        return device;
    }

    public void setDevice(ModuleInfo device) {
        this.device = device;
    }

    public String getDisplayName() {
        String deviceName;
        // Example: serial "S1" and mac "AA" give "S1_AA". If only one of them is non-empty, that
        // one is returned; if neither is, "" is returned. When only one holder is set, its raw
        // value is returned, which may be null.
        if (endpoint != null && device != null) {
            if (!TextUtils.isEmpty(endpoint.getSerial()) && !TextUtils.isEmpty(device.getMac())) {
                deviceName = endpoint.getSerial() + "_" + device.getMac();
            } else if (!TextUtils.isEmpty(endpoint.getSerial())) {
                deviceName = endpoint.getSerial();
            } else if (!TextUtils.isEmpty(device.getMac())) {
                deviceName = device.getMac();
            } else {
                deviceName = "";
            }
        } else if (endpoint != null) {
            deviceName = endpoint.getSerial();
        } else if (device != null) {
            deviceName = device.getMac();
        } else {
            deviceName = "";
        }
        return deviceName;
    }

    public String getAlias() {
        String alias = null;
        if (endpoint != null) {
            // A null or empty model falls back to the module's ip.
            alias =  endpoint.getModel();
        }
        if (TextUtils.isEmpty(alias)) {
            if (device != null) alias = device.getIp();
        }
        return alias;
    }

    public String getToken() {
        String token = null;
        if (endpoint != null) {
            token =  endpoint.getLabel();
        }
        // Only a null label falls back to the module type; an empty label is returned as is.
        if (token == null) {
            if (device != null) token = device.getType();
        }
        return token;
    }

    public int getCode() {
        int code = -1;
        if (endpoint != null) {
            code =  endpoint.getVersion();
        }
        // Version defaults to 0, so an endpoint whose version was never set returns 0. The port is
        // used only when the endpoint is null or its version is exactly -1.
        if (code == -1) {
            if (device != null) code = device.getPort();
        }

        return code;
    }

    public Long getTimestamp() {
        Long timestamp = System.currentTimeMillis();
        try {
            // Parses the endpoint token as a number, for example "12345" gives 12345. A null
            // endpoint, an empty token or a non-numeric token all give the current time, because
            // every exception is swallowed.
            if (!TextUtils.isEmpty(endpoint.getToken())) {
                timestamp = Long.parseLong(endpoint.getToken());
            }
        } catch (Exception e) {
        }
        return timestamp;
    }
}
