package com.cyvonor.jms.client;

public interface ServerItf {
    /**
     * A publisher or subscriber id with a message sequence number, as a commit carries them.
     */
    public static class PubSubIdSeqNrPair {
        private long mId;
        private long mSeqNr;

        /**
         * Both values are kept as given; nothing here orders or validates the sequence number.
         */
        public PubSubIdSeqNrPair(long id, long seqNr) {
            mId = id;
            mSeqNr = seqNr;
        }

        public long getId() {
            return mId;
        }

        public long getSeqNr() {
            return mSeqNr;
        }
    }
}
