/*
 * Read-only holder of a province's id, name and list of City entries; getCityList returns the
 * stored list itself, or null if none was set.
 */
package com.ixritec.scene.bean;

import java.util.List;

/**
 * A province with its cities.
 */
public class Province {

    private int provinceId;

    private String provinceName;

    private List<City> cityList;

    public int getProvinceId() {
        return provinceId;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public List<City> getCityList() {
        return cityList;
    }
}
