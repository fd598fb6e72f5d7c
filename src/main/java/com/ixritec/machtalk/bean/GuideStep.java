/*
 * Holds one parsed guide step: notice, intro and picture text, flags for needing a device and for
 * pausing, a time value and optional string options. Guide.parseSteps fills it in and sets number
 * to the step's 1-based position. Until number is set it stays 1.
 */
package com.ixritec.machtalk.bean;

import java.util.HashMap;
import java.util.Map;

public class GuideStep {

    private boolean needDevice;
    private boolean pause;
    private String pic;
    private String notice;
    private String intro;
    private int time;
    /**
     * Stays null until putOpt or setOpts is called. putOpt creates a HashMap on first use, and a
     * repeated key replaces the earlier value.
     */
    private Map<String, String> opts;
    private int number = 1;

    public boolean isNeedDevice() {
        return needDevice;
    }

    public void setNeedDevice(boolean needDevice) {
        this.needDevice = needDevice;
    }

    public boolean isPause() {
        return pause;
    }

    public void setPause(boolean pause) {
        this.pause = pause;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public Map<String, String> getOpts() {
        return opts;
    }

    public void setOpts(Map<String, String> opts) {
        this.opts = opts;
    }

    public void putOpt(String key, String value) {
        if (opts == null)
            opts = new HashMap<String, String>();
        opts.put(key, value);
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
