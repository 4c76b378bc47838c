/*
 * Carries one request to a set-top box and its reply: the target IP, a protocol number, the
 * command code derived from it, the encoded request NetMessage and, once filled in, the response
 * NetMessage. Setting the protocol also picks the command through setCommand, so a protocol must
 * be set before anything reads getCommand. The other fields hold key, service, launch and action
 * values, plus an Android Handler that can travel with the pack.
 */
package com.priralio.alonelisten.manager.onetouch;

import android.os.Handler;

import com.priralio.onetouch.framework.network.message.NetMessage;

public class DataPack {
	/**
	 * Holds one of OneTouchConnection's ONETOUCH_PROTOCOL_* values, and stays 0 until setProtocol
	 * is called.
	 */
	private int protocol;
	private String ip;
	private Handler handler;
	private NetMessage requestData;
	private NetMessage responseData;
	/**
	 * Derived from protocol by setCommand rather than set as text, so it is null on a fresh pack
	 * until a known protocol is set.
	 */
	private String command;
	/**
	 * Starts false and changes only through setSearchFinish.
	 */
	private boolean isSearchFinish = false;
	private int phoneRunAppId;
	private int stbRunAppId;	
	private String key;
	private String serviceId;
    private String packageName;
    private String className;
    private String intentParam;

    private String actionCommand;
    private String actionParam0;
    private String actionParam1;
    private byte[] actionBytes;
    private String keycode;

    private String oemEventMsg;

	public void setOemEventMsg(String oemEventMsg) {
		this.oemEventMsg = oemEventMsg;
	}


	public int getProtocol() {
		return protocol;
	}

	/**
	 * Also rewrites command, so setting 1003 leaves command "R001". A later direct call to
	 * setCommand with another number can make protocol and command disagree.
	 */
	public void setProtocol(int protocol) {
		this.protocol = protocol;
		
		setCommand(protocol);
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	

	
	public NetMessage getRequestData() {
		return requestData;
	}

	public void setRequestData(NetMessage requestData) {
		this.requestData = requestData;
	}

	public NetMessage getResponseData() {
		return responseData;
	}

	public void setResponseData(NetMessage responseData) {
		this.responseData = responseData;
	}

	public String getCommand() {
		return command;
	}

	/**
	 * Maps a protocol number to its command code from OneTouchConnection's constants. For example,
	 * 1001 (SEARCH) gives "A000" and 1006 (STB_LOG) gives "R004". An unknown number leaves command
	 * unchanged. The stored protocol field is never touched here.
	 */
	public void setCommand(int protocol) {
		switch(protocol){
		case OneTouchConnection.ONETOUCH_PROTOCOL_SEARCH:
			command = OneTouchConnection.ONETOUCH_COMMAND_HELLO;
			break;
		case OneTouchConnection.ONETOUCH_PROTOCOL_REMODIO:
			command = OneTouchConnection.ONETOUCH_COMMAND_REMODIO;
			break;
		case OneTouchConnection.ONETOUCH_PROTOCOL_REMOTE_CONTROL:
			command = OneTouchConnection.ONETOUCH_COMMAND_REMOTE_CONTROL;
			break;
		case OneTouchConnection.ONETOUCH_PROTOCOL_REMODIO_COUNT:
			command = OneTouchConnection.ONETOUCH_COMMAND_REMODIO_CNT;
			break;
		case OneTouchConnection.ONETOUCH_PROTOCOL_READY_BY_REMODIO:
			command = OneTouchConnection.ONETOUCH_COMMAND_READY_BY_REMODIO;
			break;
		case OneTouchConnection.ONETOUCH_PROTOCOL_STB_LOG:
			command = OneTouchConnection.ONETOUCH_COMMAND_STB_LOG;
			break;			
		case OneTouchConnection.ONETOUCH_PROTOCOL_TEST:
			command = OneTouchConnection.ONETOUCH_COMMAND_TEST;
		default :
			break;
		}
		
	}

	public boolean isSearchFinish() {
		return isSearchFinish;
	}

	public void setSearchFinish(boolean isSearchFinish) {
		this.isSearchFinish = isSearchFinish;
	}

	public int getPhoneRunAppId() {
		return phoneRunAppId;
	}

	public void setPhoneRunAppId(int runAppId) {
		this.phoneRunAppId = runAppId;
	}

	public int getStbRunAppId() {
		return stbRunAppId;
	}

	public void setStbRunAppId(int stbRunAppId) {
		this.stbRunAppId = stbRunAppId;
	}

    public String getKeyCode() {
        return keycode;
    }

    public void setKeyCode(String keyCode) {
        this.keycode = keyCode;
    }

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getServiceID() {
		return serviceId;
	}

	public void setServiceID(String serviceId) {
		this.serviceId = serviceId;
	}

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getIntentParam() {
        return intentParam;
    }

    public void setIntentParam(String intentParam) {
        this.intentParam = intentParam;
    }

    public String getActionCommand() {
        return actionCommand;
    }

    public void setActionCommand(String actionCommand) {
        this.actionCommand = actionCommand;
    }

    public String getActionParam0() {
        return actionParam0;
    }

    public void setActionParam0(String actionParam0) {
        this.actionParam0 = actionParam0;
    }

    public String getActionParam1() {
        return actionParam1;
    }

    public void setActionParam1(String actionParam1) {
        this.actionParam1 = actionParam1;
    }

	public byte[] getActionBytes() {
		return actionBytes;
	}

	/**
	 * Stores a clone, so later writes to the caller's array do not change this pack. A null
	 * argument throws NullPointerException from clone.
	 */
	public void setActionBytes(byte[] actionBytes) {
		this.actionBytes = actionBytes.clone();
	}

	@Override
	public String toString() {
		// Lists every field except actionBytes, keycode and oemEventMsg. The handler and both
		// NetMessages appear through their own toString.
		return "DataPack [protocol=" + protocol + ", ip=" + ip + ", handler=" + handler + ", requestData=" + requestData
				+ ", responseData=" + responseData + ", command=" + command + ", isSearchFinish=" + isSearchFinish
				+ ", phoneRunAppId=" + phoneRunAppId + ", stbRunAppId=" + stbRunAppId + ", key=" + key + ", serviceId="
				+ serviceId + ", packageName=" + packageName + ", className=" + className + ", intentParam="
				+ intentParam + ", actionCommand=" + actionCommand + ", actionParam0=" + actionParam0
				+ ", actionParam1=" + actionParam1 + "]";
	}


}
