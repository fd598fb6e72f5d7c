/*
 * Read-only holder of a recommended device model: its gid, model name, model file id and buy
 * address, all kept as strings and exposed through getters.
 */
package com.ixritec.scene.bean;

/**
 * A device model recommended for scenes.
 */
public class SceneRecommendDevice {

    private String gid;

    private String modelName;

    private String modelFileId;

    private String buyAddress;

    public String getGid() {
        return gid;
    }

    public String getModelName() {
        return modelName;
    }

    public String getModelFileId() {
        return modelFileId;
    }

    public String getBuyAddress() {
        return buyAddress;
    }
}
