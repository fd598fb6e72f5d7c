/*
 * Builds a one-way control packet of type 0x05 whose one-byte extra field is zero, signed with the
 * session user's password.
 */
package com.ixritec.machtalk.socket.message.control;

import com.ixritec.machtalk.bean.Connection;
import com.ixritec.machtalk.socket.message.SocketMessage;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.AppUtils;

public class DisconnectMessage extends SocketMessage {
	private static final String TAG = DisconnectMessage.class.getSimpleName();
	
	public DisconnectMessage() {
		// With needResponse cleared no reply is awaited, so timeout has nothing to report.
		needResponse = false;
	}

	@Override
	public byte[] encode(Connection connection) {
		byte[] extra = new byte[1];
		extra[0] = 0x0;
		
		byte[] authData = AppUtils.buildPacket(
				(byte)0x05,
				connection.nextMessageId(), 
				extra, 
				null, 
				AppSession.user.getPassword());
		
		
		return authData;
	}
	

	
	@Override
	public void timeout() {
		
	}
}
