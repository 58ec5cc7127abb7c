package com.cyvonor.jms.client;

/**
 * A message consumer; messages only hold a reference to it.
 */
public class STCMessageConsumer {
}
