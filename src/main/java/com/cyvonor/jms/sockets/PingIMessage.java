package com.cyvonor.jms.sockets;

import java.io.DataInputStream;
import java.io.IOException;

import javax.jms.JMSException;

/**
 * Ping sent with envelope type 12. QUERY and ECHO are the ping type codes.
 */
public class PingIMessage extends IMessage {

	public static final byte QUERY = 0;

	public static final byte ECHO = 1;

	byte m_byPingType = QUERY;

	private int mPingTimeout = 0;

	PingIMessage() {
		super();

		// ping message type
		mEnvelope.m_bType = PING;
	}

	PingIMessage(byte byType) {
		super();

		// ping message type
		mEnvelope.m_bType = PING;

		m_byPingType = byType;
	}

	/**
	 * Reads the single ping type byte. The caller compares it with QUERY or ECHO.
	 */
	static byte getPingType(DataInputStream dis) throws IOException {
		return dis.readByte();
	}

	void setTimeout(int pingTimeout) {
		mPingTimeout = pingTimeout;
	}

	void pushToWire(Wire wire) throws IOException, JMSException {
		try {
			// releaseSynchLock runs in finally whether or not the lock was acquired.
			if (wire.acquireSynchLock()) {
				LoggedDataOutputStream dos = wire.getOut();
				// The body is staged separately because the envelope carries its length and must
				// be written before it.
				STCDataOutput stcdos = new STCDataOutput(dos.getLogger());
				stcdos.writeByte(m_byPingType, "Ping type");

				// Set length in the envelope in the parent stream.
				// Envelope length starts at base line envelope length [80]
				// plus the length of the message fields.
				mEnvelope.m_lLength = getEnvelopeLength() + stcdos.getLength();

				// Set message TTL
				mEnvelope.m_lExpiration = mPingTimeout;

				// Now push the parent envelope to the actual transport
				// stream.

				pushEnvelope(dos);

				// Push the temp stream to the transport stream.
				stcdos.writeTo(dos);

				dos.flush();
			}
		}
		finally {
			wire.releaseSynchLock();
		}
	}
}
