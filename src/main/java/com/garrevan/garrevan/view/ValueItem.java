package com.garrevan.garrevan.view;

/**
 * One entry of a choice list: the label shown, the value it stands for, and a description that
 * sorts and groups it (a brand list keeps the brand name's first letter there).
 */
public class ValueItem {

    private String label;
    private Object value;
    private String description;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
