/*
 * Builds encrypted OneTouch request messages and sends one of them to a set-top box over TCP. The
 * static get*DataPack factories each turn their arguments into a key=value text and pass it to
 * getDataPack. getDataPack sets the protocol, wraps the AES-encrypted bytes in a NetMessage with a
 * fixed header and stores it in a new DataPack. An instance built from that pack and a listener is
 * then run as a Runnable. It connects to the pack's IP on ONETOUCH_SERVER_PORT, writes the
 * request, parses one reply and hands it to the listener, or hands it null on failure.
 */
package com.priralio.alonelisten.manager.onetouch;

import android.os.Build;

import com.priralio.alonelisten.utils.LogUtil;
import com.priralio.alonelisten.utils.SafetyUtil;
import com.priralio.onetouch.framework.network.NetStateManager;
import com.priralio.onetouch.framework.network.message.Body;
import com.priralio.onetouch.framework.network.message.Header;
import com.priralio.onetouch.framework.network.message.NetMessage;
import com.priralio.onetouch.framework.network.message.RequestMessageParser;
import com.priralio.onetouch.framework.util.Aes;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.channels.SocketChannel;

public class OneTouchConnection implements Runnable{
	
	/**
	 * result is called on whichever thread executes run. It receives null when connecting, sending
	 * or parsing failed.
	 */
	public interface OneTouchConnectionListener{
		
		void result(NetMessage resData);
	}

	public static final int ONETOUCH_SERVER_PORT = 20202;

	public static final String ONETOUCH_COMMAND_HELLO = "A000";
	public static final String ONETOUCH_COMMAND_TEST = "C000";
	public static final String ONETOUCH_COMMAND_REMODIO = "R000";
	public static final String ONETOUCH_COMMAND_REMOTE_CONTROL = "R001";
	public static final String ONETOUCH_COMMAND_REMODIO_CNT = "R002";
	public static final String ONETOUCH_COMMAND_READY_BY_REMODIO = "R003";
	public static final String ONETOUCH_COMMAND_STB_LOG = "R004";

	public static final int ONETOUCH_PROTOCOL_SEARCH = 1001;
	public static final int ONETOUCH_PROTOCOL_REMODIO = 1002;
	public static final int ONETOUCH_PROTOCOL_REMOTE_CONTROL = 1003;
	public static final int ONETOUCH_PROTOCOL_REMODIO_COUNT = 1004;
	public static final int ONETOUCH_PROTOCOL_READY_BY_REMODIO = 1005;
	public final static int ONETOUCH_PROTOCOL_STB_LOG = 1006;
	public final static int ONETOUCH_PROTOCOL_TEST = 9999;

	
	/**
	 * Both values are in milliseconds. Connecting may take at most 5 s, and each blocking read of
	 * the reply may wait at most 5 s.
	 */
	public static final int CONNECT_TIMEOUT = 5000;
	public static final int SOCKET_TIMEOUT = 5000;

	private DataPack mDataPack;
	private OneTouchConnectionListener mConnectionListener;
	
	
	/**
	 * Fields are joined as an &-separated query. The phone's own address comes from
	 * NetStateManager and its model from Build.MODEL, and neither is URL-encoded.
	 */
	public static DataPack getSearchDataPack(String ip){
		String data = "ID=REMOCON" + 
				"&DEVICE_TYPE=101" + 
				"&IP=" + NetStateManager.getInstance().getLocalIpAddress(1, true) +
				"&DEVICE_NAME=" + Build.MODEL +
				"&APP_VER=01.00.01";

		return getDataPack(ONETOUCH_PROTOCOL_SEARCH, ip, data);
	}

	/**
	 * true sends "REMODIO=S" and false sends "REMODIO=E", both under protocol 1002, which maps to
	 * command "R000".
	 */
	public static DataPack getRemodioDataPack(String ip, boolean isRemodio) {
		String data;
		if (isRemodio) {
			data = "REMODIO=S";
		}else{
			data = "REMODIO=E";
		}
		return getDataPack(ONETOUCH_PROTOCOL_REMODIO, ip, data);
	}
	
	public static DataPack getRemodioStateDataPack(String ip){
		String data = "REMODIO=CHECK";
		return getDataPack(ONETOUCH_PROTOCOL_READY_BY_REMODIO, ip, data);
	}
	
	public static DataPack getRemodioServiceCountDataPack(String ip){
		String data = "REMODIO_PLAY_COUNT";
		return getDataPack(ONETOUCH_PROTOCOL_REMODIO_COUNT, ip, data);
	}
	
	/**
	 * The key, key-event, character and string packs all use protocol REMOTE_CONTROL (command
	 * "R001"). They differ only in the field names inside the encrypted body.
	 */
	public static DataPack getKeyDataPack(String ip, int keyCode){
		String data = "KEY_CODE=" + keyCode;
		return getDataPack(ONETOUCH_PROTOCOL_REMOTE_CONTROL, ip, data);
	}
	

	public static DataPack getKeyEventDataPack(String ip, int keyEventCode, int keyEventAction) {

		String data = "KEY_EVENT_CODE=" + keyEventCode + "&KEY_EVENT_ACTION=" + keyEventAction;

		return getDataPack(ONETOUCH_PROTOCOL_REMOTE_CONTROL, ip, data);
	}

	public static DataPack getCharacterDataPack(String ip, String character){
		String data = "KEY_CHARACTER=" + character;
		return getDataPack(ONETOUCH_PROTOCOL_REMOTE_CONTROL, ip, data);
	}
	
	public static DataPack getStringDataPack(String ip, String str){
		
		String data = null;
		try {
			// Encoding keeps '&' and '=' in the text from splitting the body's pairs. For example,
			// "a b&c" becomes "a+b%26c".
			data = "KEY_STRING=" + URLEncoder.encode(str,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		LogUtil.d("say", data);			
		return getDataPack(ONETOUCH_PROTOCOL_REMOTE_CONTROL, ip, data);
	}


	public static DataPack getStbLogDataPack(String ip, String strLog){
		// strLog is inserted as it is, without URL encoding.
		String data = "LOG_STRING=" + strLog;
		LogUtil.d("say", data);
		return getDataPack(ONETOUCH_PROTOCOL_STB_LOG, ip, data);
	}

	public static DataPack getDataPack(int protocol, String ip, String data){
		DataPack dataPack = new DataPack();
		// Must come before header.setCommand below, because that reads the command which
		// setProtocol derives.
		dataPack.setProtocol(protocol);
		dataPack.setIp(ip);

		Header header = new Header();
		header.setVersion(1);
		header.setType(1);
		header.setStatus("0000");
		header.setReserved("0");
		header.setCommand(dataPack.getCommand());
		
		Body body = new Body();
		try{
			// data.getBytes uses the platform default charset, and the key comes from SafetyUtil.
			// An exception here is only logged, and building continues.
			body.setRawData(Aes.encrypt(data.getBytes(), SafetyUtil.getKey()));
		}catch(Exception e){
			LogUtil.e("getDataPack", e.getMessage());
		}
		// bodyLength is the size of the encrypted bytes, not of the plain text.
		header.setBodyLength(body.getRawData().length);
		
		
		NetMessage netMsg = new NetMessage();
		netMsg.setHeader(header);
		netMsg.setBody(body);
		
		dataPack.setRequestData(netMsg);
		
		return dataPack;
	}
	
	public OneTouchConnection(DataPack sendData,  OneTouchConnectionListener connectionListener){
		mDataPack = sendData;
		mConnectionListener = connectionListener;
	}

	@Override
	public void run() {
		LogUtil.d("OneTouchConnection", "> connecting server... " +  
				mDataPack.getIp() + ":" + ONETOUCH_SERVER_PORT + ", " +
				"conTimeout: " + CONNECT_TIMEOUT + ", socketTimeout: " + SOCKET_TIMEOUT);
		NetMessage resData = null;
		Socket sock = null;
		InetSocketAddress socketAddress = new InetSocketAddress(mDataPack.getIp(), ONETOUCH_SERVER_PORT);
		NetMessage reqData = mDataPack.getRequestData();
		
		try {
			// A blocking channel is used so the socket behaves like a plain stream socket for
			// connect, write and the parser's reads.
			SocketChannel chan = SocketChannel.open();
			chan.configureBlocking(true);
			sock = chan.socket();
			
			try{
				// Set before connect, so the reads inside parseMessage give up after
				// SOCKET_TIMEOUT. The resulting exception is caught below and resData stays null.
				sock.setSoTimeout(SOCKET_TIMEOUT);
				sock.connect(socketAddress, CONNECT_TIMEOUT);
				
				LogUtil.d("OneTouchConnection" , "> connected: " + socketAddress);
				
				BufferedOutputStream outStream = new BufferedOutputStream(sock.getOutputStream());
				// The header and encrypted body go out as one buffered write. flush pushes them
				// before the reply is awaited.
				outStream.write((reqData.getRawData()));
				outStream.flush();			
				
				resData = (NetMessage) RequestMessageParser.getInstance().parseMessage(sock, null, null);
			}catch (Exception e) {
				LogUtil.e("OneTouchConnection", "send Exception = "+e);
			}finally{
                // Runs on success and on failure. An IOException from close falls to the outer
                // catch.
                if(sock != null)sock.close();				
			}
		} catch (IOException e) {
			LogUtil.e("OneTouchConnection", e.getMessage());
		}
		
		// Reached after both success and failure, so the caller learns the outcome only through
		// this call.
		if(mConnectionListener != null){
			mConnectionListener.result(resData);
		}
	}



}
