/*
 * Holds one network message: a header, an optional body, and the remote host address that the
 * controller sets after parsing. getRawData joins the header bytes and the body bytes (none when
 * the body is null) and stores the result in the inherited raw field before returning it. clone
 * copies the header and the body but not the host.
 */
package com.priralio.onetouch.framework.network.message;

import com.priralio.onetouch.framework.message.IMessage;

public class NetMessage extends RawMessage implements IMessage {

	private static final String TAG = NetMessage.class.getSimpleName();

	private Header header;

	private Body body;

	private String host = null;

	public Header getHeader() {
		return header;
	}

	public void setHeader(Header header) {
		this.header = header;
	}

	public Body getBody() {
		return body;
	}

	public void setBody(Body body) {
		this.body = body;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(getHeader());
		sb.append("\n");
		sb.append(getBody());
		return sb.toString();
	}

	@Override
	public byte[] getRawData() {
		// The header must be set before this is called, because its bytes are always read.
		byte[] headerbyte = header.getRawData();
		byte[] bodyByte = body == null ? null : body.getRawData();

		// An 18-byte version-1 header with the 2-byte body "OK" gives a 20-byte array, and the
		// body starts at index 18.
		raw = new byte[headerbyte.length + (bodyByte == null ? 0 : bodyByte.length)];
		System.arraycopy(headerbyte, 0, raw, 0, headerbyte.length);
		if (bodyByte != null) {
			System.arraycopy(bodyByte, 0, raw, headerbyte.length, bodyByte.length);
		}
		return raw;
	}

	@Override
	public NetMessage clone(){
		NetMessage netMessage = new NetMessage();
		netMessage.setHeader(header.clone());
		netMessage.setBody(body == null ? null : body.clone());
		return netMessage;
	}
}
