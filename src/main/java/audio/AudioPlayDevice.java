/*
 * Plays 16-bit PCM through an Android AudioTrack in streaming mode on the music stream, and starts
 * playback as soon as the track is built so later writes sound as they arrive. Float samples are
 * scaled into a reused short buffer before writing, while short samples go straight to the track.
 * The play, flush, stop, pause and release helpers all act on that one track; some check the track
 * state and log exceptions, others call it directly.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioPlayDevice {

    AudioTrack track;
    private short[] buffer = new short[2048];
    private int sampleRate = 0;

    public AudioPlayDevice(int samplingRate) {
        init(samplingRate, AudioFormat.CHANNEL_OUT_MONO);
    }

    public AudioPlayDevice(int samplingRate, int audioFormatMonoStero) {
        init(samplingRate, audioFormatMonoStero);
    }

    public void init(int samplingRate, int audioFormatMonoStero) {
        sampleRate = samplingRate;

        // The smallest buffer the device accepts for this rate, channel mask and 16-bit encoding,
        // which is then used as the track's buffer size.
        int bufSize = AudioTrack.getMinBufferSize(sampleRate,
                audioFormatMonoStero,
                AudioFormat.ENCODING_PCM_16BIT);

        track = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate,
                audioFormatMonoStero,
                AudioFormat.ENCODING_PCM_16BIT,
                bufSize,
                AudioTrack.MODE_STREAM);
        if (null == track) {
            return;
        }
        // Playing before any data is written lets each streaming write be heard right away.
        track.play();
    }

    public void setVolume(float left, float right) {
        track.setStereoVolume(left, right);
    }

    public void writeSamples(float[] samples) {
        fillBuffer(samples);
        // The buffer only grows, so it may be longer than the input; only samples.length shorts
        // are written, e.g. 512 out of a 2048-short buffer.
        track.write(buffer, 0, samples.length);
    }

    public void writeShortSamples(short[] samples) {
        // In stream mode this write blocks until the data is queued, which paces the caller at
        // playback speed.
        track.write(samples, 0, samples.length);
    }

    public void myPlay() {
        if (track != null) {
            try {
                // Calling play on a track that is not initialized throws IllegalStateException;
                // this check and the catch keep that from escaping.
                if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                    track.play();
                }
            } catch (IllegalStateException e) {
                Log.v("VT", "AudioPlayDevice e " + e.getMessage());
            }
        }
    }

    public void myFlush() {
        if (track != null) {
            if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                try {
                    track.flush();
                } catch (Exception e) {
                    Log.v("VT", "Audio flush");
                }
            }
        }
    }

    public void myStop() {
        if (track == null) {
            return;
        }
        try {
            // Each stop attempt has its own try block, so an exception in the first still lets the
            // second check run.
            if (track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                track.stop();
            }
        } catch (Exception e) {
            Log.v("VT", " From AudioPlayDevice 1 = " + e.getMessage());
        }
        try {
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                track.stop();
            }
        } catch (Exception e) {
            Log.v("VT", " From AudioPlayDevice 2 = " + e.getMessage());
        }
    }

    public void myPause() {
        // Pause is only requested while the track is playing.
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            track.pause();
        }
    }

    public void myFlush2() {
        track.flush();
    }

    public void myRelease() {
        track.release();
    }

    /*
     * Converts the float samples to 16-bit values in a reusable buffer, growing it when needed
     */
    private void fillBuffer(float[] samples) {
        // Reallocates only when the input is longer than the buffer; shorter inputs reuse it.
        if (buffer.length < samples.length) {
            // generate new buffer
            buffer = new short[samples.length];
        }
        // convert samples into the buffer
        for (int i = 0; i < samples.length; ++i) {
            // Input is meant to lie within -1 to 1: 1.0 gives 32767 and -0.5 gives -16383, since
            // the cast truncates toward zero.
            buffer[i] = (short) (samples[i] * Short.MAX_VALUE);
        }
    }

}
