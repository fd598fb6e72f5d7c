/*
 * Builds a setup guide from JSON whose "steps" array lists step objects. parseSteps keeps the JSON
 * text in rawJson and fills a list of GuideStep. getStepDisplay and isStepNeedDevice parse rawJson
 * again on each call instead of using that list. The two device-step methods parse it once to
 * build stepIndexMap, which numbers the steps needing the device separately from guide positions.
 * currentStep is set by the caller and read only by getStepDisplay.
 */
package com.garrevan.base.domain;

import android.text.TextUtils;

import com.garrevan.base.define.Constant;
import com.garrevan.base.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Guide {
    private String name;
    private String rawJson;
    private String title;
    private String cover;
    private int currentStep = 0;
    private List<GuideStep> steps = null;
    // guide step to device step
    private Map<String, String> stepIndexMap;

    public Guide() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRawJson() {
        return rawJson;
    }

    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
    }

    public void parseSteps(JSONObject jsonObject) throws JSONException {
        rawJson = jsonObject.toString();
        JSONArray stepList = jsonObject.getJSONArray("steps");
        if (stepList != null) {
            // The list is created once and only appended to. A second call adds after the earlier
            // steps, while rawJson holds only the latest JSON.
            if (steps == null) steps = new ArrayList<>();
            for (int i = 0; i < stepList.length(); i++) {
                // Each element must be a JSON object. Step numbers are 1-based.
                JSONObject stepObj = (JSONObject) stepList.get(i);
                GuideStep step = new GuideStep();
                step.setStepNumber(i + 1);
                // A missing "needDevice" is read as true here, as isStepNeedDevice and the
                // device-step map also treat a missing value.
                step.setNeedDevice(stepObj.optInt("needDevice", 1) == 1);
                // A missing pause or time reads as false or 0, and missing texts read as empty
                // strings.
                step.setPause(stepObj.optInt("pause") == 1);
                step.setNotice(stepObj.optString("notice"));
                step.setIntro(stepObj.optString("intro"));
                step.setPic(stepObj.optString("pic"));
                step.setTime(stepObj.optInt("time"));
                JSONObject opts = stepObj.optJSONObject("opts");
                if (opts != null) {
                    Iterator<String> it = opts.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        String value = opts.getString(key);
                        step.putOption(key, value);
                    }
                }
                steps.add(step);
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    public String[] getStepDisplay(String noticeIndex, String mode, boolean isPause) {
        String[] result = null;
        int index = 0;
        if (CommonUtils.isDigitsOnly(noticeIndex)) {
            // Example: noticeIndex "3" with currentStep 3 and mode "4", or with isPause, selects
            // index 2, the third step; otherwise index 1 is selected. An index outside the array
            // gives null.
            if ((currentStep == Integer.parseInt(noticeIndex) && "4".equals(mode)) || isPause) {
                index = Integer.parseInt(noticeIndex) - 1;
            } else {
                index = Integer.parseInt(noticeIndex) - 2;
            }
            if (rawJson != null) {
                try {
                    JSONObject guideObj = new JSONObject(rawJson);
                    JSONArray stepList = guideObj.getJSONArray("steps");
                    if (index < stepList.length() && index >= 0) {
                        JSONObject step = stepList.getJSONObject(index);
                        result = new String[3];
                        result[0] = step.optString("notice");
                        String pngPath = step.optString("pic");
                        if (TextUtils.isEmpty(pngPath)) {
                            // Without a picture, the path falls back to a local file built from
                            // Constant.menuUrl, the guide's "id" and noticeIndex.
                            result[1] = "file:///mnt/sdcard/garrevan" + Constant.menuUrl + "/" + guideObj.optString("id") + "/" + noticeIndex;
                        } else {
                            result[1] = pngPath;
                        }
                        // An empty intro reuses the notice text.
                        result[2] = TextUtils.isEmpty(step.optString("intro")) ? result[0] : step.optString("intro");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public GuideStep getStep(int stepNumber) {
        // stepNumber is 1-based and must be at least 1. The result is null when nothing has been
        // parsed or the number is beyond the list.
        if (steps != null && stepNumber <= steps.size()) {
            return steps.get(stepNumber - 1);
        } else {
            return null;
        }
    }

    public boolean isStepNeedDevice(int step) {
        boolean result = false;
        if (rawJson != null) {
            try {
                JSONObject object = new JSONObject(rawJson);
                JSONArray stepList = object.getJSONArray("steps");
                if (step <= stepList.length()) {
                    JSONObject stepInfo = stepList.getJSONObject(step - 1);
                    // A missing needDevice counts as true, and any value other than 1 counts as
                    // false. A step beyond the array gives false.
                    if (!stepInfo.has("needDevice") || stepInfo.getInt("needDevice") == 1) result = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * get guide index by device step number
     */
    public int getStepIndexForDeviceStep(int deviceStepNumber) {
        if (stepIndexMap == null) {
            if (rawJson != null) {
                stepIndexMap = new HashMap<>();
                try {
                    JSONObject guide = new JSONObject(rawJson);
                    JSONArray stepList = guide.optJSONArray("steps");
                    // Example: needDevice values [1, 0, missing, 0, 1] give the map 1 to 0, 2 to
                    // 2, 3 to 4.
                    int j = 1;
                    for (int i = 0; i < stepList.length(); i++) {
                        JSONObject step = stepList.getJSONObject(i);
                        if (step.optInt("needDevice", -1) != 0) { // if missing "needDevice" item, default is true
                            stepIndexMap.put(String.valueOf(j ++), String.valueOf(i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Without rawJson the map stays null, so a call made after parseSteps can still
                // build it.
                return 0;
            }
        }
        String ret = stepIndexMap.get(String.valueOf(deviceStepNumber));
        if (ret != null) {
            // Turns the stored 0-based index into a 1-based guide step. In the example above,
            // device step 2 returns 3. An unknown device step returns 0.
            return Integer.valueOf(ret) + 1;
        } else {
            return 0;
        }
    }

    /**
     * Builds the same map as getStepIndexForDeviceStep if neither method has built it yet. It
     * returns the 1-based guide position of the last step that needs the device, not a count. For
     * [1, 0, missing, 0, 1] the map has size 3, entry 3 holds index 4, and the result is 5. With
     * no such step it returns 0.
     */
    public int getDeviceStepCount() {
        if (stepIndexMap == null) {
            if (rawJson != null) {
                stepIndexMap = new HashMap<>();
                try {
                    JSONObject guide = new JSONObject(rawJson);
                    JSONArray stepList = guide.optJSONArray("steps");
                    int j = 1;
                    for (int i = 0; i < stepList.length(); i++) {
                        JSONObject step = stepList.getJSONObject(i);
                        if (step.optInt("needDevice", -1) != 0) { // if missing "needDevice" item, default is true
                            stepIndexMap.put(String.valueOf(j ++), String.valueOf(i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                return 0;
            }
        }
        String ret = stepIndexMap.get(String.valueOf(stepIndexMap.size()));
        if (ret != null) {
            return Integer.valueOf(ret) + 1;
        } else {
            return 0;
        }
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }
}
