/*
 * Base for an audio receiver that runs as a Runnable: it holds the stream port, owning player,
 * listener and current track format, and declares the hooks a concrete receiver must fill in. Its
 * inner AudioAlive loop calls sendStreamAlive on a timer until isRun is cleared.
 */
package com.lantalia.remodio;

abstract class REMODIOAudioPlayer implements Runnable {
    static final String TAG = "REMODIOAudioPlayer";
    /**
     * Milliseconds between keep-alive calls in AudioAlive, so one every 20 seconds.
     */
    private static final int STREAM_ALIVE_PERIOD = 20000;
    private final static int OUTPUT_LATENCY = 140;
    int mChannel;
    int mBitDepth;
    int mSampleRate;
    int mStreamPort;
    REMODIOPlayer mPlayer;
    REMODIOPlayerListener mListener;
    /**
     * Volatile so the AudioAlive thread sees a false written by another thread and leaves its
     * loop.
     */
    volatile boolean isRun;
    int mSkipSize;
    int mAudioDummySize;
    int mOutputLatency;

    REMODIOAudioPlayer(int port, REMODIOPlayer player, REMODIOPlayerListener listener) {
        mPlayer = player;
        mListener = listener;

        mChannel = 0;
        mBitDepth = 0;
        mChannel = 0;
        mStreamPort = port;
        // Set here rather than by the keep-alive thread, so a release before that thread runs
        // still ends it.
        isRun = true;
        mSkipSize = 0;
        mAudioDummySize = 0;
        mOutputLatency = OUTPUT_LATENCY;
    }

    abstract void sendStreamAlive();

    abstract void resetSkipSize();

    abstract void release();

    abstract int updateAudioTrack(int channel, int bitDepth, int sampleRate);

    int getChannel() { return mChannel; }
    int getBitDepth() { return mBitDepth; }
    int getSampleRate() { return  mSampleRate; }
    abstract void _set_use_aac(boolean enableAAC);

    /**
     * Runs on its own thread: it sleeps STREAM_ALIVE_PERIOD, calls sendStreamAlive, and repeats.
     */
    class AudioAlive implements Runnable {
        @Override
        public void run() {
            // The flag is read only before each sleep, so one more keep-alive can go out up to 20
            // seconds after isRun is cleared.
            while(isRun) {
                // Any exception, including an interrupted sleep, is swallowed and the loop goes
                // on.
                try {
                    Thread.sleep(STREAM_ALIVE_PERIOD);
                    sendStreamAlive();
                } catch(Exception e) {
                }
            }
        }
    }
}
