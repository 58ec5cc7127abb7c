/*
 * Sends a REQUEST envelope carrying a single int mode over a Wire while holding its lock.
 */
package com.cyvonor.jms.sockets;

import java.io.IOException;

public class RequestIMessage extends IMessage {

	public static final int PUSH = 0;
	public static final int PULL = 1;
	public static final int NOWAIT = 2;
	public static final int FLOWCONTROL = 3;
	public static final int FLOWCONTROL_UNLIMITED = -1;

	int		mMode;

	public RequestIMessage(int mode)
	{
	    super();

	    // request message type
	    mEnvelope.m_bType = REQUEST;

	    mMode = mode;
	}

	public int getMode()
	{
	    return mMode;
	}

	/**
	 * The limit travels in the envelope's sequence-number field rather than in the message body.
	 */
	public void setFlowControlLimit(int flowControlLimit)
	{
	    mEnvelope.m_lSequenceNumber = flowControlLimit;
	}

	void pushToWire( Wire wire )
 			throws IOException
	{
	    try
	    {
            if(wire.acquireSynchLock())
            {
                LoggedDataOutputStream dos = wire.getOut();

                // The body is only the 4-byte mode written by writeInt below.
                mEnvelope.m_lLength = getEnvelopeLength() + 4;

                pushEnvelope( dos );

                dos.writeInt( mMode, "Mode" );

                dos.flush();
            }
        }
        finally
        {
            wire.releaseSynchLock();
        }
	}
}
