/*
 * Plain mutable holder of five strings for one matched code set: codeId, description, firm, mode
 * and windSpeed. Each field has a plain getter and setter with no checks or defaults, so any field
 * that is never filled stays null. mode and windSpeed are kept as text, not numbers.
 */
package com.ixritec.machtalk.bean.export;

/**
 * An IR code set matched to a device.
 */
public class MatchedResultDeviceInfo {

    private String codeId;

    private String description;

    private String firm;

    private String mode;

    private String windSpeed;

    public String getCodeId() {
        return codeId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFirm() {
        return firm;
    }

    public void setFirm(String firm) {
        this.firm = firm;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(String windSpeed) {
        this.windSpeed = windSpeed;
    }
}
