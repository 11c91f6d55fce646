/*
 * Collects settings from an optional properties file, system properties and EBX_MESSAGING_KAFKA_
 * environment variables. It then hands out Kafka client property sets with the
 * ebx.messaging.kafka. prefix stripped. The producer, consumer and admin sets each start from the
 * same prefixed values and add defaults only for keys the caller did not supply. All three throw
 * if bootstrap.servers is missing.
 */
package org.quanobex.psmdm.kafka;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

public final class KafkaClientConfiguration {
	public static final String PREFIX = "ebx.messaging.kafka.";
	public static final String FILE_PROPERTY = "ebx.messaging.properties";
	private final Properties values;

	private KafkaClientConfiguration(Properties values) {
		this.values = values;
	}

	public static KafkaClientConfiguration load() {
		Properties merged = new Properties();
		String file = System.getProperty(FILE_PROPERTY);
		if (file != null && !file.isBlank()) {
			try (InputStream input = Files.newInputStream(Path.of(file))) {
				merged.load(input);
			} catch (IOException exception) {
				throw new IllegalStateException("Cannot read Kafka messaging properties: " + file, exception);
			}
		}
		// System properties override file entries with the same key, because put replaces existing
		// values.
		System.getProperties().forEach((key, value) -> merged.put(String.valueOf(key), value));
		// Environment variables only fill in keys not already set by the file or system properties
		System.getenv().forEach((key, value) -> {
			if (key.startsWith("EBX_MESSAGING_KAFKA_")) {
				// For example, EBX_MESSAGING_KAFKA_BOOTSTRAP_SERVERS becomes
				// ebx.messaging.kafka.bootstrap.servers, since the suffix is lower-cased and its
				// underscores become dots.
				String suffix = key.substring("EBX_MESSAGING_KAFKA_".length()).toLowerCase().replace('_', '.');
				merged.putIfAbsent(PREFIX + suffix, value);
			}
		});
		return new KafkaClientConfiguration(merged);
	}

	/**
	 * Builds a configuration directly from the given Properties object, without reading a file,
	 * system properties or the environment.
	 */
	static KafkaClientConfiguration of(Properties values) {
		return new KafkaClientConfiguration(values);
	}

	public Properties producerProperties() {
		Properties result = kafkaProperties();
		result.putIfAbsent(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
		result.putIfAbsent(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
		// Unless the caller set these keys, the defaults require acknowledgement from all in-sync
		// replicas and turn idempotence on.
		result.putIfAbsent(ProducerConfig.ACKS_CONFIG, "all");
		result.putIfAbsent(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, "true");
		result.putIfAbsent(CommonClientConfigs.CLIENT_ID_CONFIG, "ebx-ps-mdm");
		requireBootstrapServers(result);
		return result;
	}

	public Properties consumerProperties() {
		Properties result = kafkaProperties();
		result.putIfAbsent(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
		result.putIfAbsent(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
		result.putIfAbsent(ConsumerConfig.GROUP_ID_CONFIG, "ebx-ps-mdm");
		// Auto-commit defaults to off, so offsets move only through the explicit commitSync in
		// KafkaClient.
		result.putIfAbsent(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
		result.putIfAbsent(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
		requireBootstrapServers(result);
		return result;
	}

	public Properties adminProperties() {
		Properties result = kafkaProperties();
		// Drops the serializer and deserializer settings, which only the producer and consumer
		// use, from the admin set.
		result.remove(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG);
		result.remove(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG);
		result.remove(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG);
		result.remove(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG);
		requireBootstrapServers(result);
		return result;
	}

	public Duration deliveryTimeout() {
		// Reads ebx.messaging.kafka.delivery.timeout.ms; because the key shares the prefix,
		// kafkaProperties also passes the same value to the Kafka clients.
		return Duration.ofMillis(longValue("delivery.timeout.ms", 30_000L));
	}

	public Duration adminTimeout() {
		return Duration.ofMillis(longValue("admin.timeout.ms", 10_000L));
	}

	public boolean commitAfterPoll() {
		// Any value other than true, ignoring case, leaves committing off.
		return Boolean.parseBoolean(this.values.getProperty(PREFIX + "commit.after.poll", "false"));
	}

	private Properties kafkaProperties() {
		Properties result = new Properties();
		for (Map.Entry<Object, Object> entry : this.values.entrySet()) {
			String key = String.valueOf(entry.getKey());
			if (key.startsWith(PREFIX)) {
				// Strips the prefix, so ebx.messaging.kafka.acks becomes acks; keys without the
				// prefix are skipped.
				result.put(key.substring(PREFIX.length()), entry.getValue());
			}
		}
		return result;
	}

	private long longValue(String key, long fallback) {
		String value = this.values.getProperty(PREFIX + key);
		// A non-numeric value throws NumberFormatException instead of falling back to the default.
		return value == null ? fallback : Long.parseLong(value);
	}

	private static void requireBootstrapServers(Properties properties) {
		// Throws NullPointerException naming the prefixed key when bootstrap.servers is absent.
		Objects.requireNonNull(properties.getProperty(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG),
				PREFIX + AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG + " is required");
	}
}
