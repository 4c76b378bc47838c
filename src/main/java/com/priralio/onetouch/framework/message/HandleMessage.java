/*
 * Pairs a request with the reply built for it. Both start null and are set separately. Because the
 * pair is itself an IMessage, it can pass through the same message interfaces.
 */
package com.priralio.onetouch.framework.message;

/**
 * The request and reply of one exchange.
 */
public class HandleMessage implements IMessage {

	private IMessage requestMessage;

	private IMessage responseMessage;

	public IMessage getRequestMessage() {
		return requestMessage;
	}

	public void setRequestMessage(IMessage requestMessage) {
		this.requestMessage = requestMessage;
	}

	public IMessage getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(IMessage responseMessage) {
		this.responseMessage = responseMessage;
	}
}
