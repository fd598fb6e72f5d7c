package com.ixritec.scene.bean;

import com.ixritec.machtalk.bean.export.Device;
import java.util.List;

/**
 * The user's devices that scenes can use.
 */
public class SceneUserDevice {

    private List<Device> devs;

    public List<Device> getDevs() {
        return devs;
    }
}
