package com.cyvonor.jms.util;

import javax.transaction.xa.Xid;

/**
 * An Xid whose parts are set one by one, as they are read from an acknowledgement's XID list.
 */
public class XidImpl implements Xid {
    /**
     * Until set, the format id is 0 and both arrays are null.
     */
    private int mFormatId;
    private byte[] mBranchQualifier;
    private byte[] mGlobalTransactionId;

    public int getFormatId() {
        return mFormatId;
    }

    public void setFormatId(int formatId) {
        mFormatId = formatId;
    }

    public byte[] getBranchQualifier() {
        return mBranchQualifier;
    }

    /**
     * Arrays are stored and returned as given, not copied, so later changes to them show through.
     */
    public void setBranchQualifier(byte[] branchQualifier) {
        mBranchQualifier = branchQualifier;
    }

    public byte[] getGlobalTransactionId() {
        return mGlobalTransactionId;
    }

    public void setGlobalTransactionId(byte[] globalTransactionId) {
        mGlobalTransactionId = globalTransactionId;
    }
}
