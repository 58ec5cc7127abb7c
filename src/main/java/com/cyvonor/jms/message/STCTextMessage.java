/*
 * Carries a single String body that is written after the base message fields through
 * pushBigSizeString and read back through getBigSizeString. The text can be set only while the
 * message is writable, which clearBody allows; reading from a stream puts the message back in
 * read-only mode.
 */
package com.cyvonor.jms.message;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.jms.TextMessage;

public class STCTextMessage extends STCMessage implements TextMessage {

    private static final int TEXT_LEN = 4; // length prefix of the string
    private String mText;

	public STCTextMessage() {
	    super();
	    mMyName = "STCTextMessage";
	}

	public STCTextMessage(boolean isReadOnly) {
		this();
		mIsReadOnly = isReadOnly;
	}

	public void setText(String string)
			throws JMSException {
			    
		if (mIsReadOnly) throw new MessageNotWriteableException("STCTextMessage is read-only, cannot write text","0x80040308");
		
		mText = string;
	}

	public String getText()
			throws JMSException {
		return mText;
	}

    @Override
    public void pushToStream(STCLoggedDataOutput dos) throws IOException {
        super.pushToStream(dos);
        pushBigSizeString(dos, mText);
    }
    
	@Override
	public long length() {
		// Two bytes per char plus a 4-byte prefix: a 10-char text gives 4 + 20 plus the base
		// length.
		if (mText != null)
			return TEXT_LEN + (mText.length() * 2) + super.length();
		else
			return TEXT_LEN + super.length();
	}

    @Override
    public void clearBody()
            throws JMSException {
        // Clear the body by indicating that we can write to it and null out the string var
		mIsReadOnly = false; // we are in write mode
		mText = null;
    }
    
	@Override
	public void getFromStream(STCLoggedDataInput dis)
			throws IOException {

		super.getFromStream(dis);

		mText = getBigSizeString(dis);
        // A message received from a stream can be read but not changed until clearBody is called.
        mIsReadOnly = true;
	}

}
