package com.ixritec.machtalk.bean.export;

import java.util.Map;

/**
 * An attribute of a device model: id, name, type (1 range, 2 switch, 5 enum), range and enum values.
 */
public class DeviceAid {

    private int aid;

    private String name;

    private int type;

    private int max;

    private int min;

    private Map<String, String> vs;

    /**
     * 1 = usable as a condition, 2 = as an action, 3 = both
     */
    private int cond;

    private int readOnly;

    public int getAid() {
        return aid;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public Map<String, String> getVs() {
        return vs;
    }

    public int getCond() {
        return cond;
    }

    public int getReadOnly() {
        return readOnly;
    }
}
