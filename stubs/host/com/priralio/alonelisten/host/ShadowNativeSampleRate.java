package com.priralio.alonelisten.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Host part: Robolectric's AudioTrack reports a native output sample rate of 0, which
 * REMODIOJavaAudioPlayer divides by; this one reports a phone's usual 48 kHz.
 */
@Implements(AudioTrack.class)
public class ShadowNativeSampleRate extends ShadowAudioTrack {
    @Implementation
    protected static int native_get_output_sample_rate(int streamType) {
        // The streamType argument is ignored and the answer is always 48000, whereas the real
        // AudioTrack asks the device for the native output rate of that stream type.
        return 48000;
    }
}
