package com.orchestranetworks.ps.messaging;

/**
 * Stand-in for the host framework's message to be sent to a broker.
 */
public class OutboundMessage extends Message {
}
