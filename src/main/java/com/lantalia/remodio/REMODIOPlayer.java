/*
 * Keeps at most one shared player in sPlayer and drives it through states held in mState. create
 * validates its arguments and builds the player. The constructor resolves the service address,
 * starts the session client on its own thread and opens a handler thread. start, pause and destroy
 * only change the state and post the matching session-client call, or releasePlayer, to that
 * handler thread, so they return without waiting for the work. Every locked section synchronizes
 * on the TAG string, so all instances and the static create share one lock. The constructor hands
 * this player to the session client, and package-level methods such as createAudioPlayer,
 * setUseAAC and updateAudioTrack give other classes of the package access to the audio player.
 */
package com.lantalia.remodio;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.net.InetAddress;
import java.net.SocketException;

public class REMODIOPlayer{
	static final int RETRY_COUNT = 5;
	private static final String TAG = "RemodioPlayer";
	
	public static final String SERVICE_SESSION_TIMEOUT = "ServiceSessionTimeout";
	public static final String SESSION_ALIVE_PERIOD = "SessionAlivePeriod";
	public static final String NETWORK_LATENCY = "NetworkLatency";
	public static final String NETWORK_LATENCY_PACKET = "NetworkLatencyPacket";
	public static final String RECV_BUFFER_SIZE = "RecvBufferSize";	
	public static final String AUDIO_BUFFER_SIZE = "AudioBufferSize";
	
	/**
	 * Tunable defaults shared by all players, read and written as text through getProperty and
	 * setProperty under the name constants above; each create logs their current values.
	 */
	static long sServicTimeOut = 45000;
	static long sSessionAlive = 500;
	static long sNetworkLatency = 300;
	static int sNetworkLatencyPacket = 10;
	static int sRecvBufferSize = 20480;
	static int sAudioBufferSize = 20480;
	
	// REMODIOPlayer State Values : Positive
	public static final int REMODIO_PLAYER_CREATING = 100;
	public static final int REMODIO_PLAYER_CREATED = 101;
	public static final int REMODIO_PLAYER_STARTING = 102;
	public static final int REMODIO_PLAYER_STARTED = 103;
	public static final int REMODIO_PLAYER_PAUSING = 104;
	public static final int REMODIO_PLAYER_PAUSED = 105;
	public static final int REMODIO_PLAYER_DESTROYING = 106;
	public static final int REMODIO_PLAYER_DESTROYED = 107;
		
	// REMODIOPlayer State Values : Negative
	public static final int REMODIO_PLAYER_ERROR = -1;
	public static final int REMODIO_PLAYER_CREATE_ERROR = -2; 
	public static final int REMODIO_PLAYER_START_ERROR = -3; 
	public static final int REMODIO_PLAYER_PAUSE_ERROR = -4; 
	public static final int REMODIO_PLAYER_DESTROY_ERROR = -5; 

	// Service State Values
	public static final int REMODIO_SERVICE_CREATED = 201;
	public static final int REMODIO_SERVICE_STARTED = 202;
	public static final int REMODIO_SERVICE_PAUSED = 203;
	public static final int REMODIO_SERVICE_DESTROYED = 204;
	public static final int REMODIO_SERVICE_NETWORK_BAD = 205;
	public static final int REMODIO_SERVICE_NOT_FOUND = 206;

	private static final int REMODIO_MIN_AUDIO_BUFFER_SIZE = 20480;
	
	private boolean mUseAAC;	
	private REMODIOPlayerListener mListener;
	/**
	 * Created in the constructor and nulled by releasePlayer; getPort reports -1 once it is gone.
	 */
	private REMODIOSessionClient mSessionClient;
	/**
	 * Null until createAudioPlayer succeeds and again after releasePlayer; methods that read it
	 * outside the lock copy it to a local first.
	 */
	private REMODIOAudioPlayer mAudioPlayer;
	/**
	 * Handler on the REMODIOService thread; posted requests run there one at a time, in posting
	 * order.
	 */
	private Handler mHandler;
	private String mIP;
	private InetAddress mInetIP;
	private long mID;
	private int mState;
	private int mServiceState;
	private boolean mBufferPlay;

	
	/**
	 * The single current player; create replaces it, and releasePlayer clears it only while it
	 * still points to that instance.
	 */
	static private REMODIOPlayer sPlayer = null;
	
	/**
	 * If the existing player reports a positive port and is not being destroyed, the same port
	 * returns that player and ignores the new source and listener; any other port throws.
	 * Otherwise a new player replaces sPlayer.
	 */
	public static REMODIOPlayer create(int port, String source, REMODIOPlayerListener listener) throws SocketException, IllegalArgumentException{
		// Validation, the reuse check and the replacement of sPlayer all run under the shared
		// lock; the listener is checked first, then the port range 0 to 65535, with 0 accepted.
		synchronized(TAG){
			Log.i(TAG, "Property SERVICE_SESSION_TIMEOUT : " + sServicTimeOut);
			Log.i(TAG, "Property SESSION_ALIVE_PERIOD : " + sSessionAlive);
			Log.i(TAG, "Property NETWORK_LATENCY_PACKET : " + sNetworkLatencyPacket);
			Log.i(TAG, "Property NETWORK_LATENCY : " + sNetworkLatency);
			Log.i(TAG, "Property RECV_BUFFER_SIZE : " + sRecvBufferSize);
			Log.i(TAG, "Property AUDIO_BUFFER_SIZE : " + sAudioBufferSize);
			
			Log.i(TAG, "Player create ip : " + source);
			Log.i(TAG, "Player create port : " + port);
			if(listener == null){
				Log.e(TAG, "Player error : listener is null.");
				throw new IllegalArgumentException("REMODIOPlayer must be set listener.");
			}
			
			if (port < 0 || port > 0xFFFF){
				Log.e(TAG, "Player error : port is invalid : " + port);
				throw new IllegalArgumentException("REMODIOPlayer port is invalid : " + port);
			}			
			
			// A released player reports port -1 through getPort and so never blocks a new one; for
			// example, a released player on port 5000 is replaced even when the new port is 5001.
			if (sPlayer != null && sPlayer.getPort() > 0 && sPlayer.getState() != REMODIO_PLAYER_DESTROYING){
				if (sPlayer.getPort() == port){
					return sPlayer;
				}
				else{
					Log.e(TAG, "Player error : Player is created already - PORT is mismatch.");
					throw new IllegalArgumentException("REMODIOPlayer is created : port is different.");
				}
			}
			
			// If the constructor throws for a source it cannot resolve, sPlayer keeps its old
			// value.
			sPlayer = new REMODIOPlayer(port, source, listener);					
			return sPlayer;			
		}
	}	
	
	/**
	 * Returns the current value as decimal text, or null for an unknown name.
	 */
	public static String getProperty(String property){
		if (property.equals(SERVICE_SESSION_TIMEOUT)){
			return Long.toString(sServicTimeOut);
		}			
		else if (property.equals(RECV_BUFFER_SIZE)){
			return Integer.toString(sRecvBufferSize);
		}			
		else if (property.equals(NETWORK_LATENCY_PACKET)){
			return Integer.toString(sNetworkLatencyPacket);
		}			
		else if (property.equals(AUDIO_BUFFER_SIZE)){
			return Integer.toString(sAudioBufferSize);
		}			
		else if (property.equals(NETWORK_LATENCY)){
			return Long.toString(sNetworkLatency);
		}			
		else if (property.equals(SESSION_ALIVE_PERIOD)){
			return Long.toString(sSessionAlive);
		}
		else{
			return null;
		}
	}
	
	/**
	 * Parses value with Long.parseLong or Integer.parseInt, so non-numeric text throws
	 * NumberFormatException; an unknown name is ignored.
	 */
	public static void setProperty(String property, String value){
		if (property.equals(SERVICE_SESSION_TIMEOUT)){
			sServicTimeOut = Long.parseLong(value);
		}			
		else if (property.equals(RECV_BUFFER_SIZE)){
			sRecvBufferSize = Integer.parseInt(value);
		}			
		else if (property.equals(NETWORK_LATENCY_PACKET)){
			sNetworkLatencyPacket = Integer.parseInt(value);
		}			
		else if (property.equals(AUDIO_BUFFER_SIZE)){
			sAudioBufferSize = Integer.parseInt(value);
		}			
		else if (property.equals(NETWORK_LATENCY)){
			sNetworkLatency = Long.parseLong(value);
		}			
		else if (property.equals(SESSION_ALIVE_PERIOD)){
			sSessionAlive = Long.parseLong(value);
		}
	}

	/**
	 * Releases resources if the player is collected without destroy; the listener hears of it only
	 * when the state is one that releasePlayer notifies for.
	 */
	@Override
	protected void finalize() {		
		releasePlayer(REMODIOPlayerObserver.EVENT_TYPE_DESTROY, REMODIO_PLAYER_DESTROYED);
	}

	/**
	 * From CREATED or PAUSED, moves to STARTING and queues mSessionClient.start on the handler
	 * thread. A call while STARTED or STARTING is ignored, and any other state, including the
	 * error and destroy states, throws IllegalStateException.
	 */
	public void start(){ // Non Blocking
		synchronized (TAG) {
			if (getState() == REMODIO_PLAYER_CREATED || getState() == REMODIO_PLAYER_PAUSED) {
				// Both parts must exist before work is queued; a missing audio player here means
				// createAudioPlayer has not succeeded.
				if (mSessionClient == null || mAudioPlayer == null) {
					throw new IllegalStateException("Player is unknown state");
				}
				
				Log.i(TAG, "Player is starting");
				setState(REMODIO_PLAYER_STARTING);			
				mHandler.post(new Runnable() { public void run() { mSessionClient.start();}});
			}
			else if (getState() == REMODIO_PLAYER_STARTED || getState() == REMODIO_PLAYER_STARTING) {
			}
			else {
				throw new IllegalStateException("Player is invalid state : " + getState());
			}

		}
	}	

	/**
	 * Only STARTED leads to PAUSING and a queued mSessionClient.pause. PAUSED, PAUSING and CREATED
	 * are ignored, so pausing a player that never started is a no-op; other states throw.
	 */
	public void pause(){ // Non Blocking
		synchronized (TAG){
			if (getState() == REMODIO_PLAYER_STARTED){
				if (mSessionClient == null || mAudioPlayer == null){
					throw new IllegalStateException("Player is unknown state");
				}
				
				Log.i(TAG, "Player is pausing");
				setState(REMODIO_PLAYER_PAUSING);
				mHandler.post(new Runnable() { public void run() { mSessionClient.pause(); }});
			}
			else if (getState() == REMODIO_PLAYER_PAUSED || getState() == REMODIO_PLAYER_PAUSING || getState() == REMODIO_PLAYER_CREATED){
			}	
			else{
				throw new IllegalStateException("Player is invalid state : " + getState());
			}
		}
	}

	/**
	 * Sets DESTROYING at once so repeated calls do nothing, then queues releasePlayer; when that
	 * still finds DESTROYING, it moves the state to DESTROYED and sends
	 * onDestroyEvent(REMODIO_PLAYER_DESTROYED).
	 */
	public void destroy(){// Non Blocking
		synchronized (TAG){
			if(getState() == REMODIO_PLAYER_DESTROYED || getState() == REMODIO_PLAYER_DESTROYING) {
			}
			else{
				Log.d(TAG, "Player is destroying");
				setState(REMODIO_PLAYER_DESTROYING);
				mHandler.post(new Runnable() {public void run() { releasePlayer(REMODIOPlayerObserver.EVENT_TYPE_DESTROY, REMODIO_PLAYER_DESTROYED);}});
			}
		}
	}
	
	public long getAverLatency(){
		// Copies the field once so the null check and the call use the same reference even if
		// releasePlayer clears it meanwhile; returns 0 when there is no session client.
		REMODIOSessionClient sessionClient = mSessionClient;
		return (sessionClient != null ? sessionClient.getAverLatency() : 0);
	}

	public long getLatency(){
		REMODIOSessionClient sessionClient = mSessionClient;
		return (sessionClient != null ? sessionClient.getLatency() : 0);
	}

	public int getState(){
		// Read without the lock, as setState also writes without it.
		return mState;
	}

	public int getChannel(){
		synchronized (TAG){
			// -1 means no audio player exists yet or any more; bit depth and sample rate below
			// follow the same rule.
			return (mAudioPlayer == null ? -1 : mAudioPlayer.getChannel());
		}
	}

	public int getBitDepth(){
		synchronized (TAG){
			return (mAudioPlayer == null ? -1 : mAudioPlayer.getBitDepth());
		}
	}

	public int getSampleRate(){
		synchronized (TAG){
			return (mAudioPlayer == null ? -1 : mAudioPlayer.getSampleRate());
		}
	}
	
	public int getServiceState(){
		// Starts as REMODIO_SERVICE_DESTROYED, set by the constructor.
		return mServiceState;		
	}
	
	void setServiceState(int state){
		mServiceState = state;
	}
	
	/**
	 * Passes the stream type on to the audio player, if there is one; releasePlayer may null it
	 * meanwhile.
	 */
	void setUseAAC(int type){
		// type 2 means AAC stream
		if(type == REMODIOProtocol.REMODIO_PROTOCOL_DATA_FORMAT_AAC)
			mUseAAC = true; 
		else
			mUseAAC = false;
		
		REMODIOAudioPlayer audioPlayer = mAudioPlayer;
		if (audioPlayer != null){
			audioPlayer._set_use_aac(mUseAAC);
		}
	}

	public long getID(){
		return mID;
	}

	InetAddress getServiceInetAddress(){
		return mInetIP;
	}

	String getServiceIP(){
		return mIP;
	}

	void setID(long id){
		mID = id;
	}

	/**
	 * Builds the audio player only while the state is still CREATING and runs it on a new thread.
	 * Returns 0 on success, and -1 when the state has moved on or construction or thread start
	 * fails; bufferSize goes to the audio player as given.
	 */
	int createAudioPlayer(int bufferSize) {
		synchronized (TAG) {
			if (getState() != REMODIO_PLAYER_CREATING) {
				return -1;
			}

			try {
				mAudioPlayer = new REMODIOJavaAudioPlayer(mBufferPlay, bufferSize, this, mListener);
				new Thread(mAudioPlayer).start();
			} catch (Exception e) {
				Log.e(TAG, "Fail to crate AudioPlayer : " + e.toString());
				return -1;
			}
		}
		return 0;
	}

	void resetSkipSize(){
		REMODIOAudioPlayer audioPlayer = mAudioPlayer;
		if (audioPlayer != null){
			audioPlayer.resetSkipSize();
		}
	}
	/**
	 * Releases the audio player before the session client, nulling each so later readers see them
	 * gone. The state becomes value, and the listener is notified, only from CREATING, STARTING or
	 * DESTROYING; from any other state, such as STARTED or PAUSED, the state stays and no event is
	 * sent. For example, after destroy sets DESTROYING, releasePlayer(EVENT_TYPE_DESTROY,
	 * REMODIO_PLAYER_DESTROYED) ends in DESTROYED with onDestroyEvent(107).
	 */
	void releasePlayer(int type, int value){
		synchronized (TAG){
			Log.d(TAG, "Player release all resources : " + mID);

			if (mAudioPlayer != null){
				mAudioPlayer.release();
				mAudioPlayer = null;
			}
			if (mSessionClient != null){
				mSessionClient.release();
				mSessionClient = null;
			}
			if ((getState() == REMODIO_PLAYER_CREATING) || (getState() == REMODIO_PLAYER_STARTING) || (getState() == REMODIO_PLAYER_STARTING )
					|| (getState() == REMODIO_PLAYER_DESTROYING)){				
				setState(value);
				REMODIOPlayerObserver.notify(type, value, mListener);
			}

			// A newer player may have replaced this one already.
			if (sPlayer == this) {
				sPlayer = null;
			}
			// Requests posted before this release still run; later ones are dropped.
			if (mHandler != null) {
				mHandler.getLooper().quitSafely();
			}

			Log.d(TAG, "Player release all resources complete");
		}
	}		

	// for creating Player 
	private REMODIOPlayer(int port, String ip, REMODIOPlayerListener listener) {
		// throw exception	
		try{
			// getByName accepts a host name or a literal address and may do a name lookup; any
			// failure becomes IllegalArgumentException before any thread is started.
			mInetIP = InetAddress.getByName(ip);
		} catch (Exception e) {
			throw new IllegalArgumentException("Service IP is invalid.");
		}

		// Starts in CREATING, the state createAudioPlayer requires, with service state DESTROYED,
		// ID -1 and buffered play off.
		setState(REMODIO_PLAYER_CREATING);
		setServiceState(REMODIO_SERVICE_DESTROYED);
		mListener = listener;
		mIP = ip;
		mID = -1;
		mSessionClient = new REMODIOSessionClient(port, this, listener);
		mAudioPlayer = null;
		mBufferPlay = false;
		
		// One handler thread serves the requests queued by start, pause and destroy, in order;
		// releasePlayer quits its looper.
		HandlerThread thread = new HandlerThread("REMODIOService");
		thread.start();
		mHandler = new Handler(thread.getLooper());
		
		// The session client runs on its own thread, apart from the handler thread.
		new Thread(mSessionClient).start();
		Log.i(TAG, "Player create complete.");
	}
	
	void setState(int state) {
		mState = state;
	}

	private int getPort(){
		synchronized (TAG){
			return (mSessionClient == null ? -1 : mSessionClient.getPort());
		}
	}
	
	int updateAudioTrack(int channel, int bitDepth, int sampleRate) {
		// Returns 0 without doing anything when there is no audio player; otherwise returns
		// whatever the audio player returns.
		REMODIOAudioPlayer audioPlayer = mAudioPlayer;
		if(audioPlayer != null){
			return audioPlayer.updateAudioTrack(channel, bitDepth, sampleRate);
		}
		return 0;
	}
}
