/*
 * Caches localized string tables. For ordinary devices the key is the model id, and loadProperties
 * fills the table from the model folder's resources directory. For pending devices the key is the
 * device id, and the table is read lazily from the app's assets. Both loaders try the current
 * locale's file first and fall back to zh_CN.properties. getLocalizedString looks the key up and
 * re-decodes the value as UTF-8.
 */
package com.garrevan.view.container;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesLoader {

    private static final String TAG = PropertiesLoader.class.getSimpleName();

	private static Map<String, Properties> cache = new HashMap<String, Properties>();

	/**
	 * The key's first character is dropped before lookup, so a key like $title reads property
	 * title. Keys must therefore be at least one character long.
	 */
	public static String getLocalizedString(BaseDevice device, String key) {
        Properties properties = null;
        if(device.isPending()) {
            // Pending devices use the device id both as the cache key and as the asset folder. A
            // table is cached only when it loaded, so a failed load is retried on the next call.
            properties = cache.get(device.getDeviceId());
            if (properties == null)
            {
                properties = loadPropertiesFromAssets(device.getDeviceId());
                if(properties!=null){
                    cache.put(device.getDeviceId(), properties);
                }
            }
        }else{
            if (device == null || cache == null || key == null)
                return null;

            properties = cache.get(device.getModelId());
        }
		
        if (properties == null) {
			return null;
		}
		String property = properties.getProperty(key.substring(1));
		if (property == null)
			return null;
		String res = null;
		try {
			// Properties.load reads the stream as ISO-8859-1, so re-decoding those bytes as UTF-8
			// recovers UTF-8 text in the file. For example, bytes C3 A9 read as Ã© become é. If
			// the charset were unsupported, res would stay null.
			res = new String(property.getBytes("ISO-8859-1"), "utf-8");
		} catch (UnsupportedEncodingException e) {

		}
		return res;
	}
	
	/**
	 * Returns false and keeps any existing table when no file could be read; otherwise the model's
	 * table is replaced.
	 */
	public static boolean loadProperties(String modelId, String folder)
	{
		boolean success = false;
		if (cache == null) {
			cache = new HashMap<String, Properties>();
		}
		Properties properties = loadPropertiesFromFile(folder);
        if(properties==null){
            return false;
        }
		cache.remove(modelId);
		cache.put(modelId, properties);
		success = true;
		return success;
	}

	/**
	 * Reads folder/resources/<locale>.properties; a zh_CN locale, for example, gives
	 * folder/resources/zh_CN.properties. If loading throws, the stream is closed and the locale
	 * file is opened and loaded once more. A second failure, including a null stream, returns
	 * null.
	 */
	private static Properties loadPropertiesFromFile(String folder) {
		Properties properties = new Properties();
		InputStream input = null;
		try {
			input = ImageFileHelper.openFileStream(folder + File.separator + "resources", AppGlobals.getLocale().toString() + ".properties");
			if(input == null) {
				Logger.d(TAG, "Device i18n["+AppGlobals.getLocale().toString()+"] load fail. Try load zh_CN");
				input = ImageFileHelper.openFileStream(folder + File.separator + "resources", "zh_CN.properties");
			}
			if (input == null) {
				return null;
			}
			properties.load(input);
		} catch (Exception e) {
			try {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
				input = ImageFileHelper.openFileStream(folder + File.separator + "resources", AppGlobals.getLocale().toString() + ".properties");
				properties.load(input);
			} catch (Exception e1) {
				e1.printStackTrace();
				return null;
			}
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return properties;
	}

    /**
     * Asset paths are built with '/' separators. AssetManager.open signals a missing file by
     * throwing, so the zh_CN fallback normally runs in the catch block below.
     */
    private static Properties loadPropertiesFromAssets(String folder) {
        InputStream input = null;
        Properties properties = new Properties();
        try {
            String filename = folder +  "/resources" + "/" + AppGlobals.getLocale().toString() + ".properties";
            input = AppGlobals.appContext.getAssets().open(filename);
            if(input == null) {
                Logger.d(TAG, "Device i18n["+AppGlobals.getLocale().toString()+"] load fail. Try load zh_CN");
                filename = folder +  "/resources" + "/zh_CN.properties";
                input = AppGlobals.appContext.getAssets().open(filename);
            }
            if (input != null) {
                properties.load(input);
            }else {
                return null;
            }
        } catch (Exception e) {
            // The fallback runs only when no stream was opened. If reading an opened file throws,
            // whatever was loaded so far is returned, and if the fallback also fails, the result
            // is an empty table, not null.
            if(input == null) {
                Logger.d(TAG, "Device i18n["+AppGlobals.getLocale().toString()+"] load fail. Try load zh_CN");
                String filename = folder +  "/resources" + "/zh_CN.properties";
                try {
                    input = AppGlobals.appContext.getAssets().open(filename);
                    if (input != null) {
                        properties.load(input);
                    }else {
                        return null;
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return properties;
    }
	
	/**
	 * Drops both model and device-id tables. Pending devices then reload from assets on the next
	 * lookup, while models need loadProperties again.
	 */
	public static void clearCache()
	{
		cache.clear();
	}
}
