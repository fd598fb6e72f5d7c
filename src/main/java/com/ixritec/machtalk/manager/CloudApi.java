/*
 * Thin facade that maps each public call one-to-one onto the MenuManager singleton and adds no
 * checks, state or conversion of its own. Results and callbacks come straight from MenuManager.
 */
package com.ixritec.machtalk.manager;

import com.ixritec.machtalk.bean.Guide;
import com.ixritec.machtalk.http.core.ICallback;

import org.json.JSONObject;

public class CloudApi {

    /**
     * Passes true as the second argument to getMenu, the only value this facade supplies itself.
     */
    public Guide fetchDevice(String did) {
        return MenuManager.getInstance().getMenu(did, true);
    }

    public void sendRequest(String guideId, String menu, String value, ICallback callback) {
        MenuManager.getInstance().updateMenu(guideId, menu, value, callback);
    }

    public void fetchWithCallback(String did, ICallback callback) {
        MenuManager.getInstance().downloadMenu(did, callback);
    }

    public void sendCommand(String did, String cmd) {
        MenuManager.getInstance().sendMenu(did, cmd);
    }

    public void sendCommandRaw(String did, String dvid, String value, String uri) {
        MenuManager.getInstance().dispatchActs(did, dvid, value, uri);
    }

    public String buildPayload(Guide guide, JSONObject statusCache) {
        return MenuManager.getInstance().computeStep(guide, statusCache);
    }

    public boolean checkStatus(int status) {
        return MenuManager.getInstance().isCustomMenu(status);
    }


}
