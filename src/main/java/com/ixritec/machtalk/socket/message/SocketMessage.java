package com.ixritec.machtalk.socket.message;

import com.ixritec.machtalk.bean.BasePacket;
import com.ixritec.machtalk.bean.Connection;

public abstract class SocketMessage extends BasePacket {

	@Override
	public boolean handle(byte[] middleArray, byte[] dataEntity) {
		return true;
	}

	public byte[] encode(Connection connection) {
		return null;
	}
	
	@Override
	public abstract void timeout();
}
