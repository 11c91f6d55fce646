/*
 * Copies message metadata to and from Kafka record headers as UTF-8 bytes.
 */
package org.quanobex.psmdm.kafka;

import com.orchestranetworks.ps.messaging.Message;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.kafka.common.header.Headers;

final class MessageHeaders {
	private MessageHeaders() {
	}

	static void copyToKafka(Message message, Headers target) {
		add(target, "correlationId", message.getCorrelationID());
		add(target, "messageId", message.getMessageId());
		add(target, "type", message.getType());
		// Header properties follow the three fixed fields and are appended rather than replaced,
		// so a property such as recordKey is also sent as a header.
		for (Map.Entry<String, Object> entry : message.getHeaderProperies().entrySet()) {
			if (entry.getValue() != null) {
				add(target, entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
	}

	/**
	 * A null header value comes back as an empty string, and non-null bytes are decoded as UTF-8.
	 */
	static void copyFromKafka(Headers source, Message target) {
		source.forEach(header -> target.addHeaderProperty(
				header.key(),
				header.value() == null ? "" : new String(header.value(), StandardCharsets.UTF_8)));
	}

	private static void add(Headers headers, String key, String value) {
		if (value != null) {
			headers.add(key, value.getBytes(StandardCharsets.UTF_8));
		}
	}
}
