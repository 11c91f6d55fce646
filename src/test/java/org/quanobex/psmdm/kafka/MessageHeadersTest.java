/*
 * copyToKafka writes the correlation id as a correlationId header and each header property as a
 * string, so the count 3 becomes "3", and it drops properties whose value is null. copyFromKafka
 * reads a Kafka header with a null value as an empty string.
 */
package org.quanobex.psmdm.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.orchestranetworks.ps.messaging.InboundMessage;
import com.orchestranetworks.ps.messaging.OutboundMessage;

import java.util.Map;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.jupiter.api.Test;

class MessageHeadersTest {
	@Test
	void nullValuesAreSkippedAndANullKafkaHeaderIsReadAsEmpty() {
		OutboundMessage message = new OutboundMessage();
		message.setCorrelationID("c1");
		message.addHeaderProperty("source", "shop");
		message.addHeaderProperty("count", 3);
		message.addHeaderProperty("unset", null);
		Headers headers = new RecordHeaders();
		MessageHeaders.copyToKafka(message, headers);
		// Added after copyToKafka, so only the reading side meets the null value.
		headers.add("empty", null);
		InboundMessage inbound = new InboundMessage();
		MessageHeaders.copyFromKafka(headers, inbound);
		assertEquals(Map.of("correlationId", "c1", "source", "shop", "count", "3", "empty", ""),
				inbound.getHeaderProperies());
	}
}
