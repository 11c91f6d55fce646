/*
 * Tests how KafkaClientConfiguration merges settings from system properties, from a properties
 * file named by FILE_PROPERTY and from the environment. It also checks how it builds producer,
 * consumer and admin property sets over per-client defaults, how it parses timeouts, and how it
 * reports a missing bootstrap server or an unreadable file. Tests that set system properties clear
 * them in a finally block, so later loads in the same JVM never see them.
 */
package org.quanobex.psmdm.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.quanobex.psmdm.kafka.KafkaClientConfiguration.FILE_PROPERTY;
import static org.quanobex.psmdm.kafka.KafkaClientConfiguration.PREFIX;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KafkaClientConfigurationTest {
	@Test
	void systemPropertiesWinOverTheFileAndTheEnvironmentOnlyFillsIn(@TempDir Path dir) throws Exception {
		// The file uses prefixed keys, while the producer properties come back without PREFIX, so
		// load strips it: the file's acks=1 loses to the system property acks=0, giving "0", while
		// client.id and bootstrap.servers, set only in the file, come through.
		Path file = dir.resolve("messaging.properties");
		Files.writeString(file, "ebx.messaging.kafka.acks=1\nebx.messaging.kafka.client.id=file\n"
				+ "ebx.messaging.kafka.bootstrap.servers=file:9092\n");
		System.setProperty(FILE_PROPERTY, file.toString());
		System.setProperty(PREFIX + "acks", "0");
		try {
			Properties producer = KafkaClientConfiguration.load().producerProperties();
			assertEquals("0", producer.get("acks"));
			assertEquals("file", producer.get("client.id"));
			assertEquals("file:9092", producer.get("bootstrap.servers"));
		} finally {
			// Once both properties are cleared, only the environment is left for the last load, so
			// bootstrap.servers comes from it; it did not win above because the file set the key.
			System.clearProperty(FILE_PROPERTY);
			System.clearProperty(PREFIX + "acks");
		}
		// Surefire sets EBX_MESSAGING_KAFKA_BOOTSTRAP_SERVERS.
		assertEquals("localhost:9092", KafkaClientConfiguration.load().producerProperties().get("bootstrap.servers"));
	}

	@Test
	void configuredValuesWinOverEachClientsDefaults() {
		Properties values = new Properties();
		values.setProperty(PREFIX + "bootstrap.servers", "b:1");
		values.setProperty(PREFIX + "group.id", "orders");
		values.setProperty(PREFIX + "key.serializer", "custom");
		KafkaClientConfiguration config = KafkaClientConfiguration.of(values);
		String serializer = StringSerializer.class.getName();
		String deserializer = StringDeserializer.class.getName();
		// Every configured key reaches the producer, even group.id, and defaults fill only absent
		// keys: the custom key.serializer stays, value.serializer defaults to StringSerializer,
		// and acks, idempotence and client.id get their defaults.
		assertEquals(Map.of("bootstrap.servers", "b:1", "group.id", "orders", "key.serializer", "custom",
				"value.serializer", serializer, "acks", "all", "enable.idempotence", "true", "client.id", "ebx-ps-mdm"),
				config.producerProperties());
		// The consumer also receives the configured key.serializer, alongside default String
		// deserializers, manual commit and offset reset to earliest.
		assertEquals(Map.of("bootstrap.servers", "b:1", "group.id", "orders", "key.serializer", "custom",
				"key.deserializer", deserializer, "value.deserializer", deserializer, "enable.auto.commit", "false",
				"auto.offset.reset", "earliest"), config.consumerProperties());
		// Admin properties get the configured keys and no defaults.
		assertEquals(Map.of("bootstrap.servers", "b:1", "group.id", "orders"), config.adminProperties());
	}

	@Test
	void timeoutsFallBackToDefaultsAndRejectNonNumbers() {
		Properties values = new Properties();
		values.setProperty(PREFIX + "admin.timeout.ms", "5000");
		values.setProperty(PREFIX + "delivery.timeout.ms", "soon");
		KafkaClientConfiguration config = KafkaClientConfiguration.of(values);
		assertEquals(Duration.ofSeconds(5), config.adminTimeout());
		assertThrows(NumberFormatException.class, config::deliveryTimeout);
		assertEquals(Duration.ofSeconds(30), KafkaClientConfiguration.of(new Properties()).deliveryTimeout());
		assertFalse(config.commitAfterPoll());
	}

	@Test
	void missingBootstrapServersAndUnreadableFileAreReported(@TempDir Path dir) {
		// The missing bootstrap server is reported when consumerProperties is built, as a
		// NullPointerException carrying the full prefixed key.
		assertEquals("ebx.messaging.kafka.bootstrap.servers is required", assertThrows(NullPointerException.class,
				() -> KafkaClientConfiguration.of(new Properties()).consumerProperties()).getMessage());
		// The file lies in an empty temp directory, so it never exists and load fails with an
		// IllegalStateException naming the path.
		String file = dir.resolve("missing.properties").toString();
		System.setProperty(FILE_PROPERTY, file);
		try {
			assertEquals("Cannot read Kafka messaging properties: " + file,
					assertThrows(IllegalStateException.class, KafkaClientConfiguration::load).getMessage());
		} finally {
			System.clearProperty(FILE_PROPERTY);
		}
	}
}
