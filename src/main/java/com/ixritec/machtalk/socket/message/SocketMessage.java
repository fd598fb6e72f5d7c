/*
 * Base for outgoing socket messages. It keeps the rest of a partly written frame so the next
 * writable moment can finish it. By default handle accepts everything and encode gives null; each
 * subclass must supply timeout.
 */
package com.ixritec.machtalk.socket.message;

import com.ixritec.machtalk.bean.BasePacket;
import com.ixritec.machtalk.bean.Connection;

import java.nio.ByteBuffer;

public abstract class SocketMessage extends BasePacket {

	/**
	 * 只写出一部分的帧，余下部分下次可写时续写
	 */
	private ByteBuffer unsent = null;

	public ByteBuffer getUnsent() {
		return unsent;
	}

	public void setUnsent(ByteBuffer unsent) {
		this.unsent = unsent;
	}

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
