package com.cyvonor.jms.client;

/**
 * Where a Wire connects: the message server's host and port.
 */
public class ServerConnectionInfo {
    private String mHost;
    private int mPort;

    /**
     * Neither host nor port is checked here; both are kept as given.
     */
    public ServerConnectionInfo(String host, int port) {
        mHost = host;
        mPort = port;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }
}
