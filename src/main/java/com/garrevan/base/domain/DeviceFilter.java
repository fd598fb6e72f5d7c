/*
 * Carries a device list filter: a numeric type, a search keyword and a set of selected item
 * strings. selectedItems stays null until setSelectedItems is called.
 */
package com.garrevan.base.domain;

import java.util.HashSet;

public class DeviceFilter {
    private int type;
    private String keyword;
    private HashSet<String> selectedItems;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public HashSet<String> getSelectedItems() {
        return selectedItems;
    }

    public void setSelectedItems(HashSet<String> selectedItems) {
        this.selectedItems = selectedItems;
    }
}
