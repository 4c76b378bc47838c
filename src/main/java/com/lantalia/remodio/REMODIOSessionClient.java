package com.lantalia.remodio;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

/*
 * Socket Message (Protocol) class
 * Socket Message Handler
 * Latency manage & send associate library
 */
class REMODIOSessionClient implements Runnable {
	private final static String TAG = "REMODIOSessionClient";

	private final static int SESSION_SOCKET_TIMEOUT = 1000;
	
	// Sync lock
	private REMODIOSessionClient mLock = this;
	
	// REMODIOPlayer class
	private REMODIOPlayer mPlayer = null;
	
	// PlayerListener : Interface
	private REMODIOPlayerListener mListener = null;
	
	private Socket mSessionSocket = null;
	private InputStream mInput = null;
	private OutputStream mOutput = null;

	// SockeServer connection port
	private int mPort = 0;
	
	// Average latency information
	private int mPacketCount = 0;
	private long mTotalLatency = 0;
	
	// SessionClient latency information
	private long mLatency = 0;
	
	// Last latency packet store
	private long[] mLastLatency = new long[REMODIOPlayer.sNetworkLatencyPacket];
	
	// Socket write class
	private SessionMessage mSessionMessage = null;
	
	// Alive message handle class
	private SessionAlive mSessionAlive = null;
	private SessionTimeout mSessionTimeout = null;
	

	// Client send the message to the Service system
	private class SessionMessage implements Runnable {  	
    	private boolean mWait = false;
    	private Vector<REMODIOProtocol> mMessage = new Vector<REMODIOProtocol>();
    	
    	// Socket write
        @Override
        public void run() {        
            REMODIOProtocol message = null;
            // The loop ends once release() sets mOutput to null. The first pass has no message and
            // goes straight to waiting.
            while (mOutput != null) {
    	        try {
    	        	// Sending message protocol 
    	        	synchronized (mLock) {
		    	        if (mOutput != null && message != null) {
		    	        	mOutput.write(message.getProtocol());    	        
		    	        }
    	        	}
    	        } catch (SocketTimeoutException e) {
    	        } catch (IOException e) {
    	        	Log.d(TAG, "Socket send error : " + e.toString());
    	        } catch (Exception e) {
    	        	Log.d(TAG, "Socket unknown error : " + e.toString());
    	        }
    	        
    	        // Next protocol waiting(Semaphore)
   	        	synchronized (mMessage) {
    		        	// The size is checked under the same lock that addSendProtocol and release
    		        	// hold. A message added or a release done before wait() is therefore seen
    		        	// rather than missed.
    		        	if (mMessage.size() == 0 && mOutput != null) {
    	    	        	try {
    	    	        		// Next protocol (Blocking)
    	    	        		mWait = true;
    	    	        		mMessage.wait();
    	    	        		mWait = false;
    	    	        	} catch (Exception e) {
    	    	        	}
    	    	        }
    	    	        
    	    	        // Remove message
    	    	        if (mMessage.size() > 0) {
    	    	        	message = mMessage.get(0);
    	    	        	mMessage.remove(0);
    	    	        } else {
    	    	        	message = null; 
    	    	        }		        		
   	        	}
            }
            
        }

    	// Message add (send the socket)
        private void addSendProtocol(REMODIOProtocol message) {
        	synchronized (mMessage) {
    	        mMessage.add(message);
    	        // notify is only needed while the writer is blocked in wait(). Otherwise it will
    	        // find the message on its next size check.
    	        if (mWait == true) {
    	        	try {
    	        		mMessage.notify();
    	        	} catch (Exception e) {
    	        	}
    	        }
        	}
        }  		
    }  		
	
   	// Alive message send to service system
	private class SessionAlive implements Runnable {
		@Override
		public void run() {
			Log.d(TAG, "SessionAlive start");
	        while (mSessionSocket != null) {
        		if (mOutput == null) break;

    	        synchronized (mLock) {
    		        try {
  		        		// wait() gives up mLock while sleeping, so other writers and the reader
  		        		// can use the stream between alive messages.
  		        		mLock.wait(REMODIOPlayer.sSessionAlive);
    		        	if (mSessionSocket != null && mOutput != null) {
    			        	REMODIOProtocol message = new REMODIOProtocol(
    		        			REMODIOProtocol.REMODIO_PROTOCOL_PLAYER_MSG_ALIVE_REQ, (int) getLatency(),
    		        			mPlayer.getID(), System.currentTimeMillis());
    			        	mOutput.write(message.getProtocol());
    		        	}
		            } catch (Exception e) {
		            	Log.d(TAG, "SessionAlive : " + e.toString());
		            }
    	        }
	        }
	        Log.d(TAG, "SessionAlive stop");
		}
		
	}
    
    // ALIVE : Service system alive check
	private class SessionTimeout implements Runnable {
    	private boolean mAlive = false;
    	
		@Override
		public void run() {
			while (mSessionSocket != null) {
    	        try { 
    	        	synchronized (mLock) {
    		        	// The flag is cleared before each period. Only a 20016 arriving during the
    		        	// wait sets it again, and if none arrives the session is treated as
    		        	// expired.
    		        	setAlive(false);
   	        			mLock.wait(REMODIOPlayer.sServicTimeOut);
   	        			Log.d(TAG, "SessionClient alive check : " + mPlayer.getID());
    		        	if (alived() == false) {
    		        		break;
    		        	}
    		        }
    	        } catch (Exception e) {
    	        }
	        }
	        
	        // Session connection destory
	        if (mPlayer.getServiceState() != REMODIOPlayer.REMODIO_SERVICE_DESTROYED &&
	        	mPlayer.getState() != REMODIOPlayer.REMODIO_PLAYER_DESTROYING &&
	        	mPlayer.getState() != REMODIOPlayer.REMODIO_PLAYER_DESTROYED) {
	        	REMODIOPlayerObserver.notify(REMODIOPlayerObserver.EVENT_TYPE_SERVICE, REMODIOPlayer.REMODIO_SERVICE_NOT_FOUND, mListener);
	        	Log.d(TAG, "Expired SessionManager connection");
	        }
    		
		}    	
		
		private boolean alived() {
			return mAlive;
		}
		
		// AudioPlayer update alive information
		private void setAlive(boolean alive) {
			mAlive = alive;
		}
		
		// Alive update message receive time
		private void updateAlive() {
			// Once release() has nulled the socket, late messages no longer keep the session
			// alive.
			if (mSessionSocket != null) {
				mAlive = true;
			}
		}

	}

	@Override
	protected void finalize() {
		// Resouces release
		release();
	}
	
    // Client streaming port session connect
    REMODIOSessionClient(int port, REMODIOPlayer player, REMODIOPlayerListener listener) {
    	// Connect
    	mPlayer = player;
    	mListener = listener;
    	mSessionSocket = null;
    	mInput = null;
    	mOutput = null;
    	mPort = port;
    	
    	mPacketCount = 0;
    	mTotalLatency = 0;
    	mLatency = 0;
    	
    	mSessionMessage = new SessionMessage();
    	mSessionAlive = new SessionAlive();
    	// Object.wait(0) waits without limit, so no timeout checker is created when the timeout is
    	// zero or negative.
    	if (REMODIOPlayer.sServicTimeOut > 0) {
    		mSessionTimeout = new SessionTimeout();
    	} else {
    		mSessionTimeout = null;
    	}
    	
    	    	
    	// Latency packet store
    	for (int i = 0 ; i < mLastLatency.length ; i++) {
    		mLastLatency[i] = 0;
    	}
    	
        Log.d(TAG, "SessionClient create complete.");        
    }
    
    // Session connection process
    @Override
    public void run() {
    	byte [] header = new byte[REMODIOProtocol.REMODIO_PROTOCOL_MAX_SIZE];
    	
    	int nread = 0;
    	InputStream input = null;
    	
    	// On failure, connectSessionManager() has already called release().
    	if (connectSessionManager() < 0) {
    		Log.d(TAG, "Fail to connect SessionManager");
    		mPlayer.releasePlayer(REMODIOPlayerObserver.EVENT_TYPE_CREATE, REMODIOPlayer.REMODIO_PLAYER_CREATE_ERROR);
    		return;
    	}
    	
    	// Audio player create
    	if (mPlayer.createAudioPlayer(mPort + 1) < 0) {
    		Log.e(TAG, "AudioPlayer create fail");
    		mPlayer.releasePlayer(REMODIOPlayerObserver.EVENT_TYPE_CREATE, REMODIOPlayer.REMODIO_PLAYER_CREATE_ERROR);
    		return;
    	}
    	
    	// VideoPlayer alive message send to Service system
    	new Thread(mSessionAlive).start();
    	
    	// Service system alive check
    	if (mSessionTimeout != null) {
    		new Thread(mSessionTimeout).start();
    	}
    	   	
      	// Waiting for message process
        // The stream is read through a copy, since release() on another thread may null mInput.
        while (mSessionSocket != null && (input = mInput) != null) {
        	try {
		        // Reading message protocol
        		nread = input.read(header);
		        // The server closed the connection
        		if (nread < 0) {
        			release();
        			break;
        		}
		        
		        // Message parsing
        		synchronized (mLock) {
		        	REMODIOProtocol message = process(new REMODIOProtocol(header, nread));
			        if (message != null) {
			        	mSessionMessage.addSendProtocol(message);    		
			        }        			
        		}
        	} catch (SocketTimeoutException e) {
	        } catch (IOException e) {
	        	Log.e(TAG, "SessionClient socket error : " + e.toString());
	        	release();
	        }
        }
        
        Log.d(TAG, "SessionClient complete");        
    }

    // SessionManager connection & connect complete
    private int connectSessionManager() {
		int ret = 0;
    	synchronized (mLock) {
	    	byte [] buffer = new byte[REMODIOProtocol.REMODIO_PROTOCOL_MAX_SIZE];
	    	
	    	REMODIOProtocol message = null;
	    	int rsize = 0;
	    			
			try {
				Log.d(TAG, "Connect to IP : " + mPlayer.getServiceIP());
				Log.d(TAG, "Connect to PORT : " + mPort);
	
				// Socket connect
		        mSessionSocket = new Socket(mPlayer.getServiceIP(), mPort);
		        // This bounds every read to 1 s. It applies to the create response too: a timeout
		        // there is an IOException and fails the connection.
		        mSessionSocket.setSoTimeout(SESSION_SOCKET_TIMEOUT);
		        mInput = mSessionSocket.getInputStream();
		        mOutput = mSessionSocket.getOutputStream();
		        
		        // Socket writer
		        new Thread(mSessionMessage).start();
		        
		        Log.d(TAG, "REMODIO_PROTOCOL_PLAYER_MSG_CREATE_REQ : " + REMODIOPlayer.sServicTimeOut);
		        // Send message server : player instance create request
		        message = new REMODIOProtocol(REMODIOProtocol.REMODIO_PROTOCOL_PLAYER_MSG_CREATE_REQ, -1L, REMODIOPlayer.sServicTimeOut);
	    	    mOutput.write(message.getProtocol());
	    	    
	        	// Waiting for the create complete message
	    	    // recv offset : 0
		        rsize = mInput.read(buffer);
		        
		        // Socket connection complete
		        ret = 0;
		        // process() returns null both when the message fails verification and when a 20002
		        // reply does not carry 40001. Either case is treated as a refusal.
		        if ((message = process(new REMODIOProtocol(buffer, rsize))) == null) {
		        	Log.d(TAG, "Fail to connect SessionManager : denied by SessionManager");
		        	ret = -1;
		        } else {
		        	mOutput.write(message.getProtocol());
		        }
			} catch (IOException e) {
				Log.e(TAG, "Fail to connect SessionManager : " + e.toString());
				ret = -1;
			}
			
			if (ret < 0) {
				release();
			}
		}
		
		return ret;
    }

    // StartRequest socket send
    void start() {
    	synchronized (mLock) {
    		// Reset skipSize information
    		mPlayer.resetSkipSize();
    		
    		REMODIOProtocol message = new REMODIOProtocol(REMODIOProtocol.REMODIO_PROTOCOL_PLAYER_MSG_START_REQ, mPlayer.getID());
            try {
    			if (mSessionSocket != null && mOutput != null) {
    				mOutput.write(message.getProtocol());
    			}
    		} catch (Exception e) {
    			Log.e(TAG, "Fail to send start message : " + e.toString());
    			// A failed write is reported as state -3 through the observer; the session is not
    			// released here.
    			mPlayer.setState(REMODIOPlayer.REMODIO_PLAYER_START_ERROR);
    			REMODIOPlayerObserver.notify(REMODIOPlayerObserver.EVENT_TYPE_START, mPlayer.getState(), mListener);
    		}
    	}
    }

    // PauseRequest socket send
    void pause() {
    	synchronized (mLock) {
    		REMODIOProtocol message = new REMODIOProtocol(REMODIOProtocol.REMODIO_PROTOCOL_PLAYER_MSG_PAUSE_REQ, mPlayer.getID());
           try {
    			if (mSessionSocket != null && mOutput != null) {
    				mOutput.write(message.getProtocol());
    			}
    		} catch (Exception e) {
    			Log.e(TAG, "Fail to send pause message : " + e.toString());
    			// A failed write is reported as state -4 through the observer; the session is not
    			// released here.
    			mPlayer.setState(REMODIOPlayer.REMODIO_PLAYER_PAUSE_ERROR);
    			REMODIOPlayerObserver.notify(REMODIOPlayerObserver.EVENT_TYPE_PAUSE, mPlayer.getState(), mListener);
    		}
		}
    }
	
    // Player select/create/resume/alive
    // Latency store
    private REMODIOProtocol process(REMODIOProtocol message) {
    	REMODIOProtocol out = null;
    	
		// Check Message
    	if (verifyProtocol(message.getMessage(), message.getID()) == false) {
    		return out;    		
    	}
    	    	
		int blockSize = 0;
		
		// Message process
		switch (message.getMessage()) {
		case REMODIOProtocol.REMODIO_PROTOCOL_SERVICE_MSG_START_REQ:
			// Packet skip information reset
			mPlayer.resetSkipSize();
			
			mPlayer.setServiceState(REMODIOPlayer.REMODIO_SERVICE_STARTED);
			
	    	// Acknowledge message
	    	out = new REMODIOProtocol(REMODIOProtocol.REMODIO_PROTOCOL_SERVICE_MSG_START_RESP, mPlayer.getID());
	    	REMODIOPlayerObserver.notify(REMODIOPlayerObserver.EVENT_TYPE_SERVICE, REMODIOPlayer.REMODIO_SERVICE_STARTED, mListener);
			break;
		case REMODIOProtocol.REMODIO_PROTOCOL_SERVICE_MSG_PAUSE_REQ:
			// Packet skip information reset
			mPlayer.resetSkipSize();
			
			mPlayer.setServiceState(REMODIOPlayer.REMODIO_SERVICE_PAUSED);
			
	    	// Acknowledge message
	    	out = new REMODIOProtocol(REMODIOProtocol.REMODIO_PROTOCOL_SERVICE_MSG_PAUSE_RESP, mPlayer.getID());
	    	REMODIOPlayerObserver.notify(REMODIOPlayerObserver.EVENT_TYPE_SERVICE, REMODIOPlayer.REMODIO_SERVICE_PAUSED, mListener);
			break;
		case REMODIOProtocol.REMODIO_PROTOCOL_SERVICE_MSG_DESTROY_REQ:
			mPlayer.setServiceState(REMODIOPlayer.REMODIO_SERVICE_DESTROYED);

	    	// Acknowledge message
	    	out = new REMODIOProtocol(REMODIOProtocol.REMODIO_PROTOCOL_SERVICE_MSG_DESTROY_RESP, mPlayer.getID());
	    	REMODIOPlayerObserver.notify(REMODIOPlayerObserver.EVENT_TYPE_SERVICE, REMODIOPlayer.REMODIO_SERVICE_DESTROYED, mListener);
			break;
		case REMODIOProtocol.REMODIO_PROTOCOL_PLAYER_MSG_CREATE_RESP:
			// Player create complete
			if (message.getValue1() == REMODIOProtocol.REMODIO_PROTOCOL_PLAYER_RESP_CREATED) {
				Log.d(TAG, "REMODIOPlayer ID : " + mPlayer.getID());
				Log.d(TAG, "REMODIOState : " + mPlayer.getServiceState());
				
		        // Send message server : player instance create complete
			    out = new REMODIOProtocol(REMODIOProtocol.REMODIO_PROTOCOL_PLAYER_MSG_CREATE_RESP);
				
				// Player ID update
				mPlayer.setID(message.getID());
				mPlayer.setServiceState(message.getValue2());
				
		        REMODIOPlayerObserver.notify(REMODIOPlayerObserver.EVENT_TYPE_SERVICE, mPlayer.getServiceState(), mListener);
			}
			break;
		case REMODIOProtocol.REMODIO_PROTOCOL_PLAYER_MSG_START_RESP:
			// Service system start
			mPlayer.setState(REMODIOPlayer.REMODIO_PLAYER_STARTED);
			
			mPlayer.setUseAAC(message.getValue2());
			REMODIOPlayerObserver.notify(REMODIOPlayerObserver.EVENT_TYPE_START, mPlayer.getState(), mListener);
			break;
		case REMODIOProtocol.REMODIO_PROTOCOL_PLAYER_MSG_PAUSE_RESP:
			// Servcice system pause
			mPlayer.setState(REMODIOPlayer.REMODIO_PLAYER_PAUSED);
			REMODIOPlayerObserver.notify(REMODIOPlayerObserver.EVENT_TYPE_PAUSE, mPlayer.getState(), mListener);
			break;
		case REMODIOProtocol.REMODIO_PROTOCOL_PLAYER_MSG_ALIVE_RESP:
			// Round-trip message receive
			long latencyTime = (System.currentTimeMillis() - message.getLongValue()) / 2;
			
			// Packet index
			int index = mPacketCount % REMODIOPlayer.sNetworkLatencyPacket;
			mPacketCount++;
			mTotalLatency += latencyTime;
			// Moving average : prev latency information remove
			if (mPacketCount >= REMODIOPlayer.sNetworkLatencyPacket) {
				mLatency -= mLastLatency[index];
			}
			mLastLatency[index] = latencyTime;
			mLatency += latencyTime;

			// Updat latency & alive
			updateSession();

	    	// Check Latency information
			checkLatency();
			
			// Check audio track
			blockSize = updateAudioTrack(message);
			if (blockSize > 0) {
				// Audio block size send to Service system
				out = new REMODIOProtocol(REMODIOProtocol.REMODIO_PROTOCOL_PLAYER_MSG_AUDIO_BUFFER_REQ, blockSize, mPlayer.getID());
			}
			break;
		}
		
    	return out;
    }       

    // Check validate protocol message
    private boolean verifyProtocol(int message, long id) {
		// Check message ID
		if (REMODIOProtocol.checkMessage(message) == false) {
			return false;
		}
		
		// Check Player ID
		if (mPlayer.getID() != id || message == REMODIOProtocol.REMODIO_PROTOCOL_PLAYER_MSG_CREATE_RESP) {
			if (id <= 0 || message != REMODIOProtocol.REMODIO_PROTOCOL_PLAYER_MSG_CREATE_RESP) {
				Log.d(TAG, "Receive invalid message : " + message);
				Log.d(TAG, "Receive invalid ID : " + id);
				return false;
			}
		}
		
		return true;
    }
    
    // Network latency value get
    long getAverLatency() {
    	synchronized (mLock) {
    		// This is a cumulative mean since the last reset, not the windowed value from
    		// getLatency().
    		if (mPacketCount <= 0) {
    			return 0;
    		} else {
    			return mTotalLatency / mPacketCount;
    		}
    	}
    }

    // Network latency value get
    long getLatency() {
    	synchronized (mLock) {
    		// While the window is filling, the average is over the samples seen so far; after that
    		// it is over the full window. With a window of 4 and samples 40, 60, the result is 50;
    		// after six samples it is the sum of the last four divided by 4.
    		if (mPacketCount < REMODIOPlayer.sNetworkLatencyPacket) {
    			if (mPacketCount <= 0) {
    				return 0;
    			} else {
    				return mLatency / mPacketCount;
    			}
    		} else {
    			return mLatency / REMODIOPlayer.sNetworkLatencyPacket;
    		}
		}
    }

    // Latency information reset
    // 1. Latency packet count change
    // 2. Network bad latency
    void resetLatencyPacket(int count) {
    	synchronized (mLock) {
    		mPacketCount = 0;
        	mTotalLatency = 0;
        	mLatency = 0;
    		// The new array's length must be at least sNetworkLatencyPacket, because slot indexes
    		// are taken modulo that value.
    		mLastLatency = new long[count];
        	for (int i = 0 ; i < mLastLatency.length ; i++) {
        		mLastLatency[i] = 0;
        	}
    	}
    }
    
    // Latency information reset
    private void resetLatencyPacket() {
    	synchronized (mLock) {
    		Log.d(TAG, "SessionClient reset latency packet info");

    		mPacketCount = 0;
        	mTotalLatency = 0;
        	mLatency = 0;
        	for (int i = 0 ; i < mLastLatency.length ; i++) {
        		mLastLatency[i] = 0;
        	}
    	}
    }
    

    // SessionClient update
    private void updateSession() {
    	// Session alive update
        if (mSessionTimeout != null) {
        	mSessionTimeout.updateAlive();
        }
    }
    
    int getPort() {
    	return mPort;
    }
    
    // Latency overflow check
    private void checkLatency() {
    	// Latency packet count check
    	if (mPacketCount < REMODIOPlayer.sNetworkLatencyPacket) {
    		return;
    	}
    	
    	// Network bad latency
    	if (getLatency() > REMODIOPlayer.sNetworkLatency) {
    		Log.d(TAG, "SessionClient network bad latency : " + getLatency());
    		
    		// Bad network observer
			REMODIOPlayerObserver.notify(REMODIOPlayerObserver.EVENT_TYPE_SERVICE, REMODIOPlayer.REMODIO_SERVICE_NETWORK_BAD, mListener);
    		
    		// Send message sessionManager : latency level up
    		REMODIOProtocol message = new REMODIOProtocol(REMODIOProtocol.REMODIO_PROTOCOL_PLAYER_MSG_PLAYER_REQ,
       			(int) getLatency(), mPlayer.getID());
    		// The message is queued rather than written here, because this runs under mLock inside
    		// process().
    		mSessionMessage.addSendProtocol(message);
    				
    		// Latency information reset
    		resetLatencyPacket();
    	}
	}
    
    // Audio track information from the alive response
    private int updateAudioTrack(REMODIOProtocol message) {
		if (mPlayer != null) {
			return mPlayer.updateAudioTrack(message.getValue1(), message.getValue2(), message.getValue3());
		}

		return 0;		
	}
    
    // SessionClient all resource release
    void release() {
    	synchronized (mLock) {
	    	// Resources release
    		Log.d(TAG, "SessionClient release resources");

    		REMODIOProtocol destroy = null;
    		// Socket write stop
	        if (mOutput != null) {
	        	// The destroy message is written before the output is closed. A write failure is
	        	// logged and closing goes on.
	        	destroy = new REMODIOProtocol(REMODIOProtocol.REMODIO_PROTOCOL_PLAYER_MSG_DESTROY_REQ, mPlayer.getID(), -1L);
	        	try {
		    	    mOutput.write(destroy.getProtocol());
	        	} catch (Exception e) {
	        		Log.e(TAG, "mOutput write exception : " + e.toString());
	        	}
		        try {
		            mOutput.close();
		        } catch (Exception e) {
		        	Log.e(TAG, "mOutput close exception : " + e.toString());
		        }
		        // A null mOutput also ends the SessionMessage and SessionAlive loops; the writer is
		        // woken from its wait to see it.
		        mOutput = null;
		        synchronized (mSessionMessage.mMessage) {
		        	mSessionMessage.mMessage.notify();
		        }
	        }
	        
	        // Socket read stop
	        if (mInput != null) {
	    	    try {
	    	        mInput.close();
	        	} catch (Exception e) {
	        		Log.e(TAG, "mInput close exception : " + e.toString());
	        	}
	    	    mInput = null;
	        }
	        
		    // Socket disconnect
	        if (mSessionSocket != null) {
	        	try {
					mSessionSocket.close();
	        	} catch (Exception e) {
	        		Log.e(TAG, "mSessionSocket close exception : " + e.toString());
	        	}
		        mSessionSocket = null;
	        }
	    	        
	        // With no SessionTimeout, updateSession() does nothing from here on.
	        mSessionTimeout = null;
    	}
    }
    
}
