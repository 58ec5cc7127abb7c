package com.cyvonor.jms.sockets;

/**
 * Pure Java JMS API file.  JMS data formats/protocol version number.
 * 
 */
public class STCVersion {
    
    //8-bit integer
    private static final byte majorVersion = 6;
    //8-bit integer
    private static final byte minorVersion = 0;
    //8-bit integer
    private static final byte pointVersion = 0; 

    //8-bit integer
    private static final byte majorProtocolVersion = 5;
    /**
     * Each version part is a signed byte, so it must stay within -128 to 127.
     */
    private static final byte minorProtocolVersion = 1;
    private static final byte pointProtocolVersion = 3;

    //Priorities are supported as of this version.
    public static final int VERSION_MSG_PRIORITIES = 0x00050000;
    // current version of the xaoptions 
    public static final int VERSION_XAOPT          = 0x00050003;

    /**
     * This is the same value as VERSION_MSG_PRIORITIES.
     */
    public static final int MINIMALVERSIONNUMBER   = 0x00050000;

    /**
     * The build number must fit in a short.
     */
    private static final short build = 100;

    public static final short getBuild(){
	    return build;
    }

    public static final byte getMajorVersion(){
	    return majorVersion;
    }
    public static final byte getMinorVersion(){
	    return minorVersion;
    }

    public static final byte getPointVersion(){
	    return pointVersion;
    }

    public static final byte getMajorProtocolVersion(){
	    return majorProtocolVersion;
    }
    public static final byte getMinorProtocolVersion(){
	    return minorProtocolVersion;
    }

    public static final byte getPointProtocolVersion(){
	    return pointProtocolVersion;
    }       

}
