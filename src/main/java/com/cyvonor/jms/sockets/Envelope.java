/*
 * Holds the fixed header fields that come before every message body, with defaults for byte order,
 * persistence and protocol version. writeExternal and readExternal serialize the header fields,
 * five padding chars and an optional payload in one matching order. readExternal sizes the payload
 * from the length it has just read.
 */
package com.cyvonor.jms.sockets;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Envelope implements Externalizable {
   /**
    * Matches the bytes pushEnvelope writes: eight bytes of flags, versions, build and type, then
    * nine longs, so 8 + 72 = 80.
    */
   static final int LENGTH = 80;
   long m_lLength, m_lSequenceNumber, m_lPublishSequenceNumber, m_lJMSStreamOffset,
    m_lJMSStreamLength, m_lUserStreamOffset, m_lUserStreamLength, m_lTimestamp,
    m_lExpiration;
   char[] m_acPadding = new char[5];
   byte[] m_acPayload;
   int m_iArrayNum;

   public Envelope() {
      m_lLength = 0;
      m_lSequenceNumber = 0;
      m_lPublishSequenceNumber = 0;
      m_lJMSStreamOffset = 0;
      m_lJMSStreamLength = 0;
      m_lUserStreamOffset = 0;
      m_lUserStreamLength = 0;
      m_lTimestamp = 0;
      m_lExpiration = 0;
   }

   /**
    * A count of zero or less allocates nothing and leaves m_acPayload unchanged, and the loops
    * that use the count then run no iterations.
    */
   void setArrayNumForPayload(int iNum) {
      m_iArrayNum = iNum;
      if (m_iArrayNum > 0) {
         m_acPayload = new byte[m_iArrayNum];
      }
   }

   public void writeExternal(ObjectOutput out) throws IOException {
      out.writeByte(m_bBigEndian);
      out.writeByte(m_bMajorVersion);
      out.writeByte(m_bMinorVersion);
      out.writeByte(m_bPointVersion);
      out.writeShort(m_sBuild);
      out.writeByte(m_bType);
      out.writeByte(m_bPersistent);
      out.writeLong(m_lLength);
      out.writeLong(m_lSequenceNumber);
      out.writeLong(m_lPublishSequenceNumber);
      out.writeLong(m_lJMSStreamOffset);
      out.writeLong(m_lJMSStreamLength);
      out.writeLong(m_lUserStreamOffset);
      out.writeLong(m_lUserStreamLength);
      // Each char is two bytes, so the padding takes ten bytes.
      for (int i = 0; i < 5; i++) {
         out.writeChar(m_acPadding[i]);
      }
      if (m_iArrayNum != 0) {
         for (int j = 0; j < m_iArrayNum; j++) {
            out.writeByte(m_acPayload[j]);
         }
      }
   }

   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // Fields must be read in exactly the order writeExternal writes them, since nothing in the
      // stream marks where one field ends.
      m_bBigEndian = in.readByte();
      m_bMajorVersion = in.readByte();
      m_bMinorVersion = in.readByte();
      m_bPointVersion = in.readByte();
      m_sBuild = in.readShort();
      m_bType = in.readByte();
      m_bPersistent = in.readByte();
      m_lLength = in.readLong();
      // Payload size is the length minus 70. A length of 100 means 30 payload bytes, read into a
      // new m_acPayload of that size.
      setArrayNumForPayload((int) m_lLength - 70);
      m_lSequenceNumber = in.readLong();
      m_lPublishSequenceNumber = in.readLong();
      m_lJMSStreamOffset = in.readLong();
      m_lJMSStreamLength = in.readLong();
      m_lUserStreamOffset = in.readLong();
      m_lUserStreamLength = in.readLong();
      for (int i = 0; i < 5; i++) {
         m_acPadding[i] = in.readChar();
      }
      for (int j = 0; j < m_iArrayNum; j++) {
         m_acPayload[j] = in.readByte();
      }
   }

   /**
    * Defaults: the big-endian flag and persistence are set, the type is 0, and version and build
    * come from STCVersion. Readers overwrite these with received values.
    */
   byte m_bBigEndian = 0x01;
   byte m_bMajorVersion = STCVersion.getMajorProtocolVersion();
   byte m_bMinorVersion = STCVersion.getMinorProtocolVersion();
   byte m_bPersistent = 0x01;
   byte m_bPointVersion = STCVersion.getPointProtocolVersion();
   byte m_bType = 0x00;
   short m_sBuild = STCVersion.getBuild();
}
