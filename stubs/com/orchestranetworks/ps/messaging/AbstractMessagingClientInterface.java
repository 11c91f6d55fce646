/*
 * Declares the publish, read, list, browse and connection operations that a client subclass must
 * implement.
 */
package com.orchestranetworks.ps.messaging;

import java.util.List;

/**
 * Stand-in for the host framework's messaging client: the operations that the host calls on a
 * plug-in.
 */
public abstract class AbstractMessagingClientInterface {
	protected AbstractMessagingClientInterface(MessagingConfiguration configuration) {
	}

	public abstract void publishMessage(String topic, OutboundMessage message) throws Exception;

	public abstract void sendMessage(String destination, OutboundMessage message) throws Exception;

	public abstract List<InboundMessage> subscribe(String topic, int timeout);

	public abstract List<InboundMessage> readMessages(String destination, int timeout);

	public abstract List<String> getListOfQueues();

	public abstract List<String> getListOfTopics();

	public abstract List<InboundMessage> browseQueueMessages(String queue);

	public abstract List<InboundMessage> browseTopicMessages(String topic);

	public abstract void createConnection();

	public abstract void resetConnection();

	public abstract void closeConnection();
}
