/*
 * Abstract subclass that adds a toPayload hook returning null and forces subclasses to implement
 * onComplete.
 */
package com.garrevan.base.config;

import com.garrevan.base.domain.Connection;

public abstract class BaseVerifier extends BaseOptions {
	
    @Override
    public boolean verify(byte data[], byte signature[]) {
        return true;
    }
    
	public byte[] toPayload(Connection ws) {
		return null;
	}
    
	@Override
	public abstract void onComplete();
	
}
