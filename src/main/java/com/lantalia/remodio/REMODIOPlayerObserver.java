/*
 * Delivers one player event to a listener on a fresh thread: notify wraps the type, value and
 * listener in an observer and starts it, and run picks the listener method from the type.
 */
package com.lantalia.remodio;

class REMODIOPlayerObserver implements Runnable{
	static final int EVENT_TYPE_CREATE = 0x01;
	static final int EVENT_TYPE_START = 0x02;
	static final int EVENT_TYPE_PAUSE = 0x03;
	static final int EVENT_TYPE_DESTROY = 0x04;
	static final int EVENT_TYPE_SERVICE = 0x05;
		
	private int mType;
	private int mValue;
	private REMODIOPlayerListener mPlayerListener;
	
	REMODIOPlayerObserver(int type, int value, REMODIOPlayerListener listener){
		mType = type;
		mValue = value;
		mPlayerListener = listener;		
	}
	
	static void notify(int type, int value, REMODIOPlayerListener listener){
		// Each event gets its own thread, so callbacks run off the caller's thread and two events
		// may reach the listener in either order.
		new Thread(new REMODIOPlayerObserver(type, value, listener)).start();		
	}
	
	@Override
	public void run() {
		// A null listener or an unknown type does nothing.
		if(mPlayerListener != null){
	    	switch(mType){
	    		case EVENT_TYPE_CREATE: mPlayerListener.onCreateEvent(mValue); break;
	    		case EVENT_TYPE_START: mPlayerListener.onStartEvent(mValue); break;
	    		case EVENT_TYPE_PAUSE: mPlayerListener.onPauseEvent(mValue); break;
	    		case EVENT_TYPE_SERVICE: mPlayerListener.onServiceStateEvent(mValue); break;
	    		case EVENT_TYPE_DESTROY: mPlayerListener.onDestroyEvent(mValue); break;
	    	}
    	}		
	}
}
