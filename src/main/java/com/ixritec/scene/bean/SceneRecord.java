/*
 * Read-only record of one scene run, holding the scene name, creation time and status plus a list
 * of per-step details. The nested SceneRecordDetail is static, so a detail exists without a parent
 * record. Each detail carries its own time, status and scene name alongside the device value it
 * touched.
 */
package com.ixritec.scene.bean;

import java.util.List;

/**
 * A run of a scene with the steps it executed.
 */
public class SceneRecord {

    private String sceneName;

    private String createTime;

    private int status;

    private List<SceneRecordDetail> details;

    /**
     * One executed step of a scene run.
     */
    public static class SceneRecordDetail {

        private String createTime;

        private int type;

        private String deviceName;

        private int deviceTypeId;

        private String deviceValueName;

        private String value;

        private String enumValue;

        private String sceneName;

        private int status;

        public String getCreateTime() {
            return createTime;
        }

        public int getType() {
            return type;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public int getDeviceTypeId() {
            return deviceTypeId;
        }

        public String getDeviceValueName() {
            return deviceValueName;
        }

        public String getValue() {
            return value;
        }

        public String getEnumValue() {
            return enumValue;
        }

        public String getSceneName() {
            return sceneName;
        }

        public int getStatus() {
            return status;
        }
    }

    public String getSceneName() {
        return sceneName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getStatus() {
        return status;
    }

    public List<SceneRecordDetail> getDetails() {
        return details;
    }
}
