/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which Maven Central does not serve:
 * the address of a location; the app reads the district.
 */
package com.baidu.location;

public class Address {
    public final String district;

    public Address(String district) {
        this.district = district;
    }
}
