/*
 * clone copies the byte array, so a clone never shares bytes with its source, and a null array
 * stays null.
 */
package com.priralio.onetouch.framework.network.message;

import com.priralio.onetouch.framework.message.IMessage;

/**
 * The body bytes that follow the header, as
 * they go on the wire (the OneTouch callers store the AES-encrypted text here).
 */
public class Body extends RawMessage implements IMessage {

	public Body() {
	}

	@Override
	public Body clone() {
		Body body = new Body();
		body.setRawData(raw == null ? null : raw.clone());
		return body;
	}
}
