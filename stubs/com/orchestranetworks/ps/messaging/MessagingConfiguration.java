package com.orchestranetworks.ps.messaging;

/**
 * Stand-in for the host framework's messaging configuration. The host hands it to the client's
 * constructor; the client reads its own settings instead.
 */
public class MessagingConfiguration {
}
