/*
 * Declares no checked exception, unlike IMessageGenerator's step.
 */
package com.priralio.onetouch.framework.message;

/**
 * First step of a command handler: gets the
 * parsed request.
 */
public interface IMessageHandler {

	IMessage handleMessage(IMessage parsedMessage);
}
