/*
 * Robolectric tests of the audio library. The shadow microphone produces a ramp 0, 1, 2, … of
 * 16-bit samples, so each chunk handed to the caller can be checked against its place in the
 * stream. A shadow speaker listener collects whatever AudioTrack was given. The caller object
 * records chunks and events and opens one latch on done, error or playback end. Each test starts
 * the recorder or player, waits for chunks or the latch, then asserts. The tests cover live
 * capture, WAV recording with short reads, date naming and unmounted storage, WAV playback, the
 * large circular buffer, the play threads and the mode and byte-order names.
 */
package audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioTrackShorts.class)
public class AudioLibraryTest {

    /**
     * The same rate goes to the recorder, the players and the expected byte rate in the header.
     */
    private static final int RATE = 8000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What the caller hands in: it keeps what it is given. */
    private final List<float[]> chunks = Collections.synchronizedList(new ArrayList<>());
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * One latch per test: the first done, error or playback-end event opens it.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    /** When set, every second read of the microphone gives only 64 bytes. */
    private volatile boolean shortReads = false;
    private final AudioDataInf caller = new AudioDataInf() {
        public void processData(float[] data, ByteBuffer byteBuffer) {
            // The clone keeps the chunk as it was, even if the passed-in array is later reused.
            chunks.add(data.clone());
        }

        public void doneAudioProcessing(String message) {
            events.add("done " + message);
            done.countDown();
        }

        public void doneAudioProcessing(String fileName, int sampleRate, int channels) {
            events.add(fileName + " " + sampleRate + " " + channels);
        }

        public void setErrorStopPlaying(boolean errorStopPlaying) {
            // An error also opens the latch, so a failed run ends the wait early and the event
            // shows up in the asserts.
            events.add("error");
            done.countDown();
        }

        public void donePlayingFile() {
            events.add("donePlayingFile");
            done.countDown();
        }
    };

    /** What the speaker heard, as 16-bit samples. */
    private final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
    /**
     * Collects every byte written to any shadow AudioTrack. The listener list is static, so
     * tearDown removes it.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speakerListener =
            (AudioTrack track, byte[] audio, AudioFormat format) -> speaker.write(audio, 0, audio.length);

    @Before
    public void setUp() {
        // File recording needs mounted storage. One test switches it to unmounted afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the microphone: a ramp 0, 1, 2, ... of 16-bit little-endian samples
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Shared across reads, so the ramp runs on from one buffer into the next.
            private short next = 0;
            private int reads = 0;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // With shortReads set, reads 1, 3, 5, … return 64 bytes, or 32 samples, instead of
                // the full request. reads++ runs only when shortReads is true, because &&
                // short-circuits.
                int size = shortReads && reads++ % 2 == 1 ? 64 : sizeInBytes;
                ByteBuffer ramp = ByteBuffer.wrap(audioData, offsetInBytes, size).order(ByteOrder.LITTLE_ENDIAN);
                while (ramp.remaining() >= 2) {
                    // next is a short, so after 32767 it wraps to -32768.
                    ramp.putShort(next++);
                }
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener(speakerListener);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speakerListener);
    }

    private void waitForChunks(int count) throws InterruptedException {
        waitUntil(() -> chunks.size() >= count);
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for at most 10 seconds, then returns without failing. The asserts that
        // follow report any shortfall.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(5);
        }
    }

    private void assertRamp(float[] samples, int from) {
        for (int i = 0; i < samples.length; i++) {
            // An exact compare is valid because the ramp values are whole numbers, which a float
            // holds exactly.
            assertEquals(from + i, samples[i], 0);
        }
    }

    private short[] heard() {
        short[] samples = new short[speaker.size() / 2];
        // Two bytes per sample, read as little-endian.
        ByteBuffer.wrap(speaker.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    @Test
    public void liveCaptureHandsTheMicrophoneToTheCaller() throws Exception {
        AudioRecordFastThread recorder = new AudioRecordFastThread();
        // Asks for 64 samples per chunk. getFFTSize then shows the size the device minimum forced.
        recorder.startAudioRecording(caller, RATE, 64, 1, AudioRecordFastRunnable.PLAY_MIC, "", folder.getRoot().getPath(), true, "");
        waitForChunks(2);
        assertEquals(AudioRecord.STATE_INITIALIZED, recorder.getRecordingStatus());
        int fftSize = recorder.getRunnable().getFFTSize();
        assertEquals("raised to the device's minimum", AudioRecordFastRunnable.getMiniumFFTSize(AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, RATE), fftSize);
        recorder.stoptAudioRecording();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Live capture ends with doneAudioProcessing and an empty message, with no file event
        // before it.
        assertEquals(Collections.singletonList("done "), events);
        assertRamp(chunks.get(0), 0);
        // The second chunk continues the ramp where the first stopped, at fftSize.
        assertRamp(chunks.get(1), fftSize);
        recorder.cleanUp();
        // After cleanUp the status reads -1, the same value the playback test treats as a released
        // recorder.
        assertEquals(-1, recorder.getRecordingStatus());
    }

    @Test
    public void recordToFileWritesAWavFile() throws Exception {
        shortReads = true;
        AudioRecordFastThread recorder = new AudioRecordFastThread();
        // The last argument, "take", gives the file name take.wav in the folder.
        recorder.startAudioRecording(caller, RATE, 64, 1, AudioRecordFastRunnable.RECORD_TO_FILE, "", folder.getRoot().getPath(), false, "take");
        waitForChunks(3);
        recorder.stoptAudioRecording();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        String wavFile = new File(folder.getRoot(), "take.wav").getPath();
        // The file event, with path, rate and channel count, comes before the done event.
        assertEquals(wavFile + " " + RATE + " 1", events.get(0));

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(wavFile).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int dataSize = wav.capacity() - 44;
        // The second read returned only 64 bytes, so the second chunk has 32 samples.
        assertEquals(32, chunks.get(1).length);
        int samples = 0;
        for (float[] chunk : chunks) {
            assertRamp(chunk, samples);
            samples += chunk.length;
        }
        // The chunks cover the ramp with no gap, and their samples fill the data area exactly, at
        // 2 bytes each.
        assertEquals(samples * 2, dataSize);
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        // The RIFF size is the data size plus the 36 header bytes after this field.
        assertEquals(36 + dataSize, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, "US-ASCII"));
        assertEquals(16, wav.getInt(16));
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(RATE, wav.getInt(24));
        // Byte rate = rate × channels × 2 = 16000. Then block align is 2 and 16 bits per sample.
        assertEquals(RATE * 2, wav.getInt(28));
        assertEquals(2, wav.getShort(32));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4, "US-ASCII"));
        assertEquals(dataSize, wav.getInt(40));
        for (int i = 0; i < dataSize / 2; i++) {
            // Casting i to short wraps past 32767 in the same way the ramp does.
            assertEquals((short) i, wav.getShort(44 + 2 * i));
        }
        // A directory cannot be opened as a RandomAccessFile, so the IOException path returns
        // false.
        assertFalse("a folder is no file", WavIO.writeWavFileHeaderToPCM(folder.getRoot().getPath(), 1, RATE));
    }

    @Test
    public void recordToFileNamesItByDateOrOnlyProcessesWithoutStorage() throws Exception {
        AudioRecordFastRunnable runnable = new AudioRecordFastRunnable(caller, RATE, 64, 1, folder.getRoot().getPath());
        // recrodDataWave on a runnable with no file name writes a file named by date,
        // yyyyMMdd_HHmmss.wav.
        runnable.recrodDataWave();
        assertTrue(folder.getRoot().list()[0].matches("\\d{8}_\\d{6}\\.wav"));

        // With storage unmounted the recorder still hands chunks to the caller but writes nothing
        // into the folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        File unmounted = folder.newFolder("unmounted");
        AudioRecordFastThread recorder = new AudioRecordFastThread();
        recorder.startAudioRecording(caller, RATE, 64, 1, AudioRecordFastRunnable.RECORD_TO_FILE, "", unmounted.getPath(), false, "take");
        waitForChunks(1);
        recorder.stoptAudioRecording();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertFalse(chunks.isEmpty());
        assertEquals(0, unmounted.list().length);
    }

    @Test
    public void playFileReadsTheWavFileInChunks() throws Exception {
        // The chunk size that playback will use, so the file holds exactly two chunks.
        int fftSize = AudioRecordFastRunnable.getMiniumFFTSize(AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, RATE);
        // The 44 header bytes are left unwritten, followed by 2 × fftSize samples of 2 bytes,
        // starting at 1000.
        ByteBuffer samples = ByteBuffer.allocate(44 + fftSize * 4).order(ByteOrder.LITTLE_ENDIAN);
        samples.position(44);
        for (int i = 0; i < fftSize * 2; i++) {
            samples.putShort((short) (1000 + i));
        }
        File wavFile = folder.newFile("in.wav");
        try (FileOutputStream out = new FileOutputStream(wavFile)) {
            out.write(samples.array());
        }
        AudioRecordFastThread player = new AudioRecordFastThread();
        player.startAudioRecording(caller, RATE, 64, 1, AudioRecordFastRunnable.PLAY_FILE, wavFile.getPath(), folder.getRoot().getPath(), true, "");
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Playback hands each chunk to processData and then calls donePlayingFile, with no other
        // event.
        assertEquals(Collections.singletonList("donePlayingFile"), events);
        assertEquals(2, chunks.size());
        assertRamp(chunks.get(0), 1000);
        assertRamp(chunks.get(1), 1000 + fftSize);
        // Waits for the runnable to finish shutting down before checking that the recorder was
        // released.
        waitUntil(player.getRunnable()::getIsCompleteShutdownBool);
        assertEquals("the recorder is released", -1, player.getRecordingStatus());

        events.clear();
        AudioRecordFastRunnable missing = new AudioRecordFastRunnable(caller, RATE, 64, 1, folder.getRoot().getPath());
        // A missing file also ends with donePlayingFile and no error event.
        missing.playWavFileData(new File(folder.getRoot(), "missing.wav").getPath(), 0);
        assertEquals(Collections.singletonList("donePlayingFile"), events);
    }

    @Test
    public void largeCircularBufferKeepsTheCapturedSamples() throws Exception {
        AudioRecordFastRunnable runnable = new AudioRecordFastRunnable(caller, RATE, 64, 1, folder.getRoot().getPath());
        runnable.setEnableLargeCircularBuffer(true);
        // Runs the runnable on a plain thread, without AudioRecordFastThread.
        Thread thread = new Thread(runnable);
        thread.start();
        waitForChunks(2);
        int fftSize = runnable.getFFTSize();
        // getCircularTrack counts the chunks stored so far, so the filled part is that many chunks
        // of fftSize samples.
        int filled = runnable.getCircularTrack() * fftSize;
        float[] circular = new float[filled];
        short[] data = runnable.getCircularData();
        for (int i = 0; i < filled; i++) {
            circular[i] = data[i];
        }
        runnable.stopRecording();
        thread.join(10000);
        // At least the two chunks waited for were kept, and together they hold the ramp from 0 in
        // order.
        assertTrue(filled >= 2 * fftSize);
        assertRamp(circular, 0);
    }

    @Test
    public void playDeviceThreadPlaysOnceAndForPasses() throws Exception {
        List<String> played = Collections.synchronizedList(new ArrayList<>());
        // Records the start, replay, track and done calls in the order they arrive.
        AudipPlayerCallBackInf callBack = new AudipPlayerCallBackInf() {
            public void startPlaying(String startPlayingFile) { played.add("start " + startPlayingFile); }
            public void donePlaying(String doneFile) { played.add("done " + doneFile); }
            public void setSleepProcess(long sleeptime) { }
            public void setReadytoPlayBool(boolean readyToPlay) { }
            public void setTrack(int track) { played.add("track " + track); }
            public void playDataSamplesAgain(short[] samples) { played.add("again " + samples.length); }
        };
        AudioPlayDeviceThread mono = new AudioPlayDeviceThread(RATE);
        mono.setCallBack(callBack);
        mono.setFilename("a.wav");
        mono.setShortDataSample(new short[] {1, 2, 3});
        mono.start();
        mono.join();
        // A single pass goes start, playDataSamplesAgain with all 3 samples, setTrack(1), then
        // done, and the speaker gets the samples unchanged.
        assertEquals(List.of("start a.wav", "again 3", "track 1", "done a.wav"), played);
        assertArrayEquals(new short[] {1, 2, 3}, heard());

        speaker.reset();
        AudioPlayDeviceThread stereo = new AudioPlayDeviceThread(RATE, AudioFormat.CHANNEL_OUT_STEREO);
        stereo.setShortDataSample(new short[] {1, 2});
        stereo.setPlayMultiTimeBool(3);
        stereo.start();
        stereo.join();
        // In stereo, each mono sample is written to both channels, and three passes follow: 2
        // samples × 2 channels × 3 = 12.
        assertArrayEquals(new short[] {1, 1, 2, 2, 1, 1, 2, 2, 1, 1, 2, 2}, heard());

        speaker.reset();
        AudioPlayDeviceThread ring = new AudioPlayDeviceThread(RATE);
        ring.setStrictMode(true);
        ring.setShortDataSampleCircular(new short[][] {{10}, {11}, {12}});
        ring.setPlayMultiTimeBool(4);
        ring.start();
        ring.join();
        // In strict mode with four plays on a ring of three one-sample arrays, output starts at
        // index 2 (3 / 1.4 = 2.14, rounded down) and then wraps to 0, 1, 2.
        assertArrayEquals("from 3 / 1.4 = 2 round the ring", new short[] {12, 10, 11, 12}, heard());

        speaker.reset();
        AudioPlayDeviceThread manual = new AudioPlayDeviceThread(RATE);
        manual.manualPlay(new short[][] {{5}, {6}}, 1);
        manual.stopPlayCompletely();
        // manualPlay with index 1 plays only the second array, {6}.
        assertArrayEquals(new short[] {6}, heard());
    }

    @Test
    public void playDeviceWritesFloatsAs16BitSamples() {
        AudioPlayDevice device = new AudioPlayDevice(RATE);
        // Floats from -1 to 1 are scaled by 32767: 0.5 gives 16383.5, cut to 16383; -1 gives
        // -32767; 1 gives 32767.
        device.writeSamples(new float[] {0.5f, -1, 1});
        device.setVolume(0.5f, 0.5f);
        device.myPause();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, device.track.getPlayState());
        device.myStop();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, device.track.getPlayState());
        device.myFlush();
        device.myRelease();
        // Pause, stop and release move the shadow track through PAUSED, STOPPED and UNINITIALIZED.
        // The samples were already delivered when they were written.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, device.track.getState());
        assertArrayEquals(new short[] {16383, -32767, 32767}, heard());
    }

    @Test
    public void namesAndSizes() {
        // The one-argument form is the minimum buffer size in bytes halved, which gives a count of
        // 16-bit samples.
        assertEquals(AudioRecord.getMinBufferSize(RATE, 1, 2) / 2, AudioRecordFastRunnable.getMiniumFFTSize(RATE));
        assertEquals("Play from microphone", AudioRecordFastRunnable.getPlayModenName(AudioRecordFastRunnable.PLAY_MIC));
        assertEquals("Play .wav or .pcm file", AudioRecordFastRunnable.getPlayModenName(AudioRecordFastRunnable.PLAY_FILE));
        assertEquals("Record data from microphone to file", AudioRecordFastRunnable.getPlayModenName(AudioRecordFastRunnable.RECORD_TO_FILE));
        // RECORD_TO_FILE_PURE_DATA has no name of its own and shows the microphone name.
        assertEquals("Play from microphone", AudioRecordFastRunnable.getPlayModenName(AudioRecordFastRunnable.RECORD_TO_FILE_PURE_DATA));
        assertEquals("Big Endian", AudioRecordFastRunnable.getBypteOrderName(AudioRecordFastRunnable.BIG_ENDIAN));
        assertEquals("Little Endian", AudioRecordFastRunnable.getBypteOrderName(AudioRecordFastRunnable.LITTLE_ENDIAN));
        // Any other code, here 7, reads as Little Endian.
        assertEquals("Little Endian", AudioRecordFastRunnable.getBypteOrderName(7));
    }
}
