package com.obtevex.remodio.player.stb;

/**
 * 서비스에서 사용하는 해당 인터페이스를 구현한다.
 */
public interface AudioDumpInterface {
    /**
     * Starts playback at the given sample rate; the implementation here always returns 0.
     */
    public int start(String ip, int sampleRate);
    public void stop();
    public void release();
}
