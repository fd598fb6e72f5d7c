/*
 * A guide made of ordered steps read from JSON. parseSteps stores the raw JSON and builds
 * GuideStep objects numbered from 1. The other lookups parse the stored json string again to get
 * display text, whether a step needs a device, and how device step numbers map to raw step
 * positions. That mapping is built lazily, only once, by whichever of toRawStepIndex or
 * getLastStepIndex runs first. currentStep is set by callers and is used only by getStepDisplay.
 */
package com.ixritec.machtalk.bean;

import android.text.TextUtils;

import com.ixritec.machtalk.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Guide {
    private String menuId;
    private String json;
    private int currentStep = 0;
    private String name;
    private List<GuideStep> steps = null;
    /**
     * Maps 1-based device step numbers, as strings, to 0-based positions in the raw steps array.
     * Once built, it is not rebuilt, even if json changes.
     */
    private Map<String, String> stepIndexes;
    private String path;

    public String getMenuId() {
        return menuId;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }


    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void parseSteps(JSONObject obj) throws JSONException {
        // json is stored before parsing. getJSONArray throws JSONException when there is no
        // "steps" key, which aborts the call with json already updated.
        setJson(obj.toString());
        JSONArray sts = obj.getJSONArray("steps");
        if (sts != null) {
            // New steps are appended to any existing list. A second call adds its steps after the
            // first set, numbered from 1 again.
            if (steps == null) {
                steps = new ArrayList<GuideStep>();
            }
            for (int i = 0; i < sts.length(); i++) {
                JSONObject st = (JSONObject) sts.get(i);
                GuideStep step = new GuideStep();
                step.setNumber(i+1);
                // A missing needDevice counts as true. pause is true only for the value 1, and a
                // missing time is 0.
                step.setNeedDevice(st.optInt("needDevice", 1) == 1);
                step.setPause(st.optInt("pause") == 1);
                step.setNotice(st.optString("notice"));
                step.setIntro(st.optString("intro"));
                step.setPic(st.optString("pic"));
                step.setTime(st.optInt("time"));
                JSONObject opts = st.optJSONObject("opts");
                if (opts != null) {
                    Iterator iter = opts.keys();
                    while (iter.hasNext()) {
                        String key = (String)iter.next();
                        // Each option value is read as a string. A value that is not a string
                        // makes getString throw, and that step is never added.
                        step.putOpt(key, opts.getString(key));
                    }

                }
                steps.add(step);
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    /**
     * Returns notice, picture and intro for a numeric step string, or null. The index is step-1
     * when step equals currentStep with actionCode "4", or when jumpFlag is set; otherwise it is
     * step-2. For example, step "3" with currentStep 3 and action "4" reads index 2, while step
     * "3" with currentStep 2 reads index 1.
     */
    public String[] getStepDisplay(String step, String actionCode, boolean jumpFlag) {
        if (AppUtils.isNumeric(step)) {
            int arrayIndex;
            if ((currentStep == Integer.parseInt(step) && "4".equals(actionCode)) || jumpFlag)
                arrayIndex = Integer.parseInt(step) - 1;
            else
                arrayIndex = Integer.parseInt(step) - 2;
            if (json != null) {
                try {
                    JSONObject obj = new JSONObject(json);
                    JSONArray sts = obj.getJSONArray("steps");
                    // An index outside the array returns null. For example, step "1" in the step-2
                    // case gives -1.
                    if (arrayIndex < sts.length() && arrayIndex >= 0) {
                        JSONObject st = sts.getJSONObject(arrayIndex);
                        String[] displays = new String[3];
                        displays[0] = st.optString("notice");
                        String pic = st.optString("pic");
                        if (TextUtils.isEmpty(pic)) {
                            // Without a pic, the picture is a local file path built from the
                            // guide's id and the step string. An intro that is empty falls back to
                            // the notice.
                            displays[1] = "file:///mnt/sdcard/garrevan/menu/" + obj.optString("id") + "/" + step;
                        } else {
                            displays[1] = pic;
                        }
                        if (TextUtils.isEmpty(st.optString("intro"))) {
                            displays[2] = displays[0];
                        } else {
                            displays[2] = st.optString("intro");
                        }
                        return displays;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return null;
    }

    public GuideStep getStep(int stepNum) {
        // stepNum is 1-based. A number above the list size, or a guide with no parsed steps,
        // returns null.
        if (steps != null && stepNum <= steps.size()) {
            return steps.get(stepNum - 1);
        }
        return null;
    }

    /**
     * step is 1-based, and the stored JSON is parsed on each call. Returns false when json is
     * null, when step is past the end, or when parsing fails.
     */
    public boolean isStepNeedDevice(int step) {
        if (json != null) {
            try {
                JSONObject obj = new JSONObject(json);
                JSONArray sts = obj.getJSONArray("steps");
                if (step <= sts.length()) {
                    JSONObject jo = sts.getJSONObject(step-1);
                    // Here a step with no needDevice key counts as needing a device, as in
                    // parseSteps.
                    if (!jo.has("needDevice") || jo.getInt("needDevice") == 1)
                        return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Turns a device step number into a 1-based raw step number. For steps with needDevice values
     * [1, 0, absent], the map is {1:0, 2:2}, so step 2 gives 3. An absent needDevice counts here
     * because the default -1 is not 0. An unknown number gives 0.
     */
    public int toRawStepIndex(int step) {
        if (stepIndexes == null) {
            if (json == null)
                return 0;
            stepIndexes = new HashMap<String, String>();
            try {
                JSONObject obj = new JSONObject(json);
                JSONArray sts = obj.optJSONArray("steps");
                int i = 1;
                for (int j = 0; j < sts.length(); j++) {
                    JSONObject st = sts.getJSONObject(j);
                    if (st.optInt("needDevice", -1) != 0) {
                        stepIndexes.put(String.valueOf(i), String.valueOf(j));
                        i++;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String s = stepIndexes.get(String.valueOf(step));
        return s == null ? 0 : Integer.valueOf(s) + 1;
    }

    /**
     * Looks up the highest device step number, which equals the map size. In the example above
     * that number is 2, so the method returns 3. A guide with no device steps, or with a null json
     * before the map is built, returns 0.
     */
    public int getLastStepIndex() {
        if (stepIndexes == null) {
            if (json == null)
                return 0;
            stepIndexes = new HashMap<String, String>();
            try {
                JSONObject obj = new JSONObject(json);
                JSONArray sts = obj.optJSONArray("steps");
                int i = 1;
                for (int j = 0; j < sts.length(); j++) {
                    JSONObject st = sts.getJSONObject(j);
                    if (st.optInt("needDevice", -1) != 0) {
                        stepIndexes.put(String.valueOf(i), String.valueOf(j));
                        i++;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String s = stepIndexes.get(String.valueOf(stepIndexes.size()));
        return s == null ? 0 : Integer.valueOf(s) + 1;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
