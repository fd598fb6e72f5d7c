/*
 * Holds mutable per-operation state (a URL, a session id with a timestamp, and loaded, cancelled
 * and valid flags) behind plain getters and setters. verify and onComplete are hooks that
 * subclasses override.
 */
package com.garrevan.base.config;

public class BaseOptions {

    protected String  url       = null;

    protected String  sessionId = null;
    protected long    timestamp = 0;
    
    protected boolean loaded    = false;

    /**
     * Only written through setCancelled; no getter reads it back in this class.
     */
    protected boolean cancelled = false;
    
    protected boolean valid     = true;
    
	public boolean verify(byte data[], byte signature[]) {
        return true;
    }

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}  
	
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public void onComplete() {
	}

	public boolean isValid() {
		return valid;
	}
}
