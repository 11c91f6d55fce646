/*
 * Adapts the messaging client interface to Kafka by sending outbound messages as string records
 * through one long-lived producer. Each read opens a short-lived consumer, polls once and turns
 * the records back into inbound messages. Configuration is loaded once per instance, and the
 * producer is built in the constructor. createConnection, resetConnection, closeConnection and
 * shutdown manage that producer under the instance lock, and topic listing uses a temporary admin
 * client.
 */
package org.quanobex.psmdm.kafka;

import com.orchestranetworks.ps.messaging.AbstractMessagingClientInterface;
import com.orchestranetworks.ps.messaging.InboundMessage;
import com.orchestranetworks.ps.messaging.MessagingConfiguration;
import com.orchestranetworks.ps.messaging.OutboundMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

public final class KafkaClient extends AbstractMessagingClientInterface {
	private final KafkaClientConfiguration config = KafkaClientConfiguration.load();
	/**
	 * Volatile so that a producer replaced by resetConnection is seen by publishing threads; it is
	 * null after shutdown until createConnection or resetConnection builds a new one.
	 */
	private volatile KafkaProducer<String, String> producer;

	public KafkaClient(MessagingConfiguration configuration) {
		super(configuration);
		createProducer();
	}

	@Override
	public void publishMessage(String topic, OutboundMessage message) throws Exception {
		Objects.requireNonNull(topic, "topic");
		Objects.requireNonNull(message, "message");
		// The recordKey header property becomes the Kafka record key, so with the default
		// partitioner records sharing a key go to the same partition; a missing property gives a
		// null key.
		String recordKey = message.getHeaderProperty("recordKey");
		ProducerRecord<String, String> record = new ProducerRecord<>(topic, recordKey, message.getBody());
		MessageHeaders.copyToKafka(message, record.headers());
		// Blocks until the broker acknowledges or deliveryTimeout elapses, so a failed send
		// surfaces as an exception here rather than being dropped asynchronously.
		producer.send(record).get(config.deliveryTimeout().toMillis(), TimeUnit.MILLISECONDS);
	}

	@Override
	public void sendMessage(String destination, OutboundMessage message) throws Exception {
		publishMessage(destination, message);
	}

	@Override
	public List<InboundMessage> subscribe(String topic, int timeout) {
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(config.consumerProperties())) {
			consumer.subscribe(Collections.singletonList(topic));
			// A fresh consumer polls exactly once per call, and a timeout of zero or less is
			// raised to 1 ms; records that arrive after that single poll wait for the next call.
			ConsumerRecords<String, String> records = consumer.poll(Duration.ofMillis(Math.max(timeout, 1)));
			List<InboundMessage> result = new ArrayList<>(records.count());
			for (ConsumerRecord<String, String> record : records) {
				InboundMessage message = new InboundMessage();
				message.setBody(record.value());
				message.setDeliveryTime(record.timestamp());
				// The id is built from the record's position, so topic orders, partition 2, offset
				// 17 gives orders-2-17.
				message.setMessageId(record.topic() + "-" + record.partition() + "-" + record.offset());
				if (record.key() != null) {
					message.addHeaderProperty("recordKey", record.key());
				}
				message.addHeaderProperty("kafka.topic", record.topic());
				message.addHeaderProperty("kafka.partition", Integer.toString(record.partition()));
				message.addHeaderProperty("kafka.offset", Long.toString(record.offset()));
				MessageHeaders.copyFromKafka(record.headers(), message);
				result.add(message);
			}
			// Offsets are committed only when this is enabled and something was read; otherwise,
			// with the default consumer settings, the next call for the same group returns these
			// records again.
			if (config.commitAfterPoll() && !records.isEmpty()) {
				consumer.commitSync();
			}
			return result;
		}
	}

	@Override
	public List<InboundMessage> readMessages(String destination, int timeout) {
		return subscribe(destination, timeout);
	}

	@Override
	public List<String> getListOfQueues() {
		return Collections.emptyList();
	}

	@Override
	public List<String> getListOfTopics() {
		try (AdminClient admin = AdminClient.create(config.adminProperties())) {
			// Any failure, including the admin timeout, is rethrown as IllegalStateException, and
			// the admin client is closed either way.
			return new ArrayList<>(admin.listTopics().names().get(config.adminTimeout().toMillis(), TimeUnit.MILLISECONDS));
		} catch (Exception exception) {
			throw new IllegalStateException("Unable to list Kafka topics", exception);
		}
	}

	@Override
	public List<InboundMessage> browseQueueMessages(String queue) {
		return unsupported("Kafka has no queue browse operation");
	}

	@Override
	public List<InboundMessage> browseTopicMessages(String topic) {
		return unsupported("Topic browsing requires an explicit isolated consumer policy");
	}

	@Override
	public void createConnection() {
		if (this.producer == null) {
			createProducer();
		}
	}

	@Override
	public void resetConnection() {
		// Flushes and closes the current producer, then builds a new one from the same
		// configuration.
		shutdown();
		createProducer();
	}

	@Override
	public void closeConnection() {
		shutdown();
	}

	public synchronized void shutdown() {
		if (this.producer != null) {
			// Flushing first sends buffered records before close waits at most deliveryTimeout.
			this.producer.flush();
			this.producer.close(config.deliveryTimeout());
			this.producer = null;
		}
	}

	private synchronized void createProducer() {
		if (this.producer == null) {
			this.producer = new KafkaProducer<>(config.producerProperties());
		}
	}

	/**
	 * The generic return type lets callers use it as a return expression of any type; it never
	 * returns.
	 */
	private static <T> T unsupported(String message) {
		throw new UnsupportedOperationException(message);
	}
}
