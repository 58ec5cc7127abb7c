/*
 * A CommitIMessage whose envelope type is replaced by ROLLBACK after the parent constructor runs.
 */
package com.cyvonor.jms.sockets;

class RollbackIMessage extends CommitIMessage { 

    RollbackIMessage()
    { 
        super();

        // rollback message type
        mEnvelope.m_bType = ROLLBACK;
    } 
}
