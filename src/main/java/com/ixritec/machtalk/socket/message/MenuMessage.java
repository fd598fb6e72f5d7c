/*
 * Builds and reads cook-program commands for one device. getJson picks a command from actsType or
 * cmd. For start, stop and pause it uses the legacy acts form when the device isOld and
 * isLanOnline, and actsStart, actsStop or actsPause otherwise. actsStep sends realStep, and send
 * or actsOpt sends the stored menu with only device steps. setMenuId, setActsType and setStep must
 * come before getJson, which reads them. handle rewrites legacy acts replies into the actsPost
 * shape.
 */
package com.ixritec.machtalk.socket.message;

import com.ixritec.machtalk.bean.Guide;
import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.manager.DeviceCache;
import com.ixritec.machtalk.manager.MenuManager;
import com.ixritec.machtalk.manager.message.BaseMessage;
import com.ixritec.machtalk.util.AppUtils;
import com.ixritec.machtalk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuMessage extends BaseMessage {

    private static final String TAG = MenuMessage.class.getSimpleName();

    private String menuId;
    private String actsType;

    private String step;

    public MenuMessage(String to) {
        this.to = to;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    @Override
    public String getJson() {
        // The empty string is returned for an uncached device, a missing menu, no matching
        // command, or a JSON failure.
        String json = "";
        Device device = DeviceCache.getInstance().findDevice(to);
        if (device == null)
            return json;
        // Branches are tested in order, so when actsType and cmd disagree the first match wins:
        // actsType stop with cmd actsStart takes this start branch.
        if ("start".equals(actsType) || "actsStart".equals(cmd)) {
            if (device.isOld() && device.isLanOnline()) {
                // Legacy example: {"to":"d1","cmd":"acts","actsType":"start","mid":"7"}.
                json = AppUtils.buildJson(new String[]{"to", "cmd", "actsType", "mid"}, new Object[]{to, "acts", "start", mid});
            } else {
                json = AppUtils.buildJson(new String[]{"to", "cmd", "mid"}, new Object[]{to, "actsStart", mid});
            }
        } else if ("stop".equals(actsType) || "actsStop".equals(cmd)) {
            if (device.isOld() && device.isLanOnline()) {
                json = AppUtils.buildJson(new String[]{"to", "cmd", "actsType", "mid"}, new Object[]{to, "acts", "stop", mid});
            } else {
                json = AppUtils.buildJson(new String[]{"to", "cmd", "mid"}, new Object[]{to, "actsStop", mid});
            }
        } else if ("pause".equals(actsType) || "actsPause".equals(cmd)) {
            if (device.isOld() && device.isLanOnline()) {
                json = AppUtils.buildJson(new String[]{"to", "cmd", "actsType", "mid"}, new Object[]{to, "acts", "pause", mid});
            } else {
                json = AppUtils.buildJson(new String[]{"to", "cmd", "mid"}, new Object[]{to, "actsPause", mid});
            }
        } else if ("actsStep".equals(cmd)) {
            // A missing step is logged, stored in the field as an empty string, and sent that way.
            if (step == null) {
                step = "";
                Logger.error(TAG, "菜谱下一步指令出错，无步骤。");
            }
            json = AppUtils.buildJson(new String[]{"to", "cmd", "realStep", "mid"}, new Object[]{to, "actsStep", step, mid});
        } else if ("send".equals(actsType) || "actsOpt".equals(cmd)) {
            Guide menuHolder = MenuManager.getInstance().getMenu(menuId, true);
            if (menuHolder == null)
                return json;
            String menuJson = menuHolder.getJson();
            if (menuJson != null) {
                try {
                    JSONObject menuObject = new JSONObject(menuJson);
                    menuObject.put("to", to);
                    menuObject.put("mid", mid);
                    if (menuObject.has("name"))
                        menuObject.remove("name");
                    // If steps is missing, optJSONArray gives null and the length call throws
                    // NullPointerException, which the JSONException catch does not stop.
                    JSONArray steps = menuObject.optJSONArray("steps");
                    JSONArray filteredSteps = new JSONArray();
                    for (int i = 0; i < steps.length(); i++) {
                        JSONObject step = steps.getJSONObject(i);
                        // Steps with needDevice 0 are dropped; steps without it (default -1) are
                        // kept, with notice, pic, intro and needDevice stripped.
                        if (step.optInt("needDevice", -1) != 0) {
                            if (step.has("notice"))
                                step.remove("notice");
                            if (step.has("pic"))
                                step.remove("pic");
                            if (step.has("intro"))
                                step.remove("intro");
                            if (step.has("needDevice"))
                                step.remove("needDevice");
                            filteredSteps.put(step);
                        }
                    }
                    menuObject.put("steps", filteredSteps);
                    json = menuObject.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Logger.error(TAG, "menu[" + menuId + "] not found, send failed");
            }
        }
        return json;
    }

    @Override
    public boolean handle(JSONObject json) throws JSONException {
        // Example: {"acts":{"actsid":"a1","status":"run","step":"2","leftTime":"30"}} becomes cmd
        // actsPost, did a1, status run, step and realStep 2, left 30.
        if (json.has("acts")) {
            JSONObject actsObject = json.getJSONObject("acts");
            json.remove("actsType");
            json.remove("acts");
            json.put("cmd", "actsPost");
            json.put("did", actsObject.optString("actsid"));
            json.put("status", actsObject.optString("status"));
            json.put("step", actsObject.optString("step"));
            json.put("realStep", actsObject.optString("step"));
            json.put("left", actsObject.optString("leftTime"));
        }
        // The message's cmd is overwritten with the reply's, including the rewritten actsPost.
        cmd = json.optString("cmd");
        if ("actsPost".equals(cmd)) {
            from = json.optString("from");
            Device device = DeviceCache.getInstance().findDevice(from);
            if (device == null)
                return true;
        }
        return true;
    }

    public void setActsType(String actsType) {
        this.actsType = actsType;
    }

    public void setStep(String step) {
        this.step = step;
    }
}
