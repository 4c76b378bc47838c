/*
 * Reads one request from a socket and builds a NetMessage from it. Header fields are read in a
 * fixed order (prefix, version, type, command, status, body length, reserved) into one buffer, and
 * each numeric field is checked as it is read. The version decides whether the body-length field
 * is 4 or 8 digits, and so whether the buffer is 18 or 22 bytes. The body is then read into
 * memory, exactly bodyLength bytes, or the rest of the stream is appended to a file. Every
 * IOException, end of stream included, comes out as a MessageException with status 1001.
 */
package com.priralio.onetouch.framework.network.message;

import com.priralio.onetouch.framework.message.IMessage;
import com.priralio.onetouch.framework.message.IMessageParser;
import com.priralio.onetouch.framework.message.MessageException;
import com.priralio.onetouch.framework.util.LogUtil;
import com.priralio.onetouch.framework.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class RequestMessageParser implements IMessageParser
{

	/**
	 * <B>method name: RequestMessageParser.</B> <BR>
	 * <B>method purpose: private constructor, use getInstance().</B> <BR>
	 *
	 */
	private RequestMessageParser()
	{
	}

	public static String TAG = RequestMessageParser.class.getSimpleName();
	public static RequestMessageParser instance = null;

	public static RequestMessageParser getInstance()
	{
		// The single instance is created on the first call and returned on every later call.
		if (instance == null)
			instance = new RequestMessageParser();
		return instance;
	}

	/**
	 *
	 * <B>method name: parseMessage</B> <BR>
	 * <B>method purpose: parse message, check message's error.</B> <BR>
	 * <B>return contents: NetMessage</B> <BR>
	 *
	 * @param socket
	 * @param filePath
	 * @param dataType
	 * @return message
	 * @throws MessageException
	 */
	@Override
	public IMessage parseMessage(Socket socket, String filePath, String dataType) throws MessageException
	{
		InputStream is = null;
		try
		{
			is = socket.getInputStream();
		}
		catch (IOException e)
		{
			// A socket whose input stream cannot be opened is reported with the same status 1001
			// as malformed data.
			e.printStackTrace();
			throw new MessageException(e, 1001);
		}
		try
		{
			DataInputStream dis = null;
			// The buffer is sized for a version-1 header. It is replaced by a 22-byte buffer once
			// version 2 is read.
			byte packetBuf[] = new byte[Header.PACKET_LENGTH_HEADER];
			int packetLen = 0;
			int offset = 0;
			NetMessage netMsg = null;
			dis = new DataInputStream(is);

			// =====================================================
			// PREFIX(2 byte:OT);
			packetLen = Header.PACKET_LENGTH_PREFIX;
			// readFully blocks until both bytes arrive. If the stream ends first it throws
			// EOFException, which the outer catch turns into status 1001.
			dis.readFully(packetBuf, offset, Header.PACKET_LENGTH_PREFIX);
			String prefixStr = new String(packetBuf, offset, Header.PACKET_LENGTH_PREFIX);
			LogUtil.d(">>> read PREFIX bytes: " + prefixStr);
			// The prefix must be exactly "OT", the same literal Header.getRawData writes.
			if (!prefixStr.equals("OT")){
				throw new MessageException("Request message data error: This is NOT valid message: PREFIX", 1001);
			}
			offset += packetLen;

			// =====================================================
			// VERSION(02 byte:number)
			packetLen = Header.PACKET_LENGTH_VERSION;
			dis.readFully(packetBuf, offset, Header.PACKET_LENGTH_VERSION);
			String versionStr = new String(packetBuf, offset, Header.PACKET_LENGTH_VERSION); // received MESSAGE_VERSION
			LogUtil.d(">>> read VERSION bytes: " + versionStr);
			if(!StringUtil.isNumbericInteger(versionStr)){
				throw new MessageException("Request message data error: The value is NOT supported value: VERSION", 1001);
			}
			// After the numeric check, "01" parses to 1 and "02" to 2; any other value is refused
			// just below.
			int version = Integer.parseInt(versionStr);
			if(version != Header.MESSAGE_VERSION && version != Header.SOFTREMOCON_MESSAGE_VERSION){
				throw new MessageException("Request message data error: The value is NOT supported value: VERSION", 1001);
			}
			if(version == Header.SOFTREMOCON_MESSAGE_VERSION){
				byte packetBuftmp[] = new byte[Header.PACKET_LENGTH_HEADER_V02];
				// offset += packetLen both advances offset from 2 to 4 and supplies the copy
				// length, so bytes 0 to 3 ("OT" and the version) move into the larger buffer.
				System.arraycopy(packetBuf, 0, packetBuftmp, 0, (offset+=packetLen));
				packetBuf = packetBuftmp;
			}else{
				offset += packetLen;
			}

			// =====================================================
			// TYPE(01 byte:1 or 2)
			packetLen = Header.PACKET_LENGTH_TYPE;
			dis.readFully(packetBuf, offset, Header.PACKET_LENGTH_TYPE);
			String typeStr = new String(packetBuf, offset, Header.PACKET_LENGTH_TYPE);
			LogUtil.d(">>> read TYPE bytes: " + typeStr);
			if(!StringUtil.isNumbericInteger(typeStr)){
				throw new MessageException("Request message data error: The value is NOT supported value: TYPE", 1001);
			}
			// The type is a single digit, and only 1 (request) or 2 (response) passes.
			int type = Integer.parseInt(typeStr);
			if(type != Header.PACKET_VALUE_TYPE_REQUEST && type != Header.PACKET_VALUE_TYPE_RESPONSE){
				throw new MessageException("Request message data error: The value is NOT supported value: TYPE", 1001);
			}
			offset += packetLen;

			// =====================================================
			// COMMAND(04 byte)
			packetLen = Header.PACKET_LENGTH_COMMAND;
			dis.readFully(packetBuf, offset, Header.PACKET_LENGTH_COMMAND);
			// Command and status are kept as raw 4-character strings and are not validated here.
			String command = new String(packetBuf, offset, Header.PACKET_LENGTH_COMMAND);
			LogUtil.d(">>> read COMMAND bytes: " + command);
			offset += packetLen;

			// =====================================================
			//STATUS(04 byte:0 or 1 or ...)
			packetLen = Header.PACKET_LENGTH_STATUS;
			dis.readFully(packetBuf, offset, Header.PACKET_LENGTH_STATUS);
			String status = new String(packetBuf, offset, Header.PACKET_LENGTH_STATUS);
			LogUtil.d(">>> read STATUS bytes: " + status);
			offset += packetLen;

			String bodyLengthStr = null;
			// For version 1 the length occupies bytes 13 to 16, and for version 2 bytes 13 to 20.
			// offset is not advanced until after the value is checked.
			if(Integer.parseInt(versionStr) == Header.MESSAGE_VERSION){
				// =====================================================
				// BODY LENGTH(04 byte:0~9999)
				dis.readFully(packetBuf, offset, Header.PACKET_LENGTH_BODY_LENGTH);
				bodyLengthStr = new String(packetBuf, offset, Header.PACKET_LENGTH_BODY_LENGTH);
				LogUtil.d(">>> read BODY_LENGTH bytes: " + bodyLengthStr);
			}else if(Integer.parseInt(versionStr) == Header.SOFTREMOCON_MESSAGE_VERSION){
				// =====================================================
				// BODY LENGTH(08 byte:0~99999999)
				dis.readFully(packetBuf, offset, Header.PACKET_LENGTH_BODY_LENGTH_V02);
				bodyLengthStr = new String(packetBuf, offset, Header.PACKET_LENGTH_BODY_LENGTH_V02);
				LogUtil.d(">>> read BODY_LENGTH bytes: " + bodyLengthStr);
			}

			if(!StringUtil.isNumbericInteger(bodyLengthStr)){
				throw new MessageException("Request message data error: The value is NOT supported value: BODY LENGTH", 1001);
			}
			int bodyLength = Integer.parseInt(bodyLengthStr);
			// A length below zero is refused. Zero is allowed and gives an empty body.
			if(bodyLength < 0){
				throw new MessageException("Request message data error: The value is NOT supported value: BODY LENGTH", 1001);
			}

			// =====================================================
			// RESERVED(01 byte:0-9)
			if(Integer.parseInt(versionStr) == Header.MESSAGE_VERSION){
				// Advancing past the length field here puts the reserved byte at index 17 for
				// version 1 or 21 for version 2, the last byte of each buffer.
				offset += Header.PACKET_LENGTH_BODY_LENGTH;
			}else if(Integer.parseInt(versionStr) == Header.SOFTREMOCON_MESSAGE_VERSION){
				offset += Header.PACKET_LENGTH_BODY_LENGTH_V02;
			}
			dis.readFully(packetBuf, offset, Header.PACKET_LENGTH_RESERVED);
			String reserved = new String(packetBuf, offset, Header.PACKET_LENGTH_RESERVED);
			LogUtil.d(">>> read RESERVED bytes: " + reserved);

			byte[] message = null;
			// The body is read into memory unless a file path is given together with dataType
			// "RAWDATA". dataType must not be null whenever filePath is set, because equals is
			// called on it.
			if(filePath == null || (filePath!=null && !dataType.equals("RAWDATA"))){
				// =====================================================
				// MESSAGE BUFFER
				ByteArrayOutputStream bodyStream = new ByteArrayOutputStream(Math.min(bodyLength, 8192));
				byte[] chunk = new byte[8192];
				for (int readLength = 0, tmpLenght = 0; readLength < bodyLength; readLength += tmpLenght) {
					tmpLenght = dis.read(chunk, 0, Math.min(chunk.length, bodyLength - readLength));
					if (tmpLenght < 0) {
						// A stream that ends before bodyLength bytes arrive fails here, and the
						// outer catch reports it as status 1001.
						throw new EOFException("Request message data error: BODY shorter than BODY LENGTH");
					}
					bodyStream.write(chunk, 0, tmpLenght);
				}
				message = bodyStream.toByteArray();
			}else{
				// write the rest of the stream to the file
				ByteBuffer buf = ByteBuffer.allocate(1024*1024);
				// getChannel is non-null only for sockets opened through a SocketChannel, so this
				// branch needs such a socket. Blocking mode makes read wait for data rather than
				// return 0.
				socket.getChannel().configureBlocking(true);
				// The file is opened in append mode, so existing content is kept. This branch
				// ignores bodyLength and copies until the stream ends.
				FileChannel fcout = new FileOutputStream(new File(filePath),true).getChannel();

				try{
					while(true){
						buf.clear();
					    int r = socket.getChannel().read(buf);
					    // flip limits the buffer to the r bytes just read, so that write sends
					    // only those bytes.
					    buf.flip();
					    if(r < 0){
					    	break;
					    }
						fcout.write(buf);
					}
				}finally{
					// Closing the channel also closes its FileOutputStream.
					fcout.close();
				}
			}

			// =====================================================
			// set HEADER
			Header header = new Header();
			header.setVersion(version);
			header.setType(type);
			header.setCommand(command);
			header.setStatus(status);
			header.setBodyLength(bodyLength);
			header.setReserved(reserved);
			// The header keeps the header bytes as received: 18 bytes for version 1, or the
			// enlarged 22-byte buffer for version 2.
			header.setRawData(packetBuf);

			// =====================================================
			// set BODY
			Body body = new Body();
			// In the file branch message stays null, so the body carries no bytes.
			body.setRawData(message);

			// =====================================================
			// set MESSAGE and HEADER and BODY
			netMsg = new NetMessage();
			netMsg.setHeader(header);
			netMsg.setBody(body);

			return netMsg;

		}
		catch (IOException e)
		{
			throw new MessageException(e, 1001);
		}
	}

	public static void main(String[] args)
	{
	}
}
