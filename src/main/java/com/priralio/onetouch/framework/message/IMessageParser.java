/*
 * The file path and data type go to the implementation along with the socket; a failure throws
 * MessageException.
 */
package com.priralio.onetouch.framework.message;

import java.net.Socket;

/**
 * Reads one message from a socket
 * (RequestMessageParser).
 */
public interface IMessageParser {

	IMessage parseMessage(Socket socket, String filePath, String dataType) throws MessageException;
}
