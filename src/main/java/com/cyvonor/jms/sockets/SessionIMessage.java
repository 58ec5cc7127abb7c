/*
 * Sends and parses the session-create message. pushSessionCreate works under the wire's lock and
 * first writes an envelope whose length is 182 plus the user name and encoded password sizes. It
 * then writes a fixed 102-byte block (session id, two flags, pid, an 80-byte host name and two
 * length fields), followed by the user name and password bytes. getSessionIMsgOfCreate reads that
 * fixed block back after the envelope and keeps the session id, pid, host name and the two
 * lengths.
 */
package com.cyvonor.jms.sockets;

import com.cyvonor.jms.util.Base64;
import com.cyvonor.jms.util.JMSEncoding;

import java.io.IOException;
import java.util.Arrays;

import javax.jms.JMSException;

class SessionIMessage extends IMessage {


    boolean m_blTransacted; // sent in create
    long    m_lSessionId;

    boolean mIsTopic;       //sent in create
    String  mUserName;      //sent in create
    String  mPassword;      //sent in create - base64 encoded before sending
    int     mErrorCode;


    static final int MAX_HOSTNAME_LENGTH = 80;
    static final int MAX_USERNAME_LENGTH = 64;  
    static final int MAX_PASSWORD_LENGTH = 64;
    /**
     * Eighty zero bytes, sent in the host-name slot of every session create.
     */
    static final byte[] ZEROHOSTNAME;
    static {
        ZEROHOSTNAME = new byte[MAX_HOSTNAME_LENGTH];
        Arrays.fill(ZEROHOSTNAME, (byte)0);
    }
    String  hostName;
    int     pid; 
    /**
     * Lengths read from an incoming create; getSessionIMsgOfCreate does not read the name and
     * password themselves.
     */
    int     mUserNameLen;
    int     mPasswordLen;


    SessionIMessage() {
        mEnvelope.m_bType = SESSION;
    }

    SessionIMessage(long lSessionId, boolean blTransacted) {
        this();
        m_blTransacted = blTransacted;
        m_lSessionId    = lSessionId;
    }

    SessionIMessage(long lSessionId, boolean blTransacted, boolean isTopic, String userName, String password){
        this();
        m_blTransacted = blTransacted;
        m_lSessionId    = lSessionId;
        
        mIsTopic = isTopic;
        mUserName = userName;
        mPassword = password;
    }

    long getSessionId() {
        return m_lSessionId;
    }

    void setSessionId(long id) {
        m_lSessionId = id;
    }

    void pushSessionCreate(Wire wire) throws IOException{
        try {
            if(wire.acquireSynchLock()) {
                LoggedDataOutputStream dos = wire.getOut();
                
                /*
                  Modify the length field in the envelope which is constant
                  = 80
                  plus
                  8+1+1+4+80+4+4
                  +   length(UserName) in encoded bytes plus
                  length of the encoded password, sent only with a user name
                  Note: Password is BASE64 encoded 
                */

                mEnvelope.m_lLength  = 182;

                // Counted in encoded bytes, the same bytes writeBytes sends, so a multi-byte
                // character adds more than one.
                int iUserNameLen = mUserName != null?mUserName.getBytes(JMSEncoding.getEncoding()).length:0;
                mEnvelope.m_lLength += iUserNameLen;
                String ePassword = null;
                int iPasswordLen = 0;
                // The password is encoded only when a user name is present. Its length is the
                // character count of the Base64 text made from the password's ISO-8859-1 bytes.
                if(mPassword != null && iUserNameLen > 0) {
                    ePassword = new String(Base64.encode(mPassword.getBytes("ISO-8859-1")));
                    iPasswordLen = ePassword.length();
                }
                mEnvelope.m_lLength +=  iPasswordLen;
                // The length must be complete before this call. With no user name it stays 182,
                // that is 80 plus 102 fixed body bytes; a 4-byte name and an 8-character encoded
                // password make it 194.
                pushEnvelope(dos);
                
                /*Session specific bytes
                  LONG     session-id        8
                  BOOL     IsTransacted        1
                  BOOL     IsTopic     1
                  INT             PID             4
                  BYTE[80]  HostName    80
                  INT             UserName Length   4
                  INT             Password Length   4
                */
                        
                dos.writeLong(m_lSessionId, "Session ID");
                dos.writeByte(m_blTransacted ? 1 : 0, "IsTransacted");
                dos.writeByte(mIsTopic?1:0, "IsTopic");
                // Sends 0 and the zeroed host name, not this object's pid and hostName fields.
                dos.writeInt(0, "pid");
                dos.write(ZEROHOSTNAME, "hostname");
                dos.writeInt(iUserNameLen,"username length");
                dos.writeInt(iPasswordLen,"password length");
                // The password goes out only after a non-empty user name.
                if(mUserName != null && mUserName.length() > 0) {
                    dos.writeBytes(mUserName,"username");
                    if(mPassword != null && mPassword.length() > 0) {
                        dos.writeBytes(ePassword,"password");
                    }
                }               
                dos.flush();
            }
        } finally {
            wire.releaseSynchLock();
        }

    }

    /**
     * Parses with no version listener.
     */
    public static SessionIMessage getSessionIMsgOfCreate(LoggedDataInputStream dis) throws IOException, JMSException {
        return getSessionIMsgOfCreate(dis, null);
    }

    static SessionIMessage getSessionIMsgOfCreate(LoggedDataInputStream dis, VersionListener listener) throws IOException, JMSException {
        // The cast needs the stream to yield a SessionIMessage; any other type throws
        // ClassCastException.
        SessionIMessage sim = (SessionIMessage)IMessage.getIMessageFromStream(dis, listener);
        
        sim.setSessionId(dis.readLong("sessionID"));
        // Both flag bytes are read only to keep the stream position in step; their values are
        // dropped.
        dis.readByte("isTransacted");   // not used
        dis.readByte("Unknown");    // not used
        sim.setPid(dis.readInt("PID"));
        byte[]  tmpHostName = new byte[MAX_HOSTNAME_LENGTH];
        dis.read(tmpHostName, 0, tmpHostName.length, "hostname");
        // trim strips the zero padding of the fixed 80-byte field.
        sim.setHostName(new String(tmpHostName, JMSEncoding.getEncoding()).trim());
        
        sim.setUserNameLen(dis.readInt("username strlen"));
        sim.setPasswordLen(dis.readInt("passsword strlen"));
        
        // Reading stops after the two length fields; the user name and password bytes are not read
        // here.
        dis.endChunk();
        return sim;
    }


    /**
     * Sets the pid and host name directly, fields that getSessionIMsgOfCreate otherwise fills from
     * the stream.
     */
    public SessionIMessage(long lSessionId, boolean blTransacted, int pid, String hostName) {
        this();
        m_blTransacted = blTransacted;
        m_lSessionId    = lSessionId;
        this.pid = pid;
        this.hostName = hostName;
    }
    
    
    public String getHostName()
    {
        return hostName;
    }

    public int getPid()
    {
        return pid;
    }
    public void setHostName(String newHostName)
    {
        hostName = newHostName;
    }
    
    public void setPid(int newPid)
    {
        pid = newPid;
    }
    
    public void setUserNameLen(int iLen)
    {
        mUserNameLen = iLen;
    }
    
    public void setPasswordLen(int iLen)
    {
        mPasswordLen = iLen;
    }
}
