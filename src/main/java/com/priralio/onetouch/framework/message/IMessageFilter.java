/*
 * A filter may return its input unchanged or a different message.
 */
package com.priralio.onetouch.framework.message;

/**
 * A step DefaultServiceControllerImpl runs on
 * the request before the handler or on the reply after it; the returned message replaces the one
 * passed in.
 */
public interface IMessageFilter {

	IMessage filterMessage(IMessage message);
}
