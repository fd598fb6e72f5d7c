/*
 * Data holder for one device group. id, name and dids can be set by callers, while icon and pid
 * have getters only and stay at their defaults (null and 0) unless something fills them by
 * reflection.
 */
package com.ixritec.machtalk.bean.export;

import java.util.List;

/**
 * A device group of the user.
 */
public class Group {

    private int id;

    private String name;

    private String icon;

    private int pid;

    private List<String> dids;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public int getPid() {
        return pid;
    }

    public List<String> getDids() {
        return dids;
    }

    public void setDids(List<String> dids) {
        this.dids = dids;
    }
}
