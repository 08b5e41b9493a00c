/*
 * Plays sample blocks on a worker thread through one AudioPlayDevice and reports progress to a
 * callback. Each pass of run writes a block, starts and flushes the track, and counts the pass,
 * stopping once the count reaches maxLimit or the repeat flag is cleared. In normal mode every
 * pass replays dataSamples; in strict mode passes step through the circular blocks, writing only
 * while readToPlayBool is true. The samples, count and mode should be set before start(), and once
 * run ends it releases the device.
 */
package audio;

import android.media.AudioFormat;

public class AudioPlayDeviceThread extends Thread {

    private AudioPlayDevice device = null;
    private short[] dataSamples = new short[2048];
    private short dataSamplesCircular[][] = new short[10][4096];
    /**
     * With one block and index 0, strict mode without a call to setShortDataSampleCircular plays
     * the first default block.
     */
    private int dataCircularCount = 1, dataCircularTrack = 0;
    private int sampleRate = 44100;
    private String file_name;
    private AudipPlayerCallBackInf callBack = null;
    private boolean isRunning = false;

    private int audioFormatMonoStero = AudioFormat.CHANNEL_OUT_MONO;
    private volatile boolean playMultiTimeBool = false, strictMode = false;
    public boolean readToPlayBool = true;
    /**
     * track counts finished passes. With maxLimit left at 0, run stops after one pass, because 1
     * >= 0.
     */
    private int track = 0, maxLimit = 0;

    public AudioPlayDeviceThread() {
        device = new AudioPlayDevice(sampleRate);
    }

    public AudioPlayDeviceThread(int samplingRate) {
        sampleRate = samplingRate;
        device = new AudioPlayDevice(sampleRate);
    }

    public AudioPlayDeviceThread(int samplingRate, int audioFormatMonoStero) {
        this.audioFormatMonoStero = audioFormatMonoStero;
        device = new AudioPlayDevice(samplingRate, audioFormatMonoStero);
    }

    public void setCallBack(AudipPlayerCallBackInf call) {
        callBack = call;
    }

    public void setFilename(String filename) {
        file_name = filename;
    }

    public AudioPlayDevice getDevice() {
        return device;
    }

    public short[] getShortDataSamples() {
        return dataSamples;
    }

    public void setPlayMultiTimeBool(int count) {
        track = 0;
        maxLimit = count;
        // A count of 3 gives three passes with repeat on; a count of 1 or less gives one pass.
        playMultiTimeBool = count > 1;
    }

    public void setPlayMultiTimeBool(boolean bool) {
        // true selects a single pass and false selects two passes.
        if (bool) {
            setPlayMultiTimeBool(1);
        } else {
            setPlayMultiTimeBool(2);
        }
    }

    public void setStrictMode(boolean mode) {
        strictMode = mode;
    }

    @Override
    public void run() {
        if (callBack != null) {
            callBack.startPlaying(file_name);
        }
        for (;;) {
            isRunning = true;
            if (!strictMode) {
                device.writeShortSamples(dataSamples);
                device.myPlay();
                //Call flush for flusing out the data
                device.myFlush();
                if (callBack != null) {
                    callBack.playDataSamplesAgain(dataSamples);
                }
            } else {
                // A pass made while this is false writes nothing but still counts toward maxLimit,
                // and the loop does not block.
                if (readToPlayBool) {
                    // Wraps the index back to the first block after the last one.
                    if (dataCircularTrack >= dataCircularCount) {
                        dataCircularTrack = 0;
                    }
                    device.writeShortSamples(dataSamplesCircular[dataCircularTrack]);
                    device.myPlay();
                    //Call flush for flusing out the data
                    device.myFlush();
                    dataCircularTrack++;
                }
            }
            track++;
            if (callBack != null) {
                callBack.setTrack(track);
            }

            // The pass limit is checked before the repeat flag, so reaching it ends the loop even
            // while repeat is on.
            if (track >= maxLimit) {
                playMultiTimeBool = false;
                break;
            }
            if (playMultiTimeBool == false) {
                break;
            }
        }
        isRunning = false;
        if (callBack != null) {
            callBack.donePlaying(file_name);
        }
        shutdown();
    }

    public void manualPlay(short[][] dataSamplesPlayer, int trackPlayer) {
        // Runs on the caller's thread and updates neither the pass count nor the callback.
        device.writeShortSamples(dataSamplesPlayer[trackPlayer]);
        device.myPlay();
        //Call flush for flusing out the data
        device.myFlush();
    }

    public boolean isPlaying() {
        return isRunning;
    }

    public void setShortDataSample(short[] dataSamplesL) {
        //Android Code Only 
        if (audioFormatMonoStero == AudioFormat.CHANNEL_OUT_MONO) {
            dataSamples = dataSamplesL;
        } else if (audioFormatMonoStero == AudioFormat.CHANNEL_OUT_STEREO) {
            // duplicate each mono sample into left and right channels
            if (dataSamples.length != dataSamplesL.length * 2) {
                // For example, 1024 mono samples become 2048 shorts ordered L0 R0 L1 R1.
                dataSamples = new short[dataSamplesL.length * 2];
            }
            int len = dataSamplesL.length;
            for (int x = 0; x < len; x++) {

                dataSamples[x * 2] = dataSamplesL[x];
                dataSamples[x * 2 + 1] = dataSamplesL[x];

            }
        }
    }

    public void setShortDataSampleCircular(short[][] dataSamplesD) {
        dataSamplesCircular = dataSamplesD;
        dataCircularCount = dataSamplesCircular.length;
        dataCircularTrack = 0;
        // The start index is count / 1.4 truncated: with 10 blocks playback begins at block 7,
        // then 8, 9, 0.
        dataCircularTrack = (int) (dataCircularCount / 1.4f);
    }

    public void stopPlayCompletely() {
        // Clearing the flag ends the loop after the current pass; stopPlay alone would let the
        // next pass restart the track through myPlay.
        playMultiTimeBool = false;
        stopPlay();
    }

    public void stopPlay() {
        device.myStop();
    }

    public void shutdown() {
        // Stopping first lets the flush take effect, since AudioTrack only flushes a stopped or
        // paused track; after the release the device cannot play again.
        device.myStop();
        device.myFlush();
        device.myRelease();
    }
}
