/*
 * Declares player callbacks: file start and finish notices, sleep, readiness and track setters,
 * and replay of short samples.
 */
package audio;

public interface AudipPlayerCallBackInf
{
	public void startPlaying(String startPlayingFile);
	public void donePlaying(String doneFile);
	public void setSleepProcess(long sleeptime);
	public void setReadytoPlayBool(boolean readyToPlay);
	public void setTrack(int track);
	public void playDataSamplesAgain(short[] samples);
}
