/*
 * Keeps an in-memory map from serial number to DeviceRecord, built from upgrade info given either
 * as JSON or as a DeviceVersion bean. Each serial keeps one record, which is replaced whole on
 * every put. The map is static and unsynchronised.
 */
package com.garrevan.base.cache;

import com.garrevan.base.domain.DeviceRecord;
import com.garrevan.base.domain.DeviceRecord.DeviceIdentity;
import com.garrevan.base.domain.DeviceRecord.ModuleInfo;
import com.garrevan.base.util.Logger;
import com.ixritec.machtalk.bean.export.DeviceVersion;
import com.ixritec.machtalk.bean.export.DeviceVersion.DevVer;
import com.ixritec.machtalk.bean.export.DeviceVersion.ModVer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VersionCache {

	private static final String TAG = VersionCache.class.getSimpleName();
	private static VersionCache instance=null;
	private static Map<String,DeviceRecord> versions=new HashMap<String, DeviceRecord>();;
	private VersionCache()
	{
		
	}
	public static VersionCache getInstance()
	{
		if(instance==null)
		{
			instance=new VersionCache();
		}
		return instance;
	}
	public void putVersionJson(String sn,JSONObject versionjson)
	{
		if(versionjson==null)
		{
			Logger.d(TAG, "升级信息为空");
			return;
		}
		JSONObject device=versionjson.optJSONObject("device");
		JSONObject module=versionjson.optJSONObject("module");
		DeviceRecord version=new DeviceRecord();
		
		
		
		if(device!=null)
		{
			DeviceIdentity dver=new DeviceIdentity();
			// JSON mapping: cancel to version, info to label, newVer to model, ver to serial, ts
			// to token. A missing cancel gives -1 and missing strings give "".
			dver.setVersion(device.optInt("cancel",-1));
			dver.setLabel(device.optString("info"));
			dver.setModel(device.optString("newVer"));
			dver.setSerial(device.optString("ver"));
			dver.setToken(device.optString("ts"));
			version.setEndpoint(dver);
		}
		if(module!=null)
		{
			ModuleInfo mver=new ModuleInfo();
			// Module mapping: cancel to port, info to type, newVer to ip, ver to mac.
			mver.setPort(module.optInt("cancel",-1));
			mver.setType(module.optString("info"));
			mver.setIp(module.optString("newVer"));
			mver.setMac(module.optString("ver"));
			version.setDevice(mver);
		}
		// The new record replaces the old one entirely, even when it lacks a device or module part
		// that the old record had.
		if(versions.containsKey(sn))
		{
			versions.remove(sn);
		}
		versions.put(sn, version);
	}
		/**
		 * Same mapping as putVersionJson, taken from the bean. A null bean is ignored without
		 * logging.
		 */
		public void putVersion(String sn,DeviceVersion versionjson)
		{
			if(versionjson!=null)
			{
				DevVer device=versionjson.getDevice();
				ModVer module=versionjson.getModule();
				DeviceRecord version=new DeviceRecord();
				
				
				
				if(device!=null)
				{
					DeviceIdentity dver=new DeviceIdentity();
					dver.setVersion(device.getCancel());
					dver.setLabel(device.getInfo());
					dver.setModel(device.getNewVer());
					dver.setSerial(device.getVer());
					dver.setToken(device.getTs());
					version.setEndpoint(dver);
				}
				if(module!=null)
				{
					ModuleInfo mver=new ModuleInfo();
					mver.setPort(module.getCancel());
					mver.setType(module.getInfo());
					mver.setIp(module.getNewVer());
					mver.setMac(module.getVer());
					version.setDevice(mver);
				}
				if(versions.containsKey(sn))
				{
					versions.remove(sn);
				}
				versions.put(sn, version);
			}
		}
		
		
		public DeviceRecord getVersion(String sn)
		{
			// Returns null when no record is stored for sn.
			if(versions.containsKey(sn))
			{
				DeviceRecord v=versions.get(sn);
				return v;
			}
			return null;
		}
		public void removeVersion(String sn)
		{
			if(versions.containsKey(sn))
			{
				versions.remove(sn);
			}
	}
}
