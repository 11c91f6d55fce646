/*
 * Runs typed commands against one KafkaClient, printing results or failure messages, and closes it
 * at end of input.
 */
package com.orchestranetworks.ps.messaging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.quanobex.psmdm.kafka.KafkaClient;

/**
 * Stand-in for the host framework: it constructs the client as the host does and runs the
 * operations read from standard input, one a line, printing what comes back.
 */
public final class ExampleHost {
	private ExampleHost() {
	}

	public static void main(String[] args) throws Exception {
		KafkaClient client = new KafkaClient(new MessagingConfiguration());
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			try {
				run(client, line.trim().split("\\s+"));
			} catch (Exception exception) {
				// A host shows the failure and goes on with the next operation.
				System.out.println(exception.getMessage());
			}
		}
		client.closeConnection();
	}

	private static void run(KafkaClient client, String[] words) throws Exception {
		switch (words[0]) {
		case "publish" -> {
			OutboundMessage message = new OutboundMessage();
			message.setBody(words[2]);
			for (int i = 3; i < words.length; i++) {
				// Split at the first = only, so x=a=b sets x to a=b.
				String[] pair = words[i].split("=", 2);
				switch (pair[0]) {
				case "correlationId" -> message.setCorrelationID(pair[1]);
				case "messageId" -> message.setMessageId(pair[1]);
				case "type" -> message.setType(pair[1]);
				default -> message.addHeaderProperty(pair[0], pair[1]);
				}
			}
			client.publishMessage(words[1], message);
			System.out.println("published");
		}
		case "read" -> {
			for (InboundMessage message : client.subscribe(words[1], Integer.parseInt(words[2]))) {
				System.out.println(message.getMessageId() + " " + message.getBody() + " " + message.getHeaderProperies());
			}
		}
		case "topics" -> System.out.println(client.getListOfTopics());
		case "queues" -> System.out.println(client.getListOfQueues());
		case "browse-topic" -> System.out.println(client.browseTopicMessages(words[1]));
		case "browse-queue" -> System.out.println(client.browseQueueMessages(words[1]));
		case "connect" -> client.createConnection();
		case "reset" -> client.resetConnection();
		case "close" -> client.closeConnection();
		default -> System.out.println("Unknown operation: " + words[0]);
		}
	}
}
