package audio;

import java.nio.ByteBuffer;

/**
 * What the caller of AudioRecordFastRunnable hands in to receive the audio data and its events.
 */
public interface AudioDataInf
{
	public void processData(float[] data, ByteBuffer byteBuffer);
	public void doneAudioProcessing(String message);
	public void doneAudioProcessing(String fileName, int sampleRate, int channels);
	public void setErrorStopPlaying(boolean errorStopPlaying);
	public void donePlayingFile();
}
