/*
 * Builds and parses fixed 32-byte messages that carry a message code, three int values, an id and
 * a long value, each stored little-endian at a fixed offset. Outgoing messages go through
 * convenience constructors that fill unused fields with -1 and forward to the six-argument
 * constructor, which encodes straight away. Incoming bytes go through the byte-array constructor,
 * which checks the length and the message code before it decodes and copies them. Callers should
 * check isValid first, because a rejected buffer leaves every field at -1 and getProtocol
 * returning null.
 */
package com.lantalia.remodio;

import android.util.Log;

class REMODIOProtocol {
    private static final String TAG = "RemodioProtocol";
    /**
     * Encoded form of the fields, exactly REMODIO_PROTOCOL_MAX_SIZE bytes on a valid instance and
     * null on a rejected one.
     */
    private byte[] mProtocol;
    private boolean mValid;

    private int mMessage;
    private int mValue1;
    private int mValue2;
    private int mValue3;
    private long mID;
    private long mLongValue;

    /**
     * Each group has a NONE and a MAX value that only mark its bounds; checkMessage accepts just
     * the codes strictly between them.
     */
    static final int REMODIO_PROTOCOL_SERVICE_MSG_NONE = 10000;
    static final int REMODIO_PROTOCOL_SERVICE_MSG_CREATE_REQ = 10001;
    static final int REMODIO_PROTOCOL_SERVICE_MSG_CREATE_RESP = 10002;
    static final int REMODIO_PROTOCOL_SERVICE_MSG_START_REQ = 10003;
    static final int REMODIO_PROTOCOL_SERVICE_MSG_START_RESP = 10004;
    static final int REMODIO_PROTOCOL_SERVICE_MSG_PAUSE_REQ = 10005;
    static final int REMODIO_PROTOCOL_SERVICE_MSG_PAUSE_RESP = 10006;
    static final int REMODIO_PROTOCOL_SERVICE_MSG_DESTROY_REQ = 10007;
    static final int REMODIO_PROTOCOL_SERVICE_MSG_DESTROY_RESP = 10008;
    static final int REMODIO_PROTOCOL_SERVICE_MSG_SERVICE_REQ = 10009;
    static final int REMODIO_PROTOCOL_SERVICE_MSG_SERVICE_RESP = 10010;
    static final int REMODIO_PROTOCOL_SERVICE_MSG_MAX = 10011;

    static final int REMODIO_PROTOCOL_PLAYER_MSG_NONE = 20000;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_CREATE_REQ = 20001;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_CREATE_RESP = 20002;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_START_REQ = 20003;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_START_RESP = 20004;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_PAUSE_REQ = 20005;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_PAUSE_RESP = 20006;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_DESTROY_REQ = 20007;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_DESTROY_RESP = 20008;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_PLAYER_REQ = 20009;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_PLAYER_RESP = 20010;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_INBOUND_START_REQ = 20011;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_INBOUND_START_RESP = 20012;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_INBOUND_PAUSE_REQ = 20013;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_INBOUND_PAUSE_RESP = 20014;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_ALIVE_REQ = 20015;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_ALIVE_RESP = 20016;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_STREAM_CONNECT_REQ = 20017;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_STREAM_CONNECT_RESP = 20018;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_STREAM_START_REQ = 20019;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_STREAM_START_RESP = 20020;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_STREAM_PAUSE_REQ = 20021;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_STREAM_PAUSE_RESP = 20022;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_STREAM_DISCONNECT_REQ = 20023;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_STREAM_DISCONNECT_RESP = 20024;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_AUDIO_BUFFER_REQ = 20025;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_AUDIO_BUFFER_RESP = 20026;
    static final int REMODIO_PROTOCOL_PLAYER_MSG_MAX = 20027;

    /**
     * These codes fall outside both ranges that checkMessage accepts, so they cannot be sent as
     * the message code; they can only travel in the value fields.
     */
    static final int REMODIO_PROTOCOL_PLAYER_RESP_NONE = 40000;
    static final int REMODIO_PROTOCOL_PLAYER_RESP_CREATED = 40001;
    static final int REMODIO_PROTOCOL_PLAYER_RESP_CREATED_ALREADY = 40002;
    static final int REMODIO_PROTOCOL_PLAYER_RESP_CREATE_ERROR = 40003;
    static final int REMODIO_PROTOCOL_PLAYER_RESP_STARTED = 40004;
    static final int REMODIO_PROTOCOL_PLAYER_RESP_PAUSED = 40005;
    static final int REMODIO_PROTOCOL_PLAYER_RESP_PAUSED_ALREADY = 40006;
    static final int REMODIO_PROTOCOL_PLAYER_RESP_PAUSE_ERROR = 40007;
    static final int REMODIO_PROTOCOL_PLAYER_RESP_DESTROYED = 40008;
    static final int REMODIO_PROTOCOL_PLAYER_RESP_DESTROYED_ALREADY = 40009;
    static final int REMODIO_PROTOCOL_PLAYER_RESP_DESTROY_ERROR = 40010;

    /**
     * Layout: message at 0, value1 at 4, value2 at 8, value3 at 12, id at 16, longValue at 24,
     * which gives 4 ints times 4 bytes plus 2 longs times 8 bytes, 32 bytes in all.
     */
    static final int REMODIO_PROTOCOL_MAX_SIZE = 32;

    static final int REMODIO_PROTOCOL_DATA_FORMAT_NONE = 0;
    static final int REMODIO_PROTOCOL_DATA_FORMAT_PCM = 1;
    static final int REMODIO_PROTOCOL_DATA_FORMAT_AAC = 2;

    REMODIOProtocol(int message) {
        this(message, -1, -1, -1, -1, -1);
    }

    REMODIOProtocol(int message, long id) {
        this(message, -1, -1, -1, id, -1);
    }

    REMODIOProtocol(int message, long id, long longValue) {
        this(message, -1, -1, -1, id, longValue);
    }

    REMODIOProtocol(int message, int value1, long id) {
        this(message, value1, -1, -1, id, -1);
    }

    REMODIOProtocol(int message, int value1, int value2, int value3) {
        this(message, value1, value2, value3, -1, -1);
    }

    REMODIOProtocol(int message, int value1, int value2, long id) {
        this(message, value1, value2, -1, id, -1);
    }

    REMODIOProtocol(int message, int value1, int value2, int value3, long id) {
        this(message, value1, value2, value3, id, -1);
    }

    REMODIOProtocol(int message, int value1, long id, long longValue) {
        this(message, value1, -1, -1, id, longValue);
    }

    /**
     * The message code is not passed through checkMessage here, so an instance built this way is
     * valid whatever code it holds.
     */
    REMODIOProtocol(int message, int value1, int value2, int value3, long id, long longValue) {
        // Resets every field to its default before the new values are written.
        initialize();

        mValid = true;

        mMessage = message;
        mValue1 = value1;
        mValue2 = value2;
        mValue3 = value3;
        mID = id;
        mLongValue = longValue;

        {
            mProtocol = new byte[REMODIO_PROTOCOL_MAX_SIZE];

            // Example: message 20003 is 0x4E23 and is written as bytes 23 4E 00 00, while a
            // default of -1 is written as FF FF FF FF.
            intToByte(0, mMessage, mProtocol);
            intToByte(4, mValue1, mProtocol);
            intToByte(8, mValue2, mProtocol);
            intToByte(12, mValue3, mProtocol);
            longToByte(16, mID, mProtocol);
            longToByte(24, mLongValue, mProtocol);
        }
    }

    /**
     * Only a length of exactly 32 is accepted, so a longer buffer is rejected even if its first 32
     * bytes hold a well-formed message.
     */
    REMODIOProtocol(byte[] protocol, int length) {
        initialize();

        if ((protocol == null) || (length != REMODIO_PROTOCOL_MAX_SIZE)) {
            return;
        }

        mMessage = byteToInt(0, protocol);
        // On an unknown code the object stays invalid, with every field at -1 and mProtocol null,
        // so no partly decoded values are left behind.
        if (!checkMessage(mMessage)) {
            mMessage = -1;
            return;
        }

        mValue1 = byteToInt(4, protocol);
        mValue2 = byteToInt(8, protocol);
        mValue3 = byteToInt(12, protocol);
        mID = byteToLong(16, protocol);
        mLongValue = byteToLong(24, protocol);

        mValid = true;

        {
            // Keeps a private copy, so later reuse of the caller's receive buffer does not change
            // this message.
            mProtocol = new byte[REMODIO_PROTOCOL_MAX_SIZE];

            System.arraycopy(protocol, 0, mProtocol, 0, REMODIO_PROTOCOL_MAX_SIZE);
        }
    }

    boolean isValid() {
        return mValid;
    }

    int getMessage() {
        return mMessage;
    }

    int getValue1() {
        return mValue1;
    }

    int getValue2() {
        return mValue2;
    }

    int getValue3() {
        return mValue3;
    }

    long getID() {
        return mID;
    }

    /**
     * Updates both the field and bytes 16 to 23 so the encoded form stays in step. Call it only on
     * a valid instance, because mProtocol is null otherwise and the write would throw a
     * NullPointerException.
     */
    void setID(long id) {
        mID = id;
        longToByte(16, mID, mProtocol);
    }

    long getLongValue() {
        return mLongValue;
    }

    /**
     * Returns the internal array itself, so writes to it change the bytes that are sent without
     * updating the getter values.
     */
    byte[] getProtocol() {
        return mProtocol;
    }

    /**
     * Sets the invalid defaults. It is package-visible, so calling it on a built instance also
     * drops the encoded bytes.
     */
    void initialize() {
        mProtocol = null;
        mValid = false;

        mMessage = -1;

        mValue1 = -1;
        mValue2 = -1;
        mValue3 = -1;

        mID = -1;
        mLongValue = -1;
    }

    void log() {
        Log.d(TAG, "mMessage : " + mMessage);
        Log.d(TAG, "mValue1 : " + mValue1);
        Log.d(TAG, "mValue2 : " + mValue2);
        Log.d(TAG, "mValue3 : " + mValue3);
        Log.d(TAG, "mID : " + mID);
        Log.d(TAG, "mLongValue : " + mLongValue);
    }

    // Values are stored little-endian.
    static int byteToInt(int offset, byte[] protocol) {
        // The & 0xFF mask stops each signed byte from sign-extending, so that bytes FF FF FF FF
        // put together give -1 and not a smeared value.
        return (protocol[offset++] & 0xFF)
                | (protocol[offset++] & 0xFF) << 8
                | (protocol[offset++] & 0xFF) << 16
                | (protocol[offset] & 0xFF) << 24;
    }

    static long byteToLong(int offset, byte[] protocol) {
        // Each byte is cast to long before it is shifted. An int shift by 32 or more uses only the
        // low five bits of the distance, so the high bytes would fall back into the low bits.
        return (long) (protocol[offset++] & 0xFF)
                | (long) (protocol[offset++] & 0xFF) << 8
                | (long) (protocol[offset++] & 0xFF) << 16
                | (long) (protocol[offset++] & 0xFF) << 24
                | (long) (protocol[offset++] & 0xFF) << 32
                | (long) (protocol[offset++] & 0xFF) << 40
                | (long) (protocol[offset++] & 0xFF) << 48
                | (long) (protocol[offset] & 0xFF) << 56;
    }

    private static void intToByte(int offset, int value, byte[] protocol) {
        // The arithmetic >> copies the sign bit, but masking with 0xFF keeps just one byte per
        // step, so negative values round-trip through byteToInt.
        protocol[offset++] = (byte) (value & 0xFF);
        protocol[offset++] = (byte) ((value >> 8) & 0xFF);
        protocol[offset++] = (byte) ((value >> 16) & 0xFF);
        protocol[offset] = (byte) ((value >> 24) & 0xFF);
    }

    private static void longToByte(int offset, long value, byte[] protocol) {
        protocol[offset++] = (byte) (value & 0xFF);
        protocol[offset++] = (byte) ((value >> 8) & 0xFF);
        protocol[offset++] = (byte) ((value >> 16) & 0xFF);
        protocol[offset++] = (byte) ((value >> 24) & 0xFF);
        protocol[offset++] = (byte) ((value >> 32) & 0xFF);
        protocol[offset++] = (byte) ((value >> 40) & 0xFF);
        protocol[offset++] = (byte) ((value >> 48) & 0xFF);
        protocol[offset] = (byte) ((value >> 56) & 0xFF);
    }

    static boolean checkMessage(int message) {
        boolean result = false;
        // The bounds are strict: 10000 and 10011 are rejected, 10001 to 10010 pass, and in the
        // same way 20001 to 20026 pass.
        if ((message > REMODIO_PROTOCOL_SERVICE_MSG_NONE) && (message < REMODIO_PROTOCOL_SERVICE_MSG_MAX)) {
            result = true;
        } else if ((message > REMODIO_PROTOCOL_PLAYER_MSG_NONE) && (message < REMODIO_PROTOCOL_PLAYER_MSG_MAX)) {
            result = true;
        }

        return result;
    }
}
