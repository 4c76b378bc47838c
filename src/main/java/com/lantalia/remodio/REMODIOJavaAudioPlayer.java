/*
 * Receives audio on a connected UDP socket and plays it through an Android AudioTrack, either as
 * raw PCM or as AAC frames decoded by a MediaCodec. The run thread first completes a connect
 * handshake. It then loops on receive: packets wait in a queue until a few have built up, each
 * carries an 8-byte sequence id that must follow the previous one, and the payload goes to the
 * decoder or straight to the track. updateAudioTrack builds the track and decoder for a format,
 * and no audio plays until it has succeeded. Shared state is guarded by locking on the object
 * itself through mLock, and release closes the socket, which ends both the receive loop and the
 * keep-alive thread.
 */
package com.lantalia.remodio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Vector;

class REMODIOJavaAudioPlayer extends REMODIOAudioPlayer {
    private static final String TAG = "REMODIOJavaAudioPlayer";
    private static final int STREAM_SOCKET_TIMEOUT = 1000;
    /**
     * Starting block count for getBlockSize, which steps down by two from here.
     */
    private static final int REMODIO_MAX_AUDIO_BLOCK_COUNT = 8;
    private static final int REMODIO_ID_SIZE = 8;
    /**
     * Floor in bytes for the track buffer chosen by getMinBufferSize and for each block chosen by
     * getBlockSize.
     */
    private static final int REMODIO_MIN_AUDIO_BUFFER_SIZE = 3072;
    private DatagramSocket mStreamSocket;
    /**
     * Always this object; every synchronized block in the class locks on it.
     */
    private REMODIOJavaAudioPlayer mLock;
    private boolean mBufferPlayer;
    /**
     * Taken from REMODIOPlayer.sAudioBufferSize; receive arrays are twice this size and block
     * sizes are capped at it.
     */
    private int mMaxAudioBufferSize;
    private long mReceiveID;
    private AudioTrack mAudioTrack;
    private int mAudioBufferSize;
    /**
     * Hides the base field of the same name; the skip phase in run compares against this one,
     * which updateAudioTrack sets to twice the track buffer.
     */
    private int mAudioDummySize;
    /**
     * When true, and once two seconds of audio have been written directly, run gathers payloads in
     * mReceiveData and writes only whole track buffers.
     */
    private boolean mUseSplitBlock;
    /**
     * Staging array for split-block writes; mReceiveSize counts the bytes it currently holds.
     */
    private byte[] mReceiveData;
    private int mReceiveSize;
    /**
     * Bytes in two seconds of PCM. The constructor's value is replaced by updateAudioTrack; for
     * example, 44100 Hz stereo 16-bit gives 44100*2*2*2 = 352800.
     */
    private int mAudioSizePer2Sec;
    /**
     * Silent samples written to the track during the skip phase.
     */
    private byte[] mAudioDummy;

    private MediaCodec m_decoder = null;
    private MediaFormat m_format = null;

    /**
     * True below API 21, where codec buffers come from the array getters instead of the per-index
     * getInputBuffer and getOutputBuffer.
     */
    boolean  m_low_ver = false;
    boolean m_use_aac = false;

    /**
     * Packets waiting to be played, oldest first; run adds and removes them while holding mLock.
     */
    private Vector<DatagramPacket> m_receive_queue;
    /**
     * Number of queued packets needed before playback starts.
     */
    private int BUFFERING_CNT = 5;
    /**
     * Set once the initial queue has filled; resetSkipSize clears it so buffering starts again.
     */
    private boolean m_buffering_done = false;

    /**
     * Connects the socket to the service address and port, sizes the buffers from REMODIOPlayer
     * settings and picks the codec buffer API by SDK level. A SocketException from socket setup
     * propagates to the caller.
     */
    REMODIOJavaAudioPlayer(boolean bufferPlayer, int port, REMODIOPlayer player, REMODIOPlayerListener listener) throws SocketException {
        super(port, player, listener);

        int hwSamplerate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);

        int buffersize = AudioTrack.getMinBufferSize(hwSamplerate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT);
        // Used only for the log line below. Latency in ms is buffer bytes*1000/rate, and for mono
        // 8-bit one byte is one frame; for example, 3840 bytes at 48000 Hz gives 80.
        int latency = (buffersize*1000)/hwSamplerate;

        Log.i(TAG, "Audio output samplerate : "+hwSamplerate);
        Log.i(TAG, "Audio latency : "+latency);

        try {
            mLock = this;
            mStreamSocket = new DatagramSocket();
            // A connected DatagramSocket receives only datagrams from this address and port.
            mStreamSocket.connect(mPlayer.getServiceInetAddress(), mStreamPort);
            // receive blocks for at most one second; run treats a timeout as a gap in the stream.
            mStreamSocket.setSoTimeout(STREAM_SOCKET_TIMEOUT);
            mMaxAudioBufferSize = REMODIOPlayer.sAudioBufferSize;
            mStreamSocket.setReceiveBufferSize(REMODIOPlayer.sRecvBufferSize+64);
            mBufferPlayer = bufferPlayer;
            mReceiveID = 0;
            mAudioBufferSize = 0;
            mAudioDummySize = 0;
            mReceiveSize = 0;
            mUseSplitBlock = false;
            mReceiveData = null;
            mAudioSizePer2Sec = 96000 * 4;
            mAudioDummy = new byte[mMaxAudioBufferSize];
            for (int i = 0; i < mAudioDummy.length; i++) {
                mAudioDummy[i] = 0;
            }
            m_receive_queue = new Vector<DatagramPacket>();

        } catch (SocketException e) {
            throw e;
        }

        if (Build.VERSION.SDK_INT >= 21) {
            m_low_ver = false;
        } else {
            m_low_ver = true;
        }

        mChannel = 0;
        mBitDepth = 0;
        mChannel = 0;
        mStreamPort = port;
        Log.i(TAG, "AudioPlayer create complete.");
    }

    @Override
    public void _set_use_aac(boolean enableAAC) {
        Log.i(TAG, "info. Set use AAC [ " + enableAAC + " ]");
        m_use_aac = enableAAC;
    }

    /**
     * Reads the 13-bit frame length spread over bytes 3 to 5 of an ADTS header. It subtracts 7
     * header bytes when the protection-absent bit of byte 1 is set, else 9, and returns -1 for
     * arrays under 7 bytes. For example, bytes 3..5 of 0x01, 0x00, 0x20 give 2048|0|1 = 2049, so
     * 2042 with protection absent.
     */
    private int _get_adts_length(byte[] data) {
        int length = data.length;
        if (length < 7) {
            return -1;
        }

        boolean protectionAbsent = true;
        if ((data[1] & 0x01) <= 0) {
            protectionAbsent = false;
        }
        length = ((data[3] & 0x03) << 11) | ((data[4] & 0xff) << 3) | (((data[5] & 0xff) >> 5));
        length -= protectionAbsent ? 7 : 9; // 2 bytes for CRC
        Log.d(TAG, "info. adts protection[ " + protectionAbsent + " ] size [ " + length + " ]");

        return length;
    }

    /**
     * Feeds one AAC frame to the decoder, then drains at most one output buffer into the track,
     * waiting up to 2000 µs for each step. Returns the PCM bytes written, 0 when no output was
     * ready, or the end-of-stream flag value. If no input buffer frees up in time, the frame is
     * not queued.
     */
    private int _decoding(byte[] input_data, int input_data_size) {
        ByteBuffer[] inputBuffers = null;
        ByteBuffer[] outputBuffers = null;

        if (m_low_ver) {
            inputBuffers = m_decoder.getInputBuffers();
            outputBuffers = m_decoder.getOutputBuffers();
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        int inputBufferIdx = m_decoder.dequeueInputBuffer(2000);

        if (inputBufferIdx >= 0) {
            ByteBuffer input_buffer = null;

            if (m_low_ver)
                input_buffer = inputBuffers[inputBufferIdx];
            else
                input_buffer = m_decoder.getInputBuffer(inputBufferIdx);

            input_buffer.put(input_data, 0, input_data_size);

            // The presentation time is the current nanoTime clock, not a position in the stream.
            m_decoder.queueInputBuffer(inputBufferIdx, 0, input_data_size, System.nanoTime(), 0);

        }

        // receive buffer
        int outputBufferIdx = m_decoder.dequeueOutputBuffer(bufferInfo, 2000);

        if (outputBufferIdx >= 0) {
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                return MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            }

            ByteBuffer output_buffer = null;
            if (m_low_ver)
                output_buffer = outputBuffers[outputBufferIdx];
            else
                output_buffer = m_decoder.getOutputBuffer(outputBufferIdx);

            // The decoded bytes are copied to a heap buffer and then into an array of
            // bufferInfo.size bytes, which is what the track receives.
            ByteBuffer pcm_data = ByteBuffer.allocate(output_buffer.remaining());

            pcm_data.put(output_buffer);
            ((Buffer) pcm_data).flip();

            byte []pcm_buffer = new byte[bufferInfo.size];

            pcm_data.get(pcm_buffer);
            ((Buffer) pcm_data).clear();

            mAudioTrack.write(pcm_buffer, 0, bufferInfo.size);

            // The buffer goes back to the codec only after its bytes have been copied out and
            // written.
            m_decoder.releaseOutputBuffer(outputBufferIdx, false);
            return bufferInfo.size;

        } else if (outputBufferIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
        } else if (outputBufferIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
            Log.d(TAG, "INFO_TRY_AGAIN_LATER");
        }

        return 0;
    }

    /**
     * Returns true while fewer than BUFFERING_CNT packets are queued. Once that count is reached
     * it marks buffering done and returns false, which tells the caller to start draining.
     */
    private boolean _check_init_buffering()
    {
        if ( m_receive_queue.size()  < BUFFERING_CNT )
        {
            return true;
        }
        m_buffering_done  = true;
        return false;

    }

    @Override
    public void run() {
        int recv = 0;
        // Replaced by the data array of each packet taken from the queue.
        byte[] recvData = new byte[mMaxAudioBufferSize*2];
        byte[] cmdRecvData = new byte[REMODIOProtocol.REMODIO_PROTOCOL_MAX_SIZE];
        DatagramPacket recvPacket = new DatagramPacket(cmdRecvData, cmdRecvData.length);

        // On handshake failure the player is released with a create error and no keep-alive thread
        // is started.
        if (connectAudioStreamer() < 0) {
            Log.d(TAG, "Fail to connect AudioPlayer");
            mPlayer.releasePlayer(REMODIOPlayerObserver.EVENT_TYPE_CREATE, REMODIOPlayer.REMODIO_PLAYER_CREATE_ERROR);
            return;
        }

        recvPacket = new DatagramPacket(recvData, recvData.length);
        mPlayer.setState(REMODIOPlayer.REMODIO_PLAYER_CREATED);
        REMODIOPlayerObserver.notify(REMODIOPlayerObserver.EVENT_TYPE_CREATE, mPlayer.getState(), mListener);
        (new Thread(new AudioAlive())).start();
        DatagramPacket datagramPacket;

        while (true) {
            if (mStreamSocket != null) {
                try {
                    // A new packet each time: the queue keeps the packets it holds.
                    recvPacket = new DatagramPacket(new byte[mMaxAudioBufferSize*2], mMaxAudioBufferSize*2);
                    mStreamSocket.receive(recvPacket);
                    synchronized (mLock) {
                        int size = recvPacket.getLength();
                        datagramPacket = recvPacket;
                        // Packets of 8 bytes or fewer bypass the queue and, failing the same size
                        // test below, play nothing.
                        if(size > REMODIO_ID_SIZE){
                            if ( !m_buffering_done && _check_init_buffering() ) {
                                m_receive_queue.add(recvPacket);
                                continue;
                            }else {
                                m_receive_queue.add(recvPacket);
                                if ( m_receive_queue.size() < 3 )
                                    m_buffering_done = false;

                                // Removing index 0 after adding keeps the queue first in, first
                                // out.
                                datagramPacket = m_receive_queue.get(0);
                                recvData = datagramPacket.getData();
                                size = datagramPacket.getLength();
                                m_receive_queue.remove(0);
                            }
                        }

                        // Nothing plays until updateAudioTrack has built both the track and the
                        // decoder; packets taken from the queue before then are dropped.
                        if (mAudioTrack != null && m_decoder != null && size > REMODIO_ID_SIZE) {
                            // The first 8 bytes hold the sequence id.
                            long recvid = REMODIOProtocol.byteToLong(0, recvData);
                            // Only the id exactly one past the last plays. After 41, id 42 plays;
                            // id 45 logs a drop of 4 and becomes the last id without playing; id
                            // 40 is ignored. After a reset the last id is 0, so id 1 plays, while
                            // any larger id only sets the start.
                            if (recvid - mReceiveID == 1) {
                                int cursor = 0;
                                int copySize;
                                mReceiveID = recvid;
                                cursor += REMODIO_ID_SIZE;
                                size -= REMODIO_ID_SIZE;
                                // In AAC mode the whole payload goes to the decoder; the skip and
                                // split paths below apply only to PCM.
                                if ( m_use_aac ){
                                    byte[] aac_data = new byte[size];
                                    System.arraycopy(recvData, cursor, aac_data, 0, size);
                                    _decoding(aac_data, size);
                                } else {
                                    // Skip phase after a reset. While mSkipSize, which counts full
                                    // payload bytes, is below twice the track buffer, each packet
                                    // is replaced by zeros of half its length, capped at
                                    // mAudioDummy's length. For example, a 3840-byte buffer gives
                                    // a limit of 7680, so eight 1024-byte payloads become silence.
                                    if (mSkipSize < mAudioDummySize) {
                                        if ((size/2) <= mAudioDummy.length) {
                                            mAudioTrack.write(mAudioDummy, 0, (size/2));
                                        } else {
                                            mAudioTrack.write(mAudioDummy, 0, mAudioDummy.length);
                                        }
                                        mSkipSize += size;
                                    } else {
                                        // Split mode gathers payloads and writes exactly
                                        // mAudioBufferSize bytes at a time, carrying any overflow
                                        // to the start of mReceiveData. For example, with a 4096
                                        // buffer, 3500 held and a 1024 payload, 596 bytes complete
                                        // the write and 428 are carried over.
                                        if (recv >= mAudioSizePer2Sec && mUseSplitBlock) {
                                            copySize = size;
                                            // Strict less-than sends an exact fill to the write
                                            // branch, where the leftover is 0 and mReceiveSize
                                            // returns to 0.
                                            if (mReceiveSize + copySize < mAudioBufferSize) {
                                                System.arraycopy(recvData, cursor, mReceiveData, mReceiveSize, copySize);
                                                mReceiveSize += copySize;
                                            } else {
                                                int size2 = mAudioBufferSize - mReceiveSize;
                                                System.arraycopy(recvData, cursor, mReceiveData, mReceiveSize, size2);
                                                mAudioTrack.write(mReceiveData, 0, mAudioBufferSize);
                                                copySize -= size2;
                                                mReceiveSize = copySize;
                                                if (mReceiveSize > 0) {
                                                    System.arraycopy(recvData, cursor + size2, mReceiveData, 0, copySize);
                                                } else {
                                                    mReceiveSize = 0;
                                                }
                                            }
                                        } else {
                                            // Direct write of the whole payload; recv counts these
                                            // bytes toward the two-second mark that turns on split
                                            // mode.
                                            mAudioTrack.write(recvData, cursor, size);
                                            mReceiveSize = 0;
                                            recv += size;
                                        }
                                    }
                                }
                            } else {
                                // For an out-of-sequence id, staged split data is dropped and recv
                                // is capped at one second of audio, so at least another second of
                                // direct writes must pass before split mode resumes.
                                mReceiveSize = 0;
                                if (recv > 0 && recv > mAudioSizePer2Sec / 2) {
                                    recv = mAudioSizePer2Sec / 2;
                                }
                                if (recvid > mReceiveID) {
                                    if (mReceiveID != 0) {
                                        Log.w(TAG, "Drop packet : " + (recvid - mReceiveID));
                                    }
                                    mReceiveID = recvid;
                                }
                            }
                        }

                    }
                } catch (SocketTimeoutException e) {
                    // One second without data. resetSkipSize() sets mReceiveID back to 0,
                    // overriding the increment, drops the queued packets and restarts buffering
                    // and the skip phase; clearing recv
                    // restarts direct writes.
                    synchronized (mLock) {
                        if (mAudioTrack != null) {
                            mAudioTrack.flush();
                        }
                        mReceiveID += 1;
                        mReceiveSize = 0;
                        resetSkipSize();
                    }
                    recv = 0;
                } catch (Exception e) {
                    // Other failures are logged and the loop continues to the null check,
                    // including the SocketException raised when release closes the socket during
                    // receive.
                    Log.e(TAG, "Fail to receive audio data : " + e.toString());
                }
            } else {
                // Reached after release has nulled the socket; the thread ends here.
                Log.d(TAG, "Player receive end");
                break;
            }
        }
    }

    @Override
    int getChannel() { return mChannel; }
    @Override
    int getBitDepth() { return mBitDepth; }
    @Override
    int getSampleRate() { return  mSampleRate; }

    /**
     * Sends one NONE message, waits 50 ms, then tries up to RETRY_COUNT times: it sends a connect
     * request with the player id and waits one socket timeout for a reply. Returns 0 on the first
     * valid STREAM_CONNECT_RESP. Returns -1 when the tries run out, or at once on any send or
     * receive error other than a timeout. The lock is held throughout, so updateAudioTrack and
     * sendStreamAlive wait for the handshake to finish.
     */
    private int connectAudioStreamer() {
        int response = -1;
        int tryCount;
        byte[] cmdRecvData = new byte[REMODIOProtocol.REMODIO_PROTOCOL_MAX_SIZE];
        DatagramPacket recvPacket = new DatagramPacket(cmdRecvData, cmdRecvData.length);

        Log.d(TAG, "Try to connect AudioStreamer");
        synchronized (mLock) {
            REMODIOProtocol protocol = new REMODIOProtocol(REMODIOProtocol.REMODIO_PROTOCOL_PLAYER_MSG_NONE);
            // A failure to send this first message is ignored, and the request is sent anyway.
            DatagramPacket holePunch = new DatagramPacket(protocol.getProtocol(), REMODIOProtocol.REMODIO_PROTOCOL_MAX_SIZE);
            try {
                Log.d(TAG, "Send hole punch message");
                mStreamSocket.send(holePunch);
                Thread.sleep(50);
            } catch (Exception e) {}
            protocol = new REMODIOProtocol(REMODIOProtocol.REMODIO_PROTOCOL_PLAYER_MSG_STREAM_CONNECT_REQ, mPlayer.getID());
            DatagramPacket sendPacket = new DatagramPacket(protocol.getProtocol(), REMODIOProtocol.REMODIO_PROTOCOL_MAX_SIZE);
            if (mStreamSocket != null) {
                for (tryCount = 0; tryCount < REMODIOPlayer.RETRY_COUNT; tryCount++) {
                    try {
                        Log.i(TAG, "Connect try count : " + (tryCount + 1));
                        mStreamSocket.send(sendPacket);
                        mStreamSocket.receive(recvPacket);
                        // A reply that parses but is not a valid connect response uses up one try.
                        REMODIOProtocol recvProtocol = new REMODIOProtocol(recvPacket.getData(), recvPacket.getLength());
                        Log.d(TAG, "Receive created response message : ");
                        recvProtocol.log();
                        Log.d(TAG, "===================================");
                        if (recvProtocol.isValid() && recvProtocol.getMessage() == REMODIOProtocol.REMODIO_PROTOCOL_PLAYER_MSG_STREAM_CONNECT_RESP) {
                            response = 0;
                            break;
                        }
                    } catch (SocketTimeoutException e) {

                    } catch (Exception e) {
                        Log.d(TAG, "Fail to send create meesage : " + e.toString());
                        break;
                    }
                }
            }
        }

        return response;
    }

    @Override
    protected void finalize() {
        release();
    }

    @Override
    void sendStreamAlive() {
        synchronized (mLock) {
            if (mStreamSocket != null) {
                REMODIOProtocol protocol = new REMODIOProtocol(REMODIOProtocol.REMODIO_PROTOCOL_PLAYER_MSG_NONE);
                DatagramPacket sendPacket = new DatagramPacket(protocol.getProtocol(), REMODIOProtocol.REMODIO_PROTOCOL_MAX_SIZE);
                try {
                    mStreamSocket.send(sendPacket);
                } catch (Exception e) {}
            }
        }
    }

    @Override
    int updateAudioTrack(int channel, int bitDepth, int sampleRate) {
        int blockSize;

        synchronized (mLock) {
            if (channel <= 0 || channel >= 3) {
                return 0;
            }
            if (bitDepth <= 0 || bitDepth >= 33) {
                return 0;
            }
            if (sampleRate <= 0 || sampleRate >= 50000) {
                return 0;
            }

            if (mAudioTrack != null) {
                if (channel != mChannel || bitDepth != mBitDepth || sampleRate != mSampleRate) {
                    Log.d(TAG, "Update AudioTrack prev AudioTrack release");
                    mAudioTrack.flush();
                    mAudioTrack.stop();
                    mAudioTrack.release();
                    mAudioTrack = null;

                    if (m_decoder != null) {
                        m_decoder.stop();
                        m_decoder.release();
                        m_decoder = null;
                    }
                }
            }

            // The decoder is built for every format, PCM included, and a decoder failure stops the
            // track from being built. For example, 47000 Hz has no ADTS index, so this returns -1.
            if (m_decoder == null){
                int sr = _decoder_init(-1, sampleRate, channel);
                Log.i(TAG, "info. Decoder init ret[ " +sr+" ]" );
                if (sr < 0 )
                    return sr;
            }

            if (mAudioTrack == null) {
                int formatType = 0;
                int channelType = 0;
                // Any depth other than 16 is played as 8-bit PCM.
                if (bitDepth == 16) {
                    formatType = AudioFormat.ENCODING_PCM_16BIT;
                } else {
                    formatType = AudioFormat.ENCODING_PCM_8BIT;
                }

                if (channel == 2) {
                    channelType = AudioFormat.CHANNEL_OUT_STEREO;
                } else {
                    channelType = AudioFormat.CHANNEL_OUT_MONO;
                }

                // The sampleRate argument has no effect on the size; see getMinBufferSize.
                mAudioBufferSize = getMinBufferSize(sampleRate, channelType, formatType);
                // The skip phase after each reset lasts until this many payload bytes have
                // arrived.
                mAudioDummySize = mAudioBufferSize*2;

                Log.i(TAG, "Update AudioTrack channel : "+channel);
                Log.i(TAG, "Update AudioTrack pcm-bit : "+bitDepth);
                Log.i(TAG, "Update AudioTrack sampleRate : "+sampleRate);
                Log.i(TAG, "Update AudioTrack audioBufferSize : "+mAudioBufferSize);

                try {
                    mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelType, formatType,
                            mAudioBufferSize, AudioTrack.MODE_STREAM);
                    mSkipSize = 0;
                } catch (Exception e) {
                    Log.e(TAG, "Fail to update AudioTrack : "+e.toString());
                    return 0;
                }

                // Clears the queue, the last id and the buffering flag, so the stream restarts
                // with buffering and the skip phase.
                resetSkipSize();
                mChannel = channel;
                mBitDepth = bitDepth;
                mSampleRate = sampleRate;
                mAudioTrack.play();
                // For example, 48000 Hz stereo 16-bit gives 96000*2*2 = 384000 bytes.
                mAudioSizePer2Sec = (mSampleRate * mChannel * mBitDepth / 8) * 2;
                // A buffer below the maximum is a single block with no split. A larger one is cut
                // into blocks by getBlockSize and split mode is turned on.
                if (mAudioBufferSize < mMaxAudioBufferSize) {
                    mUseSplitBlock = false;
                    blockSize = mAudioBufferSize;
                } else {
                    mUseSplitBlock = true;
                    blockSize = getBlockSize(mAudioBufferSize, REMODIO_MAX_AUDIO_BLOCK_COUNT);
                }
                mReceiveData = new byte[(mAudioBufferSize + REMODIO_ID_SIZE) * 2];
                // Rounded up to an even byte count, so 3073 becomes 3074.
                if (blockSize % 2 == 1) {
                    blockSize += 1;
                }
                // Blocks are capped at the maximum buffer size, and split mode is turned off when
                // the cap applies.
                if (blockSize >= mMaxAudioBufferSize) {
                    Log.d(TAG, "Audio block size so big.");
                    blockSize = mMaxAudioBufferSize;
                    mUseSplitBlock = false;
                }
                Log.i(TAG, "Update AudioTrack blockSize : "+blockSize);
                mReceiveSize = 0;
                return blockSize;
            }
        }

        return 0;
    }

    /**
     * Builds and starts an AAC decoder for the given rate and channels, using audio object type 2
     * (AAC LC) when aot is negative. Returns -1 if the rate has no ADTS index or the codec can't
     * be created, and 0 on success.
     */
    private int  _decoder_init(int aot, int samplerate, int channels) {
        if (aot < 0)
            aot = 2;

        m_format = makeAACCodecSpecificData(aot, samplerate, channels);
        if (m_format == null) {
            return -1;
        }

        try {
            m_decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            // Null surface and crypto with flags 0 configure a plain audio decoder.
            m_decoder.configure(m_format, null, null, 0);
            m_decoder.start();
        } catch (Exception e) {
            Log.d(TAG, "error. decoder create failed");
            e.printStackTrace();
            // Cleared, so the next update tries the init again.
            if (m_decoder != null) {
                m_decoder.release();
                m_decoder = null;
            }
            return -1;
        }

        Log.d(TAG, "info. decoder create Ok");
        return 0;
    }

    /**
     * Builds the AAC MediaFormat with ADTS input and a two-byte csd-0 AudioSpecificConfig: 5 bits
     * of object type, 4 bits of sampling index and 4 bits of channel configuration.
     */
    private MediaFormat makeAACCodecSpecificData(int audioProfile, int sampleRate, int channelConfig) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelConfig);

        format.setInteger(MediaFormat.KEY_IS_ADTS, 1);   // input frames carry ADTS headers

        // Indices 0 to 11 of the standard AAC sampling frequency table; a rate not listed makes
        // the method return null.
        int samplingFreq[] = {
                96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                16000, 12000, 11025, 8000
        };

        int i, sampleIndex = -1;

        for (i = 0; i < 12; ++i)
            if (samplingFreq[i] == sampleRate) {
                Log.d("TAG", "kSamplingFreq " + samplingFreq[i] + " i : " + i );
                sampleIndex = i;
            }
        if (sampleIndex == -1) {
            return null;
        }

        ByteBuffer csd = ByteBuffer.allocate(2);
        // For example, type 2, 44100 Hz (index 4) and 2 channels give (16|2) = 0x12, then (0|16) =
        // 0x10.
        csd.put((byte) ((audioProfile << 3) | (sampleIndex >> 1)));
        ((Buffer) csd).position(1);
        csd.put((byte) ((byte) ((sampleIndex << 7) & 0x80) | (channelConfig << 3)));
        ((Buffer) csd).flip();
        format.setByteBuffer("csd-0", csd); // add csd-0

        return format;
    }

    @Override
    void resetSkipSize() {
        synchronized (mLock) {
            mSkipSize = 0;
            mReceiveID = 0;
            m_receive_queue.clear();
            m_buffering_done = false;
            if (mAudioTrack != null) {
                mAudioTrack.flush();
            }
        }
    }

    @Override
    void release() {
        synchronized (mLock) {
            Log.d(TAG, "AudioPlayer release resources : "+mPlayer.getID());
            isRun = false;
            if (mStreamSocket != null) {
                mStreamSocket.close();
                mStreamSocket = null;
            }

            try {

                if (mAudioTrack != null) {
                    mAudioTrack.flush();
                    mAudioTrack.stop();
                    mAudioTrack.release();
                    mAudioTrack = null;
                }

                if (m_decoder != null) {
                    m_decoder.stop();
                    m_decoder.release();
                    m_decoder = null;
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Asks the platform for the 48000 Hz minimum whatever the rate, then takes the smallest
     * multiple of it that reaches 3072 bytes. For example, a minimum of 1024 becomes 1024*3 =
     * 3072, while 3840 stays 3840.
     */
    private int getMinBufferSize(int sampleRate, int channelType, int formatType) {
        int ret = AudioTrack.getMinBufferSize(48000, channelType, formatType);
        Log.i(TAG, "AudioTrack audioBufferSize : "+ret);

        int i = 1;
        while (true) {
            if ((ret * i++) < REMODIO_MIN_AUDIO_BUFFER_SIZE) {
                continue;
            }
            ret *= (i - 1);
            break;
        }

        return ret;
    }

    /**
     * Finds the largest block count, starting at blockCount and stepping down by two, that divides
     * the buffer evenly into even-sized blocks of at least 3072 bytes. For example, 12288 fails at
     * 8 (1536) and 6 (2048) and succeeds at 4 (3072). If no count fits, one block covers the whole
     * buffer; for 5000 the result is 5000.
     */
    private int getBlockSize(int audioBufferSize, int blockCount) {
        int ret = 0;

        Log.i(TAG, "Audio block count : "+blockCount);
        while (true) {
            if ((audioBufferSize % blockCount) == 0) {
                if ((audioBufferSize / blockCount) >= REMODIO_MIN_AUDIO_BUFFER_SIZE) {
                    ret = audioBufferSize / blockCount;
                    if (ret % 2 == 0) {
                        break;
                    }
                }
            }

            if ((audioBufferSize % blockCount) != 0) {
                Log.w(TAG, "BlockCount is mismatch.");
            }
            int blockSize = audioBufferSize / blockCount;
            if (blockSize < REMODIO_MIN_AUDIO_BUFFER_SIZE) {
                Log.w(TAG, "BlockSize is so small : "+blockSize);
            }
            if (blockSize % 2 == 1) {
                Log.w(TAG, "BlockSize is mismatch : "+blockSize);
            }
            blockCount -= 2;
            if (blockCount != 0) {
                Log.i(TAG, "Audio block count : "+blockCount);
            } else {
                Log.w(TAG, "Audio buffer size is invalid : "+audioBufferSize);
                break;
            }
        }


        // A count of 0 means no candidate fit, so the whole buffer becomes one block.
        if (blockCount == 0) {
            blockCount = 1;
        }

        // After a break this is the same quotient the loop already found.
        ret = audioBufferSize / blockCount;
        return ret;
    }
}
