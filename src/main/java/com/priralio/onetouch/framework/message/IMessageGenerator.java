/*
 * The only step that can fail, signalling with MessageException instead of returning a message.
 */
package com.priralio.onetouch.framework.message;

/**
 * Second step of a command handler: gets the
 * HandleMessage holding the request and returns the reply.
 */
public interface IMessageGenerator {

	IMessage generateMessage(IMessage handledMessage) throws MessageException;
}
