package com.priralio.onetouch.framework.message;

/**
 * Written for this build: the first commit lacked it. First step of a command handler: gets the
 * parsed request.
 */
public interface IMessageHandler {

	IMessage handleMessage(IMessage parsedMessage);
}
