package com.priralio.onetouch.framework.network.message;

import com.priralio.onetouch.framework.message.IMessage;
import com.priralio.onetouch.framework.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * header message.
 *
 */
public class Header extends RawMessage implements IMessage
{

    /** prefix length */
    public final static int PACKET_LENGTH_PREFIX = 2;

    /** version length */
    public final static int PACKET_LENGTH_VERSION = 2;

    /** type length */
    public final static int PACKET_LENGTH_TYPE = 1;

    /** command length */
    public final static int PACKET_LENGTH_COMMAND = 4;

    /** status length */
    public final static int PACKET_LENGTH_STATUS = 4;

    /** body length */
    public final static int PACKET_LENGTH_BODY_LENGTH = 4;

    /** body length v02 */
    public final static int PACKET_LENGTH_BODY_LENGTH_V02 = 8;

    /** reserved */
    public final static int PACKET_LENGTH_RESERVED = 1;

    /** header length */
    public final static int PACKET_LENGTH_HEADER = PACKET_LENGTH_PREFIX + PACKET_LENGTH_VERSION + PACKET_LENGTH_TYPE + PACKET_LENGTH_COMMAND + PACKET_LENGTH_STATUS + PACKET_LENGTH_BODY_LENGTH + PACKET_LENGTH_RESERVED;

    /** header length v02*/
    public final static int PACKET_LENGTH_HEADER_V02 = PACKET_LENGTH_PREFIX + PACKET_LENGTH_VERSION + PACKET_LENGTH_TYPE + PACKET_LENGTH_COMMAND + PACKET_LENGTH_STATUS + PACKET_LENGTH_BODY_LENGTH_V02 + PACKET_LENGTH_RESERVED;

    /**  request type */
    public final static int PACKET_VALUE_TYPE_REQUEST = 1;

    /** response type */
    public final static int PACKET_VALUE_TYPE_RESPONSE = 2;

    /** message version */
    public final static int MESSAGE_VERSION = 1;

    /** softremocon message version */
    public final static int SOFTREMOCON_MESSAGE_VERSION = 2;

    /** defined message type list */
    private static ArrayList<Integer> definedTypeList = new ArrayList<Integer>(Arrays.asList(PACKET_VALUE_TYPE_REQUEST, PACKET_VALUE_TYPE_RESPONSE));

    /**
     * Selects the header layout: 1 for the 18-byte form, 2 for the 22-byte form with a wider body
     * length.
     */
    private int version;

    private int type;

    private String command;

    private String status;

    /**
     * Number of body bytes that follow the header on the wire.
     */
    private int bodyLength;

    private String reserved;

    /**
     * Get Message Version.
     *
     * @return version
     */
    public int getVersion()
    {
        return version;
    }

    /**
     * Set Message Version.
     *
     * @param version
     *            message version
     */
    public void setVersion(int version)
    {
        this.version = version;
    }

    /**
     * Get Message Type.
     *
     * @return type
     */
    public int getType()
    {
        return type;
    }

    /**
     * Set Message Type.
     *
     * @param type
     *            message type
     */
    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Get Message Command.
     *
     * @return command
     */
    public String getCommand()
    {
        return command;
    }

    /**
     * Set Message Command.
     *
     * @param command
     *            message command
     */
    public void setCommand(String command)
    {
        this.command = command;
    }

    /**
     * Get Message Status.
     *
     * @return status
     */
    public String getStatus()
    {
        return status;
    }

    /**
     * Set Message Status.
     *
     * @param status
     *            message status
     */
    public void setStatus(String status)
    {
        this.status = status;
    }

    /**
     * Get Message Body Length.
     *
     * @return body length
     */
    public int getBodyLength()
    {
        return bodyLength;
    }

    /**
     * Set Message Body Length.
     *
     * @param bodyLength
     *            message body length
     */
    public void setBodyLength(int bodyLength)
    {
        this.bodyLength = bodyLength;
    }

    /**
     * Get Message reserved.
     *
     * @return reserved
     */
    public String getReserved()
    {
        return reserved;
    }

    /**
     * Set Message reserved.
     *
     * @param reserved
     *            message reserved
     */
    public void setReserved(String reserved)
    {
        this.reserved = reserved;
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("[Header]");
        sb.append(" version: ").append(this.version);
        sb.append(", type: ").append(this.type);
        sb.append(", command: ").append(this.command);
        sb.append(", status: ").append(this.status);
        sb.append(", body length: ").append(this.bodyLength);
        sb.append(", reserved: ").append(this.reserved);
        return sb.toString();
    }

    /**
     * Check Message Type is defined or not?
     *
     * @param type
     *            message type
     * @return true or false
     */
    public static boolean existType(int type)
    {
        // Membership test on the list shared by all instances; the int is boxed for the lookup.
        return definedTypeList.contains(type);
    }

    @Override
    public Header clone()
    {
        // Only the header fields are copied, not bytes stored through setRawData. This does not
        // change getRawData, which rebuilds the bytes from the fields.
        Header header = new Header();
        header.setVersion(version);
        header.setType(type);
        header.setCommand(command);
        header.setStatus(status);
        header.setBodyLength(bodyLength);
        header.setReserved(reserved);
        return header;
    }

    /**
     * Get header byte array in order of
     * prefix
     * version
     * request or response
     * command, status, body length, reserved
     *
     */
    @Override
    public byte[] getRawData()
    {
    	// Fields are written in wire order: "OT", version, type, command, status, body length,
    	// reserved. Each copy takes exactly the field width from the source, so command and status
    	// must hold at least 4 bytes and reserved at least 1, or System.arraycopy throws
    	// IndexOutOfBoundsException. Longer values are cut to the field width.
    	byte[] bytePrefix = "OT".getBytes();
    	byte[] byteVersion = StringUtil.addZeroStart(version, Header.PACKET_LENGTH_VERSION).getBytes();
    	byte[] byteType = StringUtil.addZeroStart(type, Header.PACKET_LENGTH_TYPE).getBytes();
    	byte[] byteCommand = command.getBytes();
    	byte[] byteStatus = status.getBytes();
    	byte[] byteReserved = reserved.getBytes();

    	byte[] rawData = null;
    	int pos = 0;
    	// Versions 1 and 2 differ only in the body length width. Version 1 gives 2+2+1+4+4+4+1 =
    	// 18 bytes, and version 2 gives 2+2+1+4+4+8+1 = 22 bytes.
    	if(version == MESSAGE_VERSION){
    		rawData = new byte[PACKET_LENGTH_HEADER];
    	}else if(version == SOFTREMOCON_MESSAGE_VERSION){
    		rawData = new byte[PACKET_LENGTH_HEADER_V02];
    	}
    	System.arraycopy(bytePrefix, 0, rawData, pos, PACKET_LENGTH_PREFIX);
        pos += PACKET_LENGTH_PREFIX;

        System.arraycopy(byteVersion, 0, rawData, pos, PACKET_LENGTH_VERSION);
        pos += PACKET_LENGTH_VERSION;

        System.arraycopy(byteType, 0, rawData, pos, PACKET_LENGTH_TYPE);
        pos += PACKET_LENGTH_TYPE;

        System.arraycopy(byteCommand, 0, rawData, pos, PACKET_LENGTH_COMMAND);
        pos += PACKET_LENGTH_COMMAND;

        System.arraycopy(byteStatus, 0, rawData, pos, PACKET_LENGTH_STATUS);
        pos += PACKET_LENGTH_STATUS;
        // Body length is written as a 4-character field for version 1 and an 8-character field for
        // version 2, so the value must fit that width.
        if(version == MESSAGE_VERSION){
        	byte[] byteBodyLength = StringUtil.addZeroStart(bodyLength, Header.PACKET_LENGTH_BODY_LENGTH).getBytes();
        	System.arraycopy(byteBodyLength, 0, rawData, pos, PACKET_LENGTH_BODY_LENGTH);
        	pos += PACKET_LENGTH_BODY_LENGTH;
        }else if(version == SOFTREMOCON_MESSAGE_VERSION){
        	byte[] byteBodyLengthV02 = StringUtil.addZeroStart(bodyLength, Header.PACKET_LENGTH_BODY_LENGTH_V02).getBytes();
        	System.arraycopy(byteBodyLengthV02, 0, rawData, pos, PACKET_LENGTH_BODY_LENGTH_V02);
        	pos += PACKET_LENGTH_BODY_LENGTH_V02;
        }
        // Only the first byte of reserved goes on the wire, as the last byte of the header.
        System.arraycopy(byteReserved, 0, rawData, pos, PACKET_LENGTH_RESERVED);

        return rawData;
    }
}
