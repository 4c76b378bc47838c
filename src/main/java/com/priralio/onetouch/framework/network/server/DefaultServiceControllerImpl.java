/*
 * Serves one request per call to handle. It requires a parser and a command table, parses the
 * socket input into a NetMessage, records the remote address and runs the before-filters. It then
 * looks up the handler class for the command, creates it by reflection and calls handleMessage and
 * then generateMessage. After-filters run on the response except for six commands. If no response
 * exists when an exception is caught, an error response is built. The finally block writes the
 * response to the socket and closes the stream, and the HandleMessage holding request and response
 * is returned.
 */
package com.priralio.onetouch.framework.network.server;

import com.priralio.onetouch.framework.controller.IServiceController;
import com.priralio.onetouch.framework.message.HandleMessage;
import com.priralio.onetouch.framework.message.IMessage;
import com.priralio.onetouch.framework.message.IMessageFilter;
import com.priralio.onetouch.framework.message.IMessageParser;
import com.priralio.onetouch.framework.message.MessageException;
import com.priralio.onetouch.framework.network.message.Body;
import com.priralio.onetouch.framework.network.message.Header;
import com.priralio.onetouch.framework.network.message.NetMessage;
import com.priralio.onetouch.framework.util.LogUtil;
import com.priralio.onetouch.framework.util.Logger;
import com.priralio.onetouch.framework.util.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Network Message Service
 *
 *
 */
public class DefaultServiceControllerImpl implements IServiceController {

	public static String TAG = DefaultServiceControllerImpl.class.getSimpleName();
	private IMessageParser messageParser;
	/**
	 * Maps a 4-character command string to the fully qualified name of its handler class.
	 */
	private Hashtable<String, String> htCommand;
	/**
	 * Filters run in insertion order, and each receives the previous filter's output.
	 */
	private ArrayList<IMessageFilter> flBeforeAction = new ArrayList<IMessageFilter>();
	private ArrayList<IMessageFilter> flAfterAction = new ArrayList<IMessageFilter>();

	public IMessageParser getMessageParser() {
		return messageParser;
	}

	public void setRequestMessageParser(IMessageParser messageParser) {
		this.messageParser = messageParser;
	}

	public Hashtable<String, String> getCommandTable() {
		return htCommand;
	}

	public void setCommandTable(Hashtable<String, String> htCommand) {
		this.htCommand = htCommand;
	}

	public boolean addFilterBeforeAction(IMessageFilter pre) {
		return flBeforeAction.add(pre);
	}

	public boolean addFilterAfterAction(IMessageFilter post) {
		return flAfterAction.add(post);
	}

	@Override
	public IMessage handle(Socket socket) {

		NetMessage inMsg = null;
		IMessage outMsg = null;
		OutputStream os = null;
		HandleMessage handledMessage = new HandleMessage();
		try {
			if(messageParser == null){
				throw new MessageException("System error: Message parser NOT exist.", 9001);
			}
			if(htCommand == null){
				throw new MessageException("System error: Command list NOT exist.", 9002);
			}

			// Passing a null file path makes the parser read the whole body into memory.
			inMsg = (NetMessage) messageParser.parseMessage(socket, null, null);

			// The host is set before the filters run, so they can see it.
			inMsg.setHost(socket.getInetAddress().getHostAddress());
			Logger.d(TAG, "remote IP: " + inMsg.getHost());
			for(IMessageFilter filter : flBeforeAction){
				inMsg = (NetMessage) filter.filterMessage(inMsg);
			}

			handledMessage.setRequestMessage(inMsg);
			String handlerClassName = htCommand.get(inMsg.getHeader().getCommand());
			// An unknown command is answered with status 1001, the same as malformed data.
			if(handlerClassName == null){
				throw new MessageException("Request message data error: The value is NOT supported value: COMMAND", 1001);
			}
			String command = inMsg.getHeader().getCommand();

			Class handler = null;
			try{
				handler = Class.forName(handlerClassName);
			}catch(ClassNotFoundException e){
				throw new MessageException("Request message data error: The value is NOT supported value: COMMAND", 1001);
			}
			// A new handler is created per request through its no-argument constructor. The value
			// returned by handleMessage is not used; generateMessage gives the response.
			Object handlerInstance = handler.newInstance();
			// The handler needs an accessible no-argument constructor. Both methods are found by
			// name with a single IMessage parameter.
			outMsg = (IMessage) handler.getMethod("handleMessage", new Class[]{IMessage.class}).invoke(handlerInstance, inMsg);
			// generateMessage receives handledMessage rather than inMsg, so it can reach the
			// request through getRequestMessage.
			outMsg = (IMessage) handler.getMethod("generateMessage", new Class[]{IMessage.class}).invoke(handlerInstance, handledMessage);

			handledMessage.setResponseMessage(outMsg);

			// For S101 to S104, S108 and S109 the response is sent exactly as generateMessage
			// returned it.
			if(!command.equals("S101")
					&&!command.equals("S102")
					&&!command.equals("S103")
					&&!command.equals("S104")
					&&!command.equals("S108")
					&&!command.equals("S109")){
				for(IMessageFilter filter : flAfterAction){
					outMsg = filter.filterMessage(outMsg);
				}
				handledMessage.setResponseMessage(outMsg);
			}else{
				LogUtil.d(">>> Do not Filter");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any other error, such as a handler's own exception (wrapped by reflection), is answered
			// the same way as a system error with status 9000 and the cause's text.
			if (!(e instanceof MessageException)) {
				e = new MessageException(e instanceof InvocationTargetException ? e.getCause() : e, 9000);
			}
			// The error reply is built only if no response is set. A failure in an after-filter
			// therefore sends the unfiltered response stored earlier.
			if (e instanceof MessageException && handledMessage.getResponseMessage() == null) {
				Header outHeader = new Header();
				// Error replies always use version 1, command "9999" and reserved "0", with the
				// exception text as the body.
				outHeader.setVersion(Header.MESSAGE_VERSION);
				outHeader.setType(Header.PACKET_VALUE_TYPE_RESPONSE);
				outHeader.setCommand("9999");
				// For example, a missing parser gives status 9001 and a missing command table
				// 9002.
				outHeader.setStatus(StringUtil.addZeroStart((((MessageException) e).getStatus()), Header.PACKET_LENGTH_STATUS));
				outHeader.setBodyLength(e.getMessage().length());
				outHeader.setReserved("0");
				Body outBody = new Body();
				outBody.setRawData(e.getMessage().getBytes());

				outMsg = new NetMessage();
				((NetMessage)outMsg).setHeader(outHeader);
				((NetMessage)outMsg).setBody(outBody);
				handledMessage.setResponseMessage(outMsg);
			}
		}
		finally {
			try {
				os = socket.getOutputStream();
				// Write failures are only printed. Closing a socket's output stream also closes
				// the socket, so each connection carries a single request.
				os.write(((NetMessage)handledMessage.getResponseMessage()).getRawData());
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The HandleMessage is returned rather than the response alone, so the caller gets both
		// the request and the response.
		return handledMessage;
	}

}
