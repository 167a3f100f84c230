/*
 * The host's audio system, which Robolectric leaves out: each AudioTrack that is set up gets a
 * new audio session id, as Android hands one out (Robolectric leaves them all 0). Named in
 * robolectric.properties, so every test and the start share it.
 */
package com.draravio.SoundWire;

import android.media.AudioTrack;
import android.os.Parcel;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class AudioSessions extends ShadowAudioTrack {
    private static int lastSessionId = 0;

    @Implementation(minSdk = 34)
    @Override
    protected int native_setup(Object audioTrack, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask,
            int audioFormat, int buffSizeInBytes, int mode, int[] sessionId, Parcel attributionSource, long nativeAudioTrack,
            boolean offload, int encapsulationMode, Object tunerConfiguration, String opPackageName) {
        int result = super.native_setup(audioTrack, attributes, sampleRate, channelMask, channelIndexMask, audioFormat,
                buffSizeInBytes, mode, sessionId, attributionSource, nativeAudioTrack, offload, encapsulationMode,
                tunerConfiguration, opPackageName);
        sessionId[0] = ++lastSessionId;
        return result;
    }
}
