/*
 * Runs the audio library end to end under Robolectric. A shadow microphone source generates a sine
 * tone, and AudioRecordFastThread records it to a WAV file. The same class then reads that file
 * back in chunks with PLAY_FILE. Last, the file's samples are played through AudioPlayDeviceThread
 * while a shadow track listener counts the bytes. The class is its own AudioDataInf: it counts
 * chunks and samples, and it opens a latch on either completion callback. Both the counters and
 * the latch are renewed between stages.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Environment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The audio library's example, run under Robolectric, whose shadows are the phone's microphone,
 * speaker (with ShadowAudioTrackShorts) and storage: it records a 440 Hz tone from the microphone to a WAV file in -Dfolder,
 * reads the file back with PLAY_FILE and plays it. Not a test: run it with
 * mvn -B -q test -Dtest=AudioExample -Dfolder=...
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioTrackShorts.class)
public class AudioExample implements AudioDataInf {

    /**
     * These fields are atomic or volatile because the library calls back on its own thread while
     * the test method polls and waits.
     */
    private final AtomicInteger chunks = new AtomicInteger();
    private final AtomicInteger samples = new AtomicInteger();
    private volatile String wavFile;
    private volatile CountDownLatch done;

    @Test
    public void example() throws Exception {
        String folder = new File(System.getProperty("folder", "target/audio-example")).getAbsolutePath();
        // With storage unmounted the recorder writes no file, so it is marked mounted here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample index carries over between reads, so the sine continues across buffer
            // edges without a jump.
            private long sample = 0;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                ByteBuffer tone = ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).order(ByteOrder.LITTLE_ENDIAN);
                while (tone.remaining() >= 2) {
                    // Amplitude 8000 of the 16-bit range, at 440 cycles per 44100 samples.
                    tone.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 44100)));
                }
                return sizeInBytes;
            }
        });
        AudioRecordFastThread recorder = new AudioRecordFastThread();

        done = new CountDownLatch(1);
        // Rate 44100, a requested size of 1024 that the library may raise to the device minimum,
        // mono, recording to a file in folder.
        recorder.startAudioRecording(this, 44100, 1024, 1, AudioRecordFastRunnable.RECORD_TO_FILE, "", folder, true, "");
        // Polls until four buffers have reached processData.
        while (chunks.get() < 4) {
            Thread.sleep(5);
        }
        recorder.stoptAudioRecording();
        // The 10-second limit bounds the wait, and await's result is not checked. wavFile was set
        // by the three-argument doneAudioProcessing.
        done.await(10, TimeUnit.SECONDS);
        System.out.println("recorded " + chunks + " buffers of " + recorder.getRunnable().getFFTSize()
                + " samples to " + wavFile + " (" + new File(wavFile).length() + " bytes)");

        chunks.set(0);
        samples.set(0);
        // A CountDownLatch cannot be reset, so each stage gets a new one.
        done = new CountDownLatch(1);
        // PLAY_FILE reads the recorded WAV back through processData and ends with donePlayingFile.
        recorder.startAudioRecording(this, 44100, 1024, 1, AudioRecordFastRunnable.PLAY_FILE, wavFile, folder, true, "");
        done.await(10, TimeUnit.SECONDS);
        System.out.println("read back " + chunks + " chunks, " + samples + " samples");

        byte[] wav = Files.readAllBytes(new File(wavFile).toPath());
        short[] pcm = new short[(wav.length - 44) / 2];
        // Skips the 44-byte header and reads the rest as little-endian 16-bit samples.
        ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (AudioTrack track, byte[] audio, AudioFormat format) -> played.addAndGet(audio.length);
        // Shadow track listeners are registered statically, so this one is removed once playback
        // is done.
        ShadowAudioTrack.addAudioDataListener(speaker);
        AudioPlayDeviceThread player = new AudioPlayDeviceThread(44100);
        player.setShortDataSample(pcm);
        player.start();
        // join returns when the player thread has finished playing.
        player.join();
        ShadowAudioTrack.removeAudioDataListener(speaker);
        System.out.println("played " + played + " bytes");
    }

    public void processData(float[] data, ByteBuffer byteBuffer) {
        samples.addAndGet(data.length);
        chunks.incrementAndGet();
    }

    public void doneAudioProcessing(String message) {
        done.countDown();
    }

    public void doneAudioProcessing(String fileName, int sampleRate, int channels) {
        wavFile = fileName;
    }

    public void setErrorStopPlaying(boolean errorStopPlaying) {
    }

    public void donePlayingFile() {
        done.countDown();
    }
}
