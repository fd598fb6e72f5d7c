/*
 * Alarm action. The container-based perform does nothing and reports success, while
 * perform(DvidInfo) builds a Msg from the device id on the page info, the localized text and the
 * level, then posts it to HandlerRegistry under code 9002.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.domain.Msg;
import com.garrevan.view.container.PropertiesLoader;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.domain.DvidInfo;

/**
 * 告警类型action
 */
public class AlarmAction extends BaseAction {
    
    private String deviceId;
    private String level;
    private String advise;
    /**
     * Resource key resolved through PropertiesLoader.getLocalizedString; there is no setter here,
     * but BaseAction.setAttribute can fill it by reflection.
     */
    private String text;
    private boolean isRead;
 
    @Override
    public boolean perform(XmlViewContainer container, Context context, Object... params) {
        return true;
    }
    
	public boolean perform(DvidInfo dvidInfo) {
        // Level is kept as text for getLevel, while the Msg receives the raw level value from
        // DvidInfo.
        this.level = String.valueOf(dvidInfo.getLevel());
        
        Msg msg = new Msg();
        msg.setDeviceId(dvidInfo.getXmlContainer().getPageInfo().getDeviceId());
        String content = PropertiesLoader.getLocalizedString(dvidInfo.getXmlContainer().getPageInfo(), text);
        msg.setContent(content);
        msg.setLevel(dvidInfo.getLevel());
        HandlerRegistry.sendMsg(9002, msg);
        
        return true;
    }
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

   public String getLevel() {
    return level;
  }

    public String getDeviceId() {
        return deviceId;
    }

    public String getText() {
    return text;
  }

  public boolean isRead() {
    return isRead;
  }

  public void setRead(boolean isRead) {
    this.isRead = isRead;
  }

  public String getAdvise() {
        return advise;
    }
   

}
