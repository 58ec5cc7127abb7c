package com.cyvonor.jms.client;

/**
 * A session; messages only hold a reference to the one that received them.
 */
public class STCSession {
}
