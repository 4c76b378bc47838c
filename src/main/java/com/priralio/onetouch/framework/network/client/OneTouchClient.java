/*
 * Sends one NetMessage over a new blocking TCP connection and parses the single reply with
 * RequestMessageParser. The two overloads differ only in what they hand the parser: the first
 * passes null password and iv, the second passes the caller's values. Timeouts of zero or less
 * leave the socket's defaults in place.
 */
package com.priralio.onetouch.framework.network.client;

import com.priralio.onetouch.framework.message.MessageException;
import com.priralio.onetouch.framework.network.message.NetMessage;
import com.priralio.onetouch.framework.network.message.RequestMessageParser;
import com.priralio.onetouch.framework.util.LogUtil;
import com.priralio.onetouch.framework.util.Logger;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

public class OneTouchClient {

    private static final String TAG = OneTouchClient.class.getSimpleName();

    /**
     * One request and one reply per connection; the socket is closed after every call. A failure
     * to connect, send or parse the reply is logged and thrown to the caller.
     */
    public static NetMessage send(String serverIp, int serverPort, int conTimeout, int socketTimeout, NetMessage msg)
            throws IOException, MessageException {
        LogUtil.d("> connecting server... " + serverIp + ":" + serverPort + ", conTimeout: " + conTimeout + ", socketTimeout: " + socketTimeout);
        InetSocketAddress isa = new InetSocketAddress(serverIp, serverPort);
        SocketChannel channel = SocketChannel.open();
        // Blocking mode lets the plain Socket connect and stream calls work on the channel's
        // socket.
        channel.configureBlocking(true);
        Socket socket = channel.socket();
        BufferedOutputStream bos = null;
        NetMessage res = null;

        try {
            // soTimeout
            if (socketTimeout > 0) {
                // Set before connecting so the reply read inside the parser is bounded; zero or
                // less keeps the socket's default.
                socket.setSoTimeout(socketTimeout);
            }
            // connect
            if (conTimeout > 0) {
                // Connect timeout in milliseconds; with zero or less the connect call has no
                // explicit timeout.
                socket.connect(isa, conTimeout);
            } else {
                socket.connect(isa);
            }

            LogUtil.d("> connected: " + isa);

            bos = new BufferedOutputStream(socket.getOutputStream());
            bos.write(msg.getRawData());
            // Without the flush the buffered request could stay unsent while the parser waits for
            // a reply.
            bos.flush();

            // Reads the reply from the same socket before it is closed, with no password or iv.
            res = (NetMessage) RequestMessageParser.getInstance().parseMessage(socket, null, null);
        } catch (Exception e) {

            Logger.e(TAG, "send Exception=" + e);
            // Precise rethrow lets only IOException or MessageException reach the caller after
            // logging.
            throw e;
        } finally {
            if( socket != null )
            {
                // Closing the socket also closes its channel and the output stream, so bos is not
                // closed separately.
                socket.close();
            }
        }

        return res;
    }
    public static NetMessage send(String serverIp, int serverPort, int conTimeout, int socketTimeout, NetMessage msg,
    		String password, String iv)
    		throws IOException, MessageException {
    	LogUtil.d("> connecting server... " + serverIp + ":" + serverPort + ", conTimeout: " + conTimeout + ", socketTimeout: " + socketTimeout);
    	InetSocketAddress isa = new InetSocketAddress(serverIp, serverPort);
    	SocketChannel channel = SocketChannel.open();
    	channel.configureBlocking(true);
    	Socket socket = channel.socket();
    	BufferedOutputStream bos = null;
    	NetMessage res = null;

    	try {
    		// soTimeout
    		if (socketTimeout > 0) {
    			socket.setSoTimeout(socketTimeout);
    		}
    		// connect
    		if (conTimeout > 0) {
    			socket.connect(isa, conTimeout);
    		} else {
    			socket.connect(isa);
    		}

    		LogUtil.d("> connected: " + isa);

    		bos = new BufferedOutputStream(socket.getOutputStream());
    		bos.write(msg.getRawData());
    		bos.flush();

    		// Same sequence as the overload above, but the parser receives the caller's password
    		// and iv.
    		res = (NetMessage) RequestMessageParser.getInstance().parseMessage(socket, password,iv);
    	} catch (Exception e) {
    		Logger.e(TAG, "send Exception=" + e);
    		throw e;
    	}finally {
    		if( socket != null )
    		{
    			socket.close();
    		}
    	}

    	return res;
    }
}
