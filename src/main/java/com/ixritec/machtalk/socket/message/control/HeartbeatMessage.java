/*
 * Produces the keep-alive payload, choosing a text line for encrypted connections and a fixed
 * three-byte frame otherwise.
 */
package com.ixritec.machtalk.socket.message.control;

import com.ixritec.machtalk.bean.Connection;
import com.ixritec.machtalk.socket.message.SocketMessage;

public class HeartbeatMessage extends SocketMessage {
	@Override
	public byte[] encode(Connection connection) {
		if(connection.isEncrypted()){
			return "{0}\n".getBytes();
		}else {
			return new byte[] {(byte)0xAA, (byte)0xBB, 0x01};
		}
	}
	
	@Override
	public void timeout() {
		
	}
}
