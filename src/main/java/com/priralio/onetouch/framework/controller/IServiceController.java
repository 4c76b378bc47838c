package com.priralio.onetouch.framework.controller;

import com.priralio.onetouch.framework.message.IMessage;

import java.net.Socket;

/**
 * Written for this build: the first commit lacked it. Serves one accepted connection
 * (DefaultServiceControllerImpl).
 */
public interface IServiceController {

	IMessage handle(Socket socket);
}
