package com.orchestranetworks.ps.messaging;

/**
 * Stand-in for the host framework's message read from a broker.
 */
public class InboundMessage extends Message {
}
