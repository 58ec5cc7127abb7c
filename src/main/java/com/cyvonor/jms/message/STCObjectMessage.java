/*
 * Carries one Java-serialized object as a message body. setObject serializes at once and keeps
 * only the bytes, getObject deserializes a fresh object on each call, and the bytes travel on the
 * wire as an int length followed by the bytes.
 */
package com.cyvonor.jms.message;

import com.cyvonor.jms.util.JMSExc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;

/**
 * The body is one serialized object, taken when it is set. A null object is held, and carried, as
 * no bytes.
 */
public class STCObjectMessage extends STCMessage implements ObjectMessage {

    /**
     * Null means no object; getFromStream turns a received length of 0 back into null.
     */
    private byte[] mObjectBytes;

    public STCObjectMessage() {
        super();
        mMyName = "STCObjectMessage";
    }

    public STCObjectMessage(boolean isReadOnly) {
        this();
        mIsReadOnly = isReadOnly;
    }

    @Override
    public void clearBody() throws JMSException {
        mObjectBytes = null;
        mIsReadOnly = false;
    }

    public void setObject(Serializable object) throws JMSException {
        // Checked first, so a read-only message rejects even a null object.
        if (mIsReadOnly) throw new MessageNotWriteableException("STCObjectMessage is read-only, cannot write Object", "0x80040308");
        if (object == null) {
            mObjectBytes = null;
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // The object is captured now; changes made to it after setObject do not reach the
            // body.
            out.writeObject(object);
            out.close();
            mObjectBytes = bytes.toByteArray();
        } catch (IOException ex) {
            throw JMSExc.exc("STCObjectMessage could not serialize the object: " + ex, ex);
        }
    }

    public Serializable getObject() throws JMSException {
        if (mObjectBytes == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(mObjectBytes));
            // Any failure, including a class that cannot be found, is wrapped as a JMSException.
            return (Serializable) in.readObject();
        } catch (Exception ex) {
            throw JMSExc.exc("STCObjectMessage could not deserialize the object: " + ex, ex);
        }
    }

    @Override
    public void pushToStream(STCLoggedDataOutput dos) throws IOException {
        super.pushToStream(dos);
        // A missing object is sent as length 0, e.g. setObject(null) on the sender gives
        // getObject() null on the receiver.
        byte[] body = mObjectBytes == null ? new byte[0] : mObjectBytes;
        dos.writeInt(body.length, "Object body length");
        dos.write(body, "Object body");
    }

    @Override
    public void getFromStream(STCLoggedDataInput dis) throws IOException {
        super.getFromStream(dis);
        byte[] body = readBytesFromStream(dis, dis.readInt("Object body length"), "Object body");
        mObjectBytes = body.length == 0 ? null : body;
        // A received message is read-only until clearBody is called.
        mIsReadOnly = true;
    }
}
