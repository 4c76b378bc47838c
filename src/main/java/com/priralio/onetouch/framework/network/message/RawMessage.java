/*
 * The array is stored and returned by reference, so a caller that changes it changes the message.
 */
package com.priralio.onetouch.framework.network.message;

/**
 * Holds a message's bytes; Header and
 * NetMessage build theirs from their fields in getRawData.
 */
public class RawMessage {

	protected byte[] raw;

	public byte[] getRawData() {
		return raw;
	}

	public void setRawData(byte[] raw) {
		this.raw = raw;
	}
}
