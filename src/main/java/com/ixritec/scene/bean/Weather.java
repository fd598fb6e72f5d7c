package com.ixritec.scene.bean;

/**
 * A weather kind a condition can test.
 */
public class Weather {

    private String info;

    public String getInfo() {
        return info;
    }
}
