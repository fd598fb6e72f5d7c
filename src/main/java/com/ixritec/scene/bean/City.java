/*
 * Read-only holder of a city's id, name and province id, for weather conditions.
 */
package com.ixritec.scene.bean;

/**
 * A city, for weather conditions.
 */
public class City {

    private int cityId;

    private String cityName;

    private int provinceId;

    public int getCityId() {
        return cityId;
    }

    public String getCityName() {
        return cityName;
    }

    public int getProvinceId() {
        return provinceId;
    }
}
