/*
 * Holds a body, identifiers, delivery time and header properties; getHeaderProperies returns the
 * insertion-ordered map itself.
 */
package com.orchestranetworks.ps.messaging;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the host framework's message: a body, its identifiers and header properties.
 */
public abstract class Message {
	private final Map<String, Object> headerProperties = new LinkedHashMap<>();
	private String body;
	private String messageId;
	private String correlationID;
	private String type;
	private long deliveryTime;

	public String getBody() {
		return this.body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getMessageId() {
		return this.messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getCorrelationID() {
		return this.correlationID;
	}

	public void setCorrelationID(String correlationID) {
		this.correlationID = correlationID;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setDeliveryTime(long deliveryTime) {
		this.deliveryTime = deliveryTime;
	}

	public Map<String, Object> getHeaderProperies() {
		return this.headerProperties;
	}

	public String getHeaderProperty(String name) {
		return Objects.toString(this.headerProperties.get(name), null);
	}

	public void addHeaderProperty(String name, Object value) {
		this.headerProperties.put(name, value);
	}
}
