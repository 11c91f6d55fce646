/*
 * Integration tests that publish and read through KafkaClient against a live broker, with the
 * client built from an empty MessagingConfiguration as a host would build it. Each test writes to
 * its own random topic, so offsets start at 0 and runs never see each other's records. Settings
 * other than the defaults come from system properties, which are set only while a client is
 * constructed. The client held in the field is shut down after every test.
 */
package org.quanobex.psmdm.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.quanobex.psmdm.kafka.KafkaClientConfiguration.PREFIX;

import com.orchestranetworks.ps.messaging.InboundMessage;
import com.orchestranetworks.ps.messaging.Message;
import com.orchestranetworks.ps.messaging.MessagingConfiguration;
import com.orchestranetworks.ps.messaging.OutboundMessage;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against the broker that broker/broker.sh starts.
 */
class KafkaClientTest {
	// Long enough for a new consumer to get its partitions.
	private static final int TIMEOUT = 20_000;
	/**
	 * JUnit makes a new instance per test, so each test gets a fresh topic; the expected message
	 * id topic-0-0 depends on this.
	 */
	private final String topic = "test-" + UUID.randomUUID();
	/**
	 * Not final because one test replaces it, and the replacement is then the one shut down after
	 * the test.
	 */
	private KafkaClient client = new KafkaClient(new MessagingConfiguration());

	@AfterEach
	void shutdown() {
		this.client.shutdown();
	}

	@Test
	void publishedMessageIsReadAgainUntilCommitted() throws Exception {
		OutboundMessage message = message("hello");
		message.setCorrelationID("c1");
		message.addHeaderProperty("recordKey", "k1");
		message.addHeaderProperty("source", "shop");
		this.client.publishMessage(this.topic, message);
		// A null topic is rejected with a NullPointerException whose message is "topic".
		assertEquals("topic", assertThrows(NullPointerException.class,
				() -> this.client.publishMessage(null, message)).getMessage());
		InboundMessage read = this.client.subscribe(this.topic, TIMEOUT).get(0);
		assertEquals("hello", read.getBody());
		// The message id is topic-partition-offset, so the first record on partition 0 gives
		// "-0-0".
		assertEquals(this.topic + "-0-0", read.getMessageId());
		// The inbound headers carry the sent header properties and the correlation id as
		// correlationId, plus the record's topic, partition and offset as strings.
		assertEquals(Map.of("recordKey", "k1", "kafka.topic", this.topic, "kafka.partition", "0", "kafka.offset", "0",
				"correlationId", "c1", "source", "shop"), read.getHeaderProperies());
		// With commit.after.poll left false, subscribe commits nothing, so readMessages returns
		// the same record again.
		assertEquals(List.of("hello"), bodies(this.client.readMessages(this.topic, TIMEOUT)));
	}

	@Test
	void committedRecordsAreNotReadAgain() throws Exception {
		// The default client is shut down first, because the shutdown after the test closes only
		// the replacement.
		this.client.shutdown();
		this.client = clientWith(Map.of("commit.after.poll", "true"));
		this.client.publishMessage(this.topic, message("first"));
		assertEquals(List.of("first"), bodies(this.client.subscribe(this.topic, TIMEOUT)));
		this.client.publishMessage(this.topic, message("second"));
		// With commit.after.poll true, the first poll's offset is committed, so the second
		// subscribe returns only "second".
		assertEquals(List.of("second"), bodies(this.client.subscribe(this.topic, TIMEOUT)));
	}

	@Test
	void topicsAreListedAndThereAreNoQueues() throws Exception {
		this.client.publishMessage(this.topic, message("listed"));
		assertTrue(this.client.getListOfTopics().contains(this.topic));
		assertEquals(List.of(), this.client.getListOfQueues());
		// Port 1 and one-second timeouts make the listing fail fast; the failure surfaces as an
		// IllegalStateException with a fixed message.
		KafkaClient unreachable = clientWith(Map.of("bootstrap.servers", "localhost:1", "request.timeout.ms", "1000",
				"default.api.timeout.ms", "1000"));
		try {
			assertEquals("Unable to list Kafka topics",
					assertThrows(IllegalStateException.class, unreachable::getListOfTopics).getMessage());
		} finally {
			unreachable.shutdown();
		}
	}

	@Test
	void publishingWorksAgainAfterCloseAndCreateAndAfterReset() throws Exception {
		this.client.closeConnection();
		this.client.createConnection();
		// sendMessage to the topic name is read back by subscribe, just as a published message is.
		this.client.sendMessage(this.topic, message("created"));
		this.client.resetConnection();
		this.client.sendMessage(this.topic, message("reset"));
		// Both records arrive in send order, one from before and one from after resetConnection.
		assertEquals(List.of("created", "reset"), bodies(this.client.subscribe(this.topic, TIMEOUT)));
	}

	@Test
	void browsingIsUnsupported() {
		assertEquals("Kafka has no queue browse operation", assertThrows(UnsupportedOperationException.class,
				() -> this.client.browseQueueMessages("queue")).getMessage());
		assertEquals("Topic browsing requires an explicit isolated consumer policy", assertThrows(
				UnsupportedOperationException.class, () -> this.client.browseTopicMessages(this.topic)).getMessage());
	}

	/**
	 * System properties win over the environment's bootstrap servers, as in the host.
	 */
	private static KafkaClient clientWith(Map<String, String> settings) {
		// The keys get PREFIX and live only for the constructor call, so the client must read its
		// settings while it is constructed; the finally block removes them even if construction
		// throws.
		settings.forEach((key, value) -> System.setProperty(PREFIX + key, value));
		try {
			return new KafkaClient(new MessagingConfiguration());
		} finally {
			settings.keySet().forEach(key -> System.clearProperty(PREFIX + key));
		}
	}

	private static OutboundMessage message(String body) {
		OutboundMessage message = new OutboundMessage();
		message.setBody(body);
		return message;
	}

	private static List<String> bodies(List<InboundMessage> messages) {
		return messages.stream().map(Message::getBody).toList();
	}
}
