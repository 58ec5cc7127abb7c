/*
 * Picks and builds the AsyncWire for a connection from a configuration property. A missing
 * configuration, a missing property or the thread-per-connection class name gives
 * AsyncWireDedicatedThread. The mux class name gives AsyncWireMUX, and any other value is loaded
 * by reflection.
 */
package com.cyvonor.jms.sockets;

import com.cyvonor.jms.client.ServerConnectionInfo;
import com.cyvonor.jms.util.JMSExc;
import com.cyvonor.jms.util.Logger;
import com.cyvonor.jms.util.S18;

import java.lang.reflect.Constructor;
import java.util.Properties;

import javax.jms.JMSException;

/**
 * Chooses the AsyncWire implementation named by the property
 * com.cyvonor.jms.sockets.ConnectionManager.class.
 */
public class AsyncWireFactory {
    private static Logger sLog = Logger.getLogger(AsyncWireFactory.class);
    private static S18 s18 = S18.get(AsyncWireFactory.class);
    private Properties mConfiguration;

    private AsyncWireFactory(Properties p) {
        mConfiguration = p;
    }

    /**
     * Each call returns a new factory around the given properties; nothing is cached between
     * calls.
     */
    public synchronized static AsyncWireFactory get(Properties p) {
        return new AsyncWireFactory(p);
    }

    public AsyncWire create(String host, int port,ServerConnectionInfo serverConnectionInfo, String dbgLabel)
        throws JMSException {
        String classname =
            mConfiguration == null
                ? null
                : mConfiguration.getProperty("com.cyvonor.jms.sockets.ConnectionManager.class", null);
        // These two class names are matched only as strings, and neither named class is loaded.
        if (classname == null || "com.cyvonor.jms.sockets.ThreadPerConnectionMgr".equals(classname)) {
            return new AsyncWireDedicatedThread(serverConnectionInfo, dbgLabel);
        }
        if ("com.cyvonor.jms.sockets.MuxConnectionMgr".equals(classname)) { 
            return new AsyncWireMUX(host,port,serverConnectionInfo, dbgLabel);
        }
        // otherwise check for implementation class

        try {
            Class clazz = Class.forName(classname);
            // A custom class needs a public constructor taking (String host, int port, String
            // dbgLabel, Properties configuration). serverConnectionInfo is not passed to it.
            Class[] signature = new Class[] { String.class,int.class,String.class, Properties.class };
            Constructor constructor = clazz.getConstructor(signature);
            Object[] args = new Object[] { host, new Integer(port), dbgLabel, mConfiguration};
            return (AsyncWire) constructor.newInstance(args);

        } catch (Exception ex) {
            String msg =
                s18.msg(
                    "x",
                    "Could not instantiate asyncwire, set property with key {0} correctly. Error: {1}",
                    "com.cyvonor.jms.sockets.ConnectionManager.class",
                    ex);
            throw JMSExc.exc(msg, ex);
        }

    }

}
