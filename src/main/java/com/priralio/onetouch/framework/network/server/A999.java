/*
 * Answers a request by turning the request message itself into the response. handleMessage returns
 * its input unchanged. generateMessage edits the stored request's header and body in place, so the
 * request and the response are the same object.
 */
package com.priralio.onetouch.framework.network.server;

import com.priralio.onetouch.framework.message.HandleMessage;
import com.priralio.onetouch.framework.message.IMessage;
import com.priralio.onetouch.framework.message.IMessageGenerator;
import com.priralio.onetouch.framework.message.IMessageHandler;
import com.priralio.onetouch.framework.message.MessageException;
import com.priralio.onetouch.framework.network.message.Header;
import com.priralio.onetouch.framework.network.message.NetMessage;
import com.priralio.onetouch.framework.util.StringUtil;

public class A999 implements IMessageHandler, IMessageGenerator {

	@Override
	public IMessage handleMessage(IMessage parsedMessage) {
		return parsedMessage;
	}

	@Override
	public IMessage generateMessage(IMessage handledMessage)
			throws MessageException {
		// The argument must be a HandleMessage whose request is a NetMessage, as the service
		// controller supplies.
		NetMessage outMsg = (NetMessage) ((HandleMessage) handledMessage).getRequestMessage();
		outMsg.getHeader().setType(Header.PACKET_VALUE_TYPE_RESPONSE);
		// The status is built from 0 at the 4-character status width.
		outMsg.getHeader().setStatus(StringUtil.addZeroStart(0, Header.PACKET_LENGTH_STATUS));
		// The length 2 matches the two bytes of "OK" written into the body, which the parser
		// always creates.
		outMsg.getHeader().setBodyLength("OK".length());
		outMsg.getBody().setRawData("OK".getBytes());
		return outMsg;
	}

}
