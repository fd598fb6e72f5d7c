package com.ixritec.machtalk.bean.export;

import java.util.List;

/**
 * The attributes of a device model.
 */
public class DeviceAttributeInfo {

    private List<DeviceAid> attrs;

    public List<DeviceAid> getAttrs() {
        return attrs;
    }
}
