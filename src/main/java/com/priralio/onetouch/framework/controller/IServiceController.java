/*
 * Maps one accepted client socket to the message produced for it; how to read and reply is left to
 * implementations.
 */
package com.priralio.onetouch.framework.controller;

import com.priralio.onetouch.framework.message.IMessage;

import java.net.Socket;

/**
 * Serves one accepted connection
 * (DefaultServiceControllerImpl).
 */
public interface IServiceController {

	IMessage handle(Socket socket);
}
