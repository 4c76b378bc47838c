package com.obtevex.remodio.player.stb;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

/**
 * 패킷수신 및 오디오플레이를 담당한다.
 * 고속처리를 위해 패킷수신과 오디오플레이 쓰레드로 나뉘게 된다.
 * 두쓰레드간 데이터전달을 위해 오디어버퍼를 두고 이를 이용한다.
 */
public class AudioDumpJavaAPI implements AudioDumpInterface {

    private static final String TAG = "AloneHearClient";

    /** 수신 패킷 버퍼 크기 */
    private static final int MAX_RECV_BUFFER_SIZE = 32768;
    /** chunk header 크기 */
    private static final int MAX_HEADER_SIZE = 16;

    /** 오디어버퍼 크기 */
    private static final int MAX_AUDIO_BUFFER_SIZE = 524288;

    private ReceiveThread recieveThread = null;
    /**
     * stop() sets this to null before waking a waiting read(), which then returns -1 instead of
     * waiting again.
     */
    private AudioPlayer audioThread = null;

    private AudioTrack audioTrack = null;
    private ClientThread clientThread = null;
    private boolean parseByClient = false;
    /**
     * Ring buffer shared by the receive and playback threads; it is also the lock and monitor for
     * read_pos, write_pos and readPending.
     */
    private byte[] audio_buffer;

    /**
     * Data lies from read_pos up to write_pos, wrapping at the end of the array; equal positions
     * mean an empty buffer.
     */
    private int read_pos;
    private int write_pos;
    /**
     * True only while read() is waiting, so write() and stop() call notify() only when a reader is
     * blocked.
     */
    private boolean readPending;

    private String ip;
    private int port;
    private int receiveBufferSize;

    /**
     * @param ip IP주소
     * @param parseByClient true면 수신 데이터를 오디어버퍼에 저장하여 chunk 단위로 재생, false면 수신 pcm을 바로 재생
     * @param port PORT번호
     * @param receiveBufferSize 소켓 수신 버퍼 크기
     *
     */
    public AudioDumpJavaAPI(String ip, boolean parseByClient, int port, int receiveBufferSize){
        this.ip = ip;
        this.parseByClient = parseByClient;
        this.readPending = false;
        this.port = port;
        this.receiveBufferSize = receiveBufferSize;

        read_pos = 0;
        write_pos = 0;
        audio_buffer = new byte[MAX_AUDIO_BUFFER_SIZE];

        audioTrack = null;
        audioThread = null;
        recieveThread = null;
    }

    /**
     * @param ip IP주소
     * @param sampleRate 샘플링레이트
     *
     * @return 항상 0
     */
    @Override
    public int start(String ip, int sampleRate) {
        int CHANNEL = AudioFormat.CHANNEL_OUT_STEREO;
        int BIT = AudioFormat.ENCODING_PCM_16BIT;
        int recommendBufSize = AudioTrack.getMinBufferSize(sampleRate, CHANNEL, BIT);
        Log.d(TAG, "MaxBufferSize : " + recommendBufSize);
        // The computed minimum is only logged; the track uses a fixed 1536-byte buffer in
        // streaming mode.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, CHANNEL, BIT, 1536, AudioTrack.MODE_STREAM);
        audioTrack.play();

        clientThread = null;

        /** 패킷재생 쓰레드 생성 (오디어버퍼의 데이터를 가져옴) */
        audioThread = new AudioPlayer();
        // The player clears the ring buffer when it starts, so anything the receiver writes before
        // that reset is dropped.
        new Thread(audioThread).start();

        /** 패킷수신 쓰레드 생성 (서버로부터 음성데이터를 받아서 오디어버퍼에 저장하는 역활을 함) */
        recieveThread = new ReceiveThread();
        new Thread(recieveThread).start();

        return 0;
    }

    /**
     * 오디어트랙 해제 및 쓰레드 중지를 수행
     */
    @Override
    public void stop() {
        Log.d(TAG, "AloneHearClient pause");

        synchronized(audio_buffer){
            try{
                if(audioTrack != null){
                    audioTrack.flush();
                    audioTrack.stop();
                    audioTrack.release();
                    audioTrack = null;
                }
            }
            catch(Exception e){
                Log.e(TAG, "ReceiveThread: closeAll() AudioTrack close error : " + e.toString());
            }

            // Closing the socket makes a blocked receive() throw, which ends the receive loop.
            if(recieveThread != null){
                recieveThread.stop();
                recieveThread = null;
            }

            if(audioThread != null){
                audioThread.stop();
                audioThread = null;
            }

            // Wakes a read() blocked in wait(); since audioThread is already null, it returns -1.
            if(readPending){
                try{
                    readPending = false;
                    audio_buffer.notify();
                }
                catch(Exception e){

                }
            }
        }
    }


    @Override
    public void release() {
        // A second call finds the fields null and only logs.
        stop();
    }

    /**
     * 오디어트랙을 통해 pcm데이터를 출력하는 쓰레드
     */
    private class AudioPlayer implements Runnable {
        /** 쓰레드동작 여부 */
        private boolean isRun = false;

        /**
         * 오디어 버퍼에서 가져온 pcm 데이터를 오디어트랙에서 출력하는 쓰레드이다.<br>
         * 크게 3가지의 동작을 한다.<br>
         * 1.chunk header를 읽어들이고 유효성을 검증한다.<br>
         * 2.read()로 오디어버퍼에서 유효한 데이터만을 가져온다.<br>
         * 3.오디어트랙에 pcm데이터를 write한다.
         *
         */
        public void run() {
            byte[] header = new byte[MAX_HEADER_SIZE];
            // Sized to the largest accepted chunk, so a chunk that passes the check below always
            // fits.
            byte[] data = new byte[MAX_RECV_BUFFER_SIZE];

            isRun = true;

            // 오디어버퍼 초기화
            clear();

            while(isRun){
                // chunk header를 읽어들인다.(오디어버퍼에서 16bytes의 데이터를 가져옴)
                if(read(header, 0, MAX_HEADER_SIZE) == MAX_HEADER_SIZE){

                    // chunk header를 처리한다.
                    ChunkHeader chunkHeader = new ChunkHeader(header, MAX_HEADER_SIZE);
                    // chunk header의 유효성을 확인한다.
                    if(chunkHeader.isFind() && (chunkHeader.getChunkSize() >= 0) && (chunkHeader.getChunkSize() <= MAX_RECV_BUFFER_SIZE)){

                        // chunk header에 명시된 크기만큼의 pcm데이터를 오디어버퍼에서 가져온다.
                        int readSize = read(data, 0, chunkHeader.getChunkSize());
                        // stop() may end the read (-1) and release the track at any moment.
                        AudioTrack track = audioTrack;
                        if((readSize > 0) && (track != null)){
                            track.write(data, 0, readSize);
                        }
                    }
                }
            }
        }

        /**
         * 플레이 스레드에 대한 중지 플래그를 갖게 된다.
         */
        private void stop(){
            isRun = false;
        }
    }

    /**
     * 패킷수신 쓰레드
     */
    private class ReceiveThread implements Runnable {
        /** 데이터그램 */
        private DatagramSocket socket = null;
        /** 쓰레드 수행을 위한 플래그 */
        private boolean isRun = false;

        /**
         * 패킷수신 쓰레드 생성자
         */
        private ReceiveThread(){
            this.socket = null;
        }

        /**
         * 오디어버퍼에 데이터를 저장하는 쓰레드이다.<br>
         * 패킷수신방법을 용도에 따라 선택하게 된다.
         */
        public void run() {
            isRun = true;

            /** 패킷수신방식 선택 */
            if(parseByClient){
                // Framed mode goes through the ring buffer and the player thread. Raw mode writes
                // to the track here, and the player thread stays blocked waiting for a header.
                receiveAll();
            }
            else{
                receivePCM();
            }
        }

        /**
         * 수신한 패킷을 그대로 오디어버퍼에 저장한다.
         */
        private void receiveAll(){
            byte data[] = new byte[MAX_RECV_BUFFER_SIZE];
            // The packet reuses data on every receive, so write() must copy it before the next
            // receive() overwrites it.
            DatagramPacket packet = new DatagramPacket(data, MAX_RECV_BUFFER_SIZE);

            try {
                socket = new DatagramSocket(port);
                // The size is a hint; the system may apply a different value.
                socket.setReceiveBufferSize(receiveBufferSize);
                Log.d(TAG, "SET Receive Buffer : " + receiveBufferSize);

                /** 패킷수신 */
                while(isRun){
                    socket.receive(packet);	// 패킷 수신
                    // Only packet.getLength() bytes are valid; a datagram longer than 32768 bytes
                    // is truncated.
                    write(data, 0, packet.getLength());	// 오디어버퍼에 저장
                }
            }
            catch (Exception e) {
                Log.e(TAG, "ReceiveThread: receiveAll() error : " + e.toString());
            }
            finally{
                // Also runs after stop() has already closed the socket; close() skips a null
                // socket.
                close();
            }
        }

        /**
         * 수신한 pcm데이터를 오디어트랙에 바로 전달한다.
         */
        private void receivePCM(){
            byte data[] = new byte[MAX_RECV_BUFFER_SIZE];
            ClientThread client = null;

            try {
                socket = new DatagramSocket(port);
                socket.setReceiveBufferSize(receiveBufferSize);
                DatagramPacket packet = new DatagramPacket(data, MAX_RECV_BUFFER_SIZE);
                Log.d(TAG, "SET Receive Buffer : " + receiveBufferSize);

                // The TCP connect runs in the ClientThread constructor on this thread. If it
                // fails, the exception skips the receive loop and the UDP socket is closed.
                clientThread = client = new ClientThread(ip, port);
                new Thread(clientThread).start();

                /** 패킷수신 */
                while(isRun){
                    socket.receive(packet);	// 패킷 수신
                    // Writes each datagram straight to the track, bypassing the ring buffer.
                    audioTrack.write(packet.getData(), 0, packet.getLength());      // 오디어트랙
                }
            }
            catch (Exception e) {
                Log.e(TAG, "ReceiveThread: receivePCM() error : " + e.toString());
                e.printStackTrace();
            }
            finally{
                close();
                // The TCP connection lasts as long as this receive loop.
                try{
                    if(client != null) client.socket.close();
                }
                catch(Exception e){
                    Log.e(TAG, "ReceiveThread: receivePCM() TCP close error : " + e.toString());
                }
            }
        }

        /**
         * 수신을 중지하고 소켓을 닫는다.
         */
        private void stop(){
            Log.d(TAG, "ReceiveThread: stop()");
            close();
        }

        /**
         * stb server와 stb client간 UDP세션을 close한다.
         * 패킷수신 쓰레드를 비활성화 상태로 한다.
         */
        private void close() {
            // Locks on this ReceiveThread so stop() and the finally block cannot close the socket
            // at the same time.
            synchronized(this){
                isRun = false;

                Log.d(TAG, "ReceiveThread: closeAll()");
                try{
                    if(socket != null){
                        socket.close();
                        socket = null;
                    }
                }
                catch(Exception e){
                    Log.e(TAG, "ReceiveThread: closeAll() UDP close error : " + e.toString());
                }
            }
        }
    }

    /**
     * 서버와 TCP 연결을 맺고 연결 로그를 남기는 쓰레드이다.
     */
    private class ClientThread implements Runnable {
        /**
         * 서버와의 TCP 연결 소켓
         */
        private Socket socket;

        /**
         * 서버와 TCP 연결
         * @param addr IP주소
         * @param port 포트번호
         * @throws Exception
         */
        private ClientThread(String addr, int port) throws Exception{
            try{
                InetAddress	serverAddr = InetAddress.getByName(addr);
                // Connects during construction and blocks until the connection succeeds or fails.
                socket = new Socket(serverAddr, port);
            }
            catch(Exception e){
                throw e;
            }
        }

        /**
         * 연결 로그만 남긴다.
         */
        public void run(){
            try {
                Log.d("PHONE CLIENT", "CONNECTED");
            }
            catch (Exception e) {

            }
        }
    }

    /**
     * 패킷수신 및 오디어재생의 효율을 위해 오디어버퍼를 사용한다.<br>
     * 오디어버퍼에 음성데이타를 저장하기 위한 read 및 write함수<br>
     */
    /**
     * 패킷수신 쓰레드가 오디어버퍼에 데이터를 쓰기 위한 write함수
     *
     * @param buffer 버퍼
     * @param offset offset
     * @param size 사이즈
     */
    private void write(byte buffer[], int offset, int size){
        // Precondition: size must not exceed MAX_AUDIO_BUFFER_SIZE; callers pass at most 32768
        // bytes. When the reader falls behind, the oldest data is overwritten.
        synchronized(audio_buffer){
            int buffer_size_to_end = MAX_AUDIO_BUFFER_SIZE - write_pos;

            if(buffer_size_to_end >= size){
                System.arraycopy(buffer, offset, audio_buffer, write_pos, size);
                write_pos += size;
                // If the copy passed read_pos, the oldest data was overwritten. read_pos moves one
                // past write_pos so the buffer reads as nearly full, not empty. Example: read_pos
                // 100, write_pos 50 and size 100 give write_pos 150 and read_pos 151.
                if((write_pos - size < read_pos) && (write_pos > read_pos)){
                    read_pos = (write_pos + 1) % MAX_AUDIO_BUFFER_SIZE;
                }

                // A copy that ends exactly at the end of the array wraps write_pos to 0.
                write_pos = write_pos % MAX_AUDIO_BUFFER_SIZE;
            }
            else{
                // Split copy. Example: write_pos 524000 and size 1000 put 288 bytes at the end and
                // 712 at the start, and write_pos becomes 712.
                System.arraycopy(buffer, offset, audio_buffer, write_pos, buffer_size_to_end);
                System.arraycopy(buffer, offset + buffer_size_to_end, audio_buffer, 0, size - buffer_size_to_end);
                write_pos = size - buffer_size_to_end;
                // The wrapped part reached read_pos, so the reader skips past the overwritten
                // bytes.
                if(write_pos >= read_pos){
                    read_pos = write_pos + 1;
                }
            }

            if(readPending){
                try{
                    readPending = false;
                    audio_buffer.notify();
                }
                catch(Exception e){

                }
            }

            int buffering_size = write_pos - read_pos;
            if(buffering_size < 0) buffering_size += MAX_AUDIO_BUFFER_SIZE;
            Log.d(TAG, "Write buffering size : " + buffering_size);
        }
    }

    /**
     * 오디어재생 쓰레드가 오디어버퍼로부터 데이터를 읽어들여 오디어트랙에 음성재생을 요구하기 위한 read함수
     *
     * @param buffer 버퍼
     * @param offset offset
     * @param size 사이즈
     * @return int 읽은 크기, 재생 쓰레드가 중지되었으면 -1
     */
    private int read(byte buffer[], int offset, int size){
        // Returns exactly size bytes, or -1 after stop(); a size of 0 returns 0 at once.
        int buffer_size_to_end = 0, buffer_data_offset = 0;
        synchronized(audio_buffer){
            int buffering_size = write_pos - read_pos;
            if(buffering_size < 0) buffering_size += MAX_AUDIO_BUFFER_SIZE;

            // 버퍼의 용량에 대한 비교결과가 size보다 작으면 read 실패, synchronized(.)를 벗어나면서 wait()를 실행
            while(buffering_size < size){
                try{
                    // stop() ran while no read was waiting, so no notify() will come.
                    if(audioThread == null) return -1;
                    readPending = true;
                    // wait() releases the lock so write() can add data. Each write wakes this
                    // loop, which waits again until size bytes are buffered.
                    audio_buffer.wait();
                    if(audioThread == null) return -1;

                    buffering_size = write_pos - read_pos;
                    if(buffering_size < 0) buffering_size += MAX_AUDIO_BUFFER_SIZE;
                }
                catch(Exception e){
                }
            }

            // start updating buffer pointer
            if(read_pos < write_pos){ // case 1
                // The data is contiguous from read_pos, so one copy is enough.
                System.arraycopy(audio_buffer, read_pos, buffer, offset, size);
                read_pos += size;
                read_pos %= MAX_AUDIO_BUFFER_SIZE;
                buffer_data_offset = size;
            }
            else{	// case 2
                // The data wraps past the end of the array.
                buffer_size_to_end = MAX_AUDIO_BUFFER_SIZE - read_pos;
                if(buffer_size_to_end >= size){	// case 2-1
                    System.arraycopy(audio_buffer, read_pos, buffer, offset, size);
                    read_pos += size;
                    read_pos = read_pos % MAX_AUDIO_BUFFER_SIZE;
                    buffer_data_offset = size;
                }
                else {	// case 2-2
                    // Example: read_pos 524000 and size 1000 copy 288 bytes from the end and 712
                    // from the start, leaving read_pos at 712.
                    System.arraycopy(audio_buffer, read_pos, buffer, offset, buffer_size_to_end);
                    System.arraycopy(audio_buffer, 0, buffer, offset + buffer_size_to_end, size - buffer_size_to_end);
                    read_pos = size - buffer_size_to_end;
                    buffer_data_offset = size;
                }
            }

            buffering_size = write_pos - read_pos;
            if(buffering_size < 0) buffering_size += MAX_AUDIO_BUFFER_SIZE;
            Log.d(TAG, "Read buffering size : " + buffering_size);
        }

        return buffer_data_offset;
    }

    /**
     * 오디어버퍼 초기화
     */
    private void clear(){
        // Called by the player thread as it starts; this discards any data already buffered.
        synchronized(audio_buffer){
            read_pos = 0;
            write_pos = 0;
        }
    }

    /**
     * 음성데이터 헤더로부터 pcm관련 정보를 추출.<br>
     * pcm정보 종류 분석 : 채널수, 비트깊이?, 샘플링레이트, 사이즈
     */
    private class ChunkHeader {
        /** 프레임수 */
        private int iFrameCount = 0;
        /** 채널수 */
        private int iChannelNum = 0;
        /** 비트깊이 */
        private int iBitDepth = 0;
        private int iChunkSize = 0;
        /** 헤더의 유효성여부를 저장 */
        private boolean isFind = false;

        /**
         * @param byte_data 데이타
         * @param data_length 사이즈
         */
        private ChunkHeader(byte[] byte_data, int data_length){
            // Any other length leaves isFind false, so the chunk is skipped.
            if(byte_data == null || data_length != MAX_HEADER_SIZE) return;

            // The header is four little-endian ints at offsets 0, 4, 8 and 12: frame count,
            // channel count, bit depth and sample rate.
            int offset = 0;
            iFrameCount = byteToInt(offset, byte_data);

            offset += 4;
            iChannelNum = byteToInt(offset, byte_data);

            offset += 4;
            iBitDepth = byteToInt(offset, byte_data);

            offset += 4;
            iSampleRate = byteToInt(offset, byte_data);

            // Bytes per sample are bitDepth / 8, truncated. Example: 1024 frames, 2 channels and
            // 16 bits give 1024 * 2 * 2 = 4096 bytes. A bit depth below 8 gives a size of 0.
            iChunkSize = iFrameCount * iChannelNum * (iBitDepth / 8);

            // The sample rate has only an upper bound. A product that overflows to a negative
            // value fails the size check.
            if((iFrameCount >= 0) && (iChannelNum >= 0) && (iBitDepth >= 0) && (iChunkSize >= 0)
                    && (iChannelNum <= 2) && (iBitDepth <= 32) && (iSampleRate <= 50000)){
                isFind = true;
            }
        }

        /**
         * little-endian 4바이트를 int로 변환
         * @param offset offset
         * @param byte_data 데이타
         * @return int 변환된 값
         */
        private int byteToInt(int offset, byte byte_data[]){
            int value = 0;
            // Masking with 0xff stops sign extension of each byte. Example: bytes 00 04 00 00 give
            // 1024.
            value |= (byte_data[offset++] & 0xff);
            value |= (byte_data[offset++] & 0xff) << 8;
            value |= (byte_data[offset++] & 0xff) << 16;
            // A last byte of 0x80 or more makes the value negative.
            value |= (byte_data[offset++] & 0xff) << 24;
            return value;
        }

        /**
         * 헤더 유효성 여부 반환
         * @return 헤더 유효성 여부
         */
        private boolean isFind(){
            return this.isFind;
        }

        /**
         * 음성데이터의 크기 반환
         * @return 음성데이터의 크기
         */
        private int getChunkSize(){
            return this.iChunkSize;
        }

        /**
         * pcm정보 종류 및 값 로깅 함수
         */
        private void showInfo(){
            Log.d(TAG, "FrameCount : " + iFrameCount);
            Log.d(TAG, "iChannelNum : " + iChannelNum);
            Log.d(TAG, "iBitDepth : " + iBitDepth);
            Log.d(TAG, "iSampleRate : " + iSampleRate);
            Log.d(TAG, "iChunkSize : " + iChunkSize);
        }

        /**
         * 샘플링레이트
         */
        private int iSampleRate = 0;
    }
}
