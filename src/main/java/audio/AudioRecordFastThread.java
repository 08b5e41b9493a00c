/*
 * Owns one AudioRecordFastRunnable and the daemon thread that runs it. startAudioRecording stops
 * any previous runnable, builds and configures a new one, then starts its thread.
 * stoptAudioRecording clears the runnable's flag, waits half a second, then interrupts the thread.
 */
package audio;

import android.util.Log;

public final class AudioRecordFastThread
{
    private AudioRecordFastRunnable audioRunnable;
    private Thread th = null;
    private Object sync = new Object();
    public AudioRecordFastThread(){
        
    }
    
    /**
     * -1 until startAudioRecording has run, as for a runnable with no recorder.
     */
    public int getRecordingStatus(){
        // The runnable is kept after stopping, so its status stays readable.
        return this.audioRunnable==null ? -1 : this.audioRunnable.getRecordingStatus();
    }


    public void startAudioRecording(AudioDataInf audioData, int _sampleRate, int _fftSize, int channelNumber, 
            int playMode,String inputFile,
            // folder for the recorded audio file, if needed
            String outputFolder,boolean defaultFileNameBool, String saveWavName) 
    {

        if (audioRunnable!=null){
            // Stops the previous runnable before it is replaced.
            stoptAudioRecording();
        }
        // Raises the calling thread's priority; the new thread raises its own in run.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        audioRunnable  = 
                new AudioRecordFastRunnable(audioData, _sampleRate, _fftSize,  channelNumber, outputFolder);
        
        Log.v("VT","_sampleRate = "+_sampleRate+"  fftSize = "+_fftSize);
        // These setters must precede th.start because run reads them.
        audioRunnable.setSaveWavFileName(saveWavName);
        audioRunnable.setDefaultFileNameBool(defaultFileNameBool);
        audioRunnable.setPlayMode(playMode);
        audioRunnable.setInputFile(inputFile);
        th = new Thread(audioRunnable);
        th.setDaemon(true);
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();
        

    }
    

    public AudioRecordFastRunnable getRunnable(){
        return this.audioRunnable; 
	}
    public void cleanUp(){
        if (this.audioRunnable!=null){
            this.audioRunnable.cleanup();
        }
    }
    
    public void stoptAudioRecording(){
        if (this.audioRunnable==null){
            return;
        }
        this.audioRunnable.stopRecording();
        try {
            // Gives the loop time to see the cleared flag before the interrupt ends any sleep.
            Thread.sleep(500);
            th.interrupt();
            th = null;
        } catch (Exception e) {
            th = null;
        }

    }
}
