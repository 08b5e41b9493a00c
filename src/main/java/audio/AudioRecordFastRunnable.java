/*
 * Captures 16-bit PCM from the microphone on a background thread and passes each block, as floats
 * and raw bytes, to an AudioDataInf callback, or replays a WAV file's samples through the same
 * callback. run sizes an AudioRecord with getNewTotalByte and branches on playMode: PLAY_FILE
 * hands off to playWavFileData and returns, while RECORD_TO_FILE first opens a file through
 * recrodDataWave so the capture loop can append each block and finish with a WAV header. The
 * volatile isRecording flag, cleared by stopRecording, ends both loops, and cleanup releases the
 * recorder and drops the buffers.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public final class AudioRecordFastRunnable implements Runnable
{
      
    /**
     * Codes for setByteOrder; any value other than LITTLE_ENDIAN selects big endian there.
     */
    public final static int BIG_ENDIAN = 1;
    public final static int LITTLE_ENDIAN =0;
    
    /**
     * Set by initCircularBuffer, and read by run to size the circular blocks.
     */
    private int maxSampleCircular=2;
  
    public final static int MONO_CHANNEL = 1;
    public final static int STEREO_CHANNEL = 2;
    
    // default sleep between processed buffers, in milliseconds
    public final static int DEFAULT_SLEEP_FAST_PROCESSING_VALUE = 10;
    
    /**
     * Volatile because stopRecording is called from another thread while the loops in run and
     * playWavFileData poll this flag.
     */
    private volatile boolean isRecording = false;
    
    private int sampleRate;
    private int channelConfiguration;
    
    private AudioRecord recordInstance = null;
    
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    
    /**
     * Holds one block of raw bytes, sized in run to totalByte, which is fftSize*2 because each
     * 16-bit sample takes two bytes.
     */
    private byte[] rawBytesDataBuffer = null;
    /**
     * One float per decoded sample, with no scaling, so values stay in the short range
     * -32768..32767; the same array is refilled each block unless a short read resizes it.
     */
    private float[] data_float = null;
    private int fftSize = 0;
        
    private ByteBuffer byteBuffer = null;
    
    /**
     * Applied to byteBuffer before decoding, so it must be set before run starts.
     */
    private ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
    
    private AudioDataInf audioDataInf = null;    
    
    private String outputFolder = android.os.Environment.getExternalStorageDirectory() + "/output";
    
    private boolean enableDataInfBool = true;
        
    private int sleepProcessing = DEFAULT_SLEEP_FAST_PROCESSING_VALUE;
    
    private int nChannel = MONO_CHANNEL;
    
    private int maxFileByteSize = 901120;
    
    // these variables are for recoding a fix amount of data in memory
    private  short[]  circularData = null;
    /**
     * Index of the next block slot in circularData; block k starts at k*fftSize, so with fftSize
     * 1024 block 3 starts at index 3072.
     */
    private int  circularTrack = 0;
    /**
     * Block count for a duration, computed by setRecordingSecond; -1 when the duration is zero or
     * negative.
     */
    private int maxSecondRecordingIndex = -1;
    private int secondRecordingIndexTrack = 0;
    
    /**
     * Shared by both modes: an output channel for the WAV file in RECORD_TO_FILE, an input channel
     * in PLAY_FILE.
     */
    private FileChannel fc = null;
    
    private String currentAudioOutputFilename = "";
    
    
    /**
     * Only PLAY_FILE and RECORD_TO_FILE change what run does; every other playMode value runs the
     * plain capture loop.
     */
    public  static int PLAY_MIC = 0; // default play from microphone device
    public  static int PLAY_FILE =1;
    public  static int RECORD_TO_FILE = 2;
    public  static int RECORD_TO_SOCKET = 3;
    public  static int RECORD_TO_RECEIVE_SOCKET = 4;

    public  static int RECORD_TO_FILE_PURE_DATA = 5;
        
    private int playMode = PLAY_MIC;// default is recording from microphone
    
    /**
     * Reset at the start of run and set once the capture loop has been entered.
     */
    private boolean successfullRecording = false;
    /**
     * Set by run as it finishes, after cleanup.
     */
    private boolean isCompleteShutdown = false;
    
    // recording to large circular buffer, need to use stereo channel at 44.1 kHz
    // 2646000 samples can hold ~ 30 seconds
    private boolean largeCircularBufferBool = false;
        
    /**
     * Path replayed by playWavFileData when playMode is PLAY_FILE.
     */
    private String inputFile = "";
    /**
     * Full path built by recrodDataWave; the header writer and the done callback use it after the
     * loop.
     */
    private String wavOutputfileName = "";
    /**
     * True names the recording with a date-based name; false uses savedWavFileName instead.
     */
    private boolean defaultFileNameBool = true;
    private String savedWavFileName = "test.wav";
    /**
     * Byte count of the last read, or a negative code when the read failed; cleanup resets it to
     * 0.
     */
    private int numOfBytesRead = 0;
    
    /**
     * 
     * @param audioDataInf
     * @param _sampleRate sampling rate
     * @param _fftSize
     * @param channelNumber 2 for 2 channels; everything else treated as 1 channel
     * @param outputFolder
     */
    public AudioRecordFastRunnable(AudioDataInf audioDataInf, int _sampleRate, int _fftSize, int channelNumber,String outputFolder)
    {
        // Allocates circularData before anything else, sized by the current
        // largeCircularBufferBool.
        initCircularBuffer();
        setFFTSize(_fftSize);
        setSampleRate(_sampleRate);
        this.successfullRecording = false;
        this.enableDataInfBool = true;
        this.audioDataInf = audioDataInf;
        // Only 2 selects stereo; 1, 0 or any other value records mono.
        if (channelNumber==STEREO_CHANNEL){
            setSteroChannelConfiguration();
        }
        else
        {
            setMonoChannelConfiguration();
        }
        setOutputFolder(outputFolder);
    }
    /**
     * 
     * @param audioDataInf
     * @param _enableDataInfBool
     * @param _sampleRate sampling rate
     */
    public AudioRecordFastRunnable(AudioDataInf audioDataInf, boolean _enableDataInfBool, int _sampleRate)
    {
        // fftSize stays 0 here, so getNewTotalByte later raises it to the device minimum; the
        // channel is always stereo and outputFolder keeps its default.
        initCircularBuffer();
        this.enableDataInfBool = _enableDataInfBool;
        this.audioDataInf = audioDataInf;
        setSampleRate(_sampleRate);
        setSteroChannelConfiguration();
    }
    /**
     * 
     * @param audioDataInf
     * @param _enableDataInfBool
     * @param _sampleRate sampling rate
     * @param outputFolder
     */
    public AudioRecordFastRunnable(AudioDataInf audioDataInf, boolean _enableDataInfBool, int _sampleRate,String outputFolder)
    {
        initCircularBuffer();
        this.enableDataInfBool = _enableDataInfBool;
        this.audioDataInf = audioDataInf;
        setSampleRate(_sampleRate);
        setSteroChannelConfiguration();
        setOutputFolder(outputFolder);
    }
  
    // seconds
    private void setRecordingSecond(int sec) {
        if (sec<=0){
            maxSecondRecordingIndex = -1;
        }
        else{
          // Integer division of samples by block size: 5 s at 44100 Hz with fftSize 1024 gives
          // 220500/1024 = 215 blocks.
          maxSecondRecordingIndex = (sec*sampleRate)/fftSize;
        }
      
    }
    public boolean isSuccessfullRecording() {
        return this.successfullRecording;
    }
    public boolean getIsCompleteShutdownBool() {
        return this.isCompleteShutdown;
    }
    public short[] getCircularData(){
    	// Returns the array run writes into and cleanup zeroes, not a snapshot.
    	return circularData;
    }
    public int getCircularTrack(){
    	// Slot of the next block to be written, so the newest complete block sits one slot
    	// earlier, wrapping to the last slot.
    	return circularTrack;
    }
    public void setEnableLargeCircularBuffer(boolean enableLargeCircularBuffer){
    	this.largeCircularBufferBool=enableLargeCircularBuffer;
    	// Reallocates circularData, dropping its contents; call before run, which reads
    	// maxSampleCircular once when the loop starts.
    	initCircularBuffer();
    }
    public void setPlayMode(int playM){
        this.playMode = playM;
    }
    public int getPlayMode(){
        return this.playMode;
    }
    public int getFFTSize(){
        return this.fftSize;
    }
    
    public void setInputFile(String iFile){
        this.inputFile  = iFile;
    }
    
    public void setPlayModeRecordToFile(){
        setPlayMode(RECORD_TO_FILE);
    }
    
    private void initCircularBuffer(){
    	 if (this.largeCircularBufferBool){
             // 30 s at 44100 Hz with two interleaved channels is 30*44100*2 = 2646000 shorts.
             maxSampleCircular = 2646000; // large ~ 30 seconds 
         }
    	 else{
    		 // In the small mode the array is only allocated; run writes to it only when
    		 // largeCircularBufferBool is true.
    		 maxSampleCircular = 2;
    	 }
         circularData = new short[maxSampleCircular]; 

    }
    public int getRecordingStatus()
    {
        // Returns the AudioRecord state code, or -1 before run creates the recorder or after
        // cleanup drops it.
        if (recordInstance!=null){
            return recordInstance.getState();
        }
        else{
            
            return -1;
        }
        
    }
    public void setOutputFolder(String oFolder){
        // Null keeps the current folder, which defaults to an "output" folder on external storage.
        if (oFolder==null){
            return;
        }
        File f = new File(oFolder);
        if (!f.exists()){
            // mkdir creates only the last path level and its result is not checked; the path is
            // stored either way.
            f.mkdir();
        }
        this.outputFolder = oFolder;
    }
    
    
    
    /**
     *  configure the number of samples per buffer, used for
     *  (1) playing from microphone (LIVE)
     *  (2) playing from file
     * @param _fftSize
     */
    public void setFFTSize(int _fftSize){
        this.fftSize = _fftSize;
    }
    
    public void setByteOrder(int order)
    {
        if (order==LITTLE_ENDIAN){
            this.byteOrder =ByteOrder.LITTLE_ENDIAN;
        }
        else{
            this.byteOrder =ByteOrder.BIG_ENDIAN;
        }
    }
    
    public void setSleepProcessing(int sleepProcess){
        // Zero or a negative value skips the sleep in run's loop.
        this.sleepProcessing = sleepProcess;
    }
    
 
    
    /**
     * getting total bytes not just the number of short
     * @return total number of bytes to read per buffer
     */
    private int getNewTotalByte()
    {
        // getMinBufferSize returns bytes, and /2 turns that into a count of 16-bit samples; a
        // minimum of 3584 bytes gives 1792, so an fftSize of 1024 is raised to 1792 and 3584 is
        // returned.
        int minSize = AudioRecord.getMinBufferSize(getSampleRate(), getChannelConfiguration(), getAudioEncoding())/2;
        // This changes fftSize itself, so getFFTSize and data_float report the raised value once
        // run has started; a negative error code from getMinBufferSize leaves fftSize as it was.
        if (this.fftSize<minSize){// make sure it read at least minimum size of sample
            this.fftSize = minSize;
        }
        return this.fftSize*2;
    }
    public static int  getMiniumFFTSize(int channelConfiguration, int audioEncoding , int sampleRate){
        return AudioRecord.getMinBufferSize(sampleRate, channelConfiguration, audioEncoding)/2;
    }
    public static int getMiniumFFTSize(int sampleRate){
       // Assumes the default channel configuration and 16-bit PCM.
       return getMiniumFFTSize(AudioFormat.CHANNEL_CONFIGURATION_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, sampleRate);
    }
   

    public  void stopRecording()
    {
        // Only clears the flag; the running loop exits after its current read, sleep or callback,
        // and cleanup happens on the run thread.
        this.isRecording = false;
    }
    public void setDefaultFileNameBool(boolean dd){
        defaultFileNameBool = dd;
    }
    public void setSaveWavFileName(String name){
        this.savedWavFileName = name;
    }
    public int getNumOfBytesRead(){
        return this.numOfBytesRead;
    }
    /**
     * Creates the recorder, then either plays a file and returns early, or runs the capture loop,
     * optionally writing to a file. Both paths end with cleanup and isCompleteShutdown set.
     */
    public void run()
    {
        isRecording = true;   
        successfullRecording = false;  
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        numOfBytesRead = 0;
        // Must come before the recorder and data_float are sized, since it may raise fftSize.
        int totalByte = this.getNewTotalByte();
        // The recorder's internal buffer is exactly one block of bytes.
        recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, getSampleRate(), getChannelConfiguration(),  getAudioEncoding(), totalByte);
        rawBytesDataBuffer = new byte[totalByte]; //*2: two bytes per sample
        byteBuffer = ByteBuffer.allocate(totalByte);
        byteBuffer.order(byteOrder);
         Log.v("VT","playmode = "+this.playMode);
        if (this.playMode == RECORD_TO_FILE){
            // Opens fc and writes the header placeholder; if that fails, fc stays null and the
            // loop captures without writing.
            this.recrodDataWave();
        }
        else if (this.playMode == PLAY_FILE){
            Log.v("VT","inside ............playmode = ");
            // The recorder was already created above but is never started in this mode; cleanup
            // releases it.
            this.playWavFileData(this.inputFile,0);
            cleanup();
            isCompleteShutdown = true;
           return; 
        }
        
        // Sized after getNewTotalByte so it holds one block of the possibly raised fftSize.
        if (this.data_float==null){
            this.data_float = new float[this.fftSize];
        }
        else{
            if (this.data_float.length!= this.fftSize ){
                this.data_float = new float[this.fftSize];
            }
        }
            
        // An uninitialized recorder skips the loop and goes straight to the cleanup at the end.
        if (recordInstance.getState() == AudioRecord.STATE_INITIALIZED)
        {
            try{
                // A failure to start is only logged; the loop still runs, and reads that return no
                // positive count are skipped.
                recordInstance.startRecording();
            }
            catch( Exception eA){
                Log.v("VT","Failed....");
                eA.printStackTrace();
            }
            int fftSizeD = this.fftSize;
            int dataArrayLength = -1;
            // Number of whole blocks that fit in circularData: 2646000/1792 = 1476, leaving the
            // last 1008 shorts unused.
            int totalCircularIterationData = maxSampleCircular/fftSizeD;
            circularTrack = 0;
            try
            {
                while (isRecording)
                {
                    successfullRecording = true;
                    int numOfElement = this.data_float.length;                
                    // Reads at most totalByte bytes into rawBytesDataBuffer.
                    numOfBytesRead =recordInstance.read(rawBytesDataBuffer, 0, totalByte);
                    // A short read shrinks data_float to match; numOfBytesRead/2 converts bytes to
                    // samples. An error code (negative) reads nothing.
                    if (numOfBytesRead>0 && numOfElement != numOfBytesRead/2){
                        Log.v("VT","==============>numOfBytesRead is different = numOfBytesRead "+numOfBytesRead);
                        this.data_float = new float[numOfBytesRead/2];
                        numOfElement = this.data_float.length;
                    }

                    if (numOfBytesRead>0)
                    {
                        ((Buffer) byteBuffer).clear();
                        // Only the bytes read are copied, so the loop below decodes
                        // numOfBytesRead/2 samples.
                        byteBuffer.put(rawBytesDataBuffer, 0, numOfBytesRead);
                        ((Buffer) byteBuffer).flip();
                        int jj =0;
                    	// Offset of this block inside circularData; each block has at most
                    	// fftSizeD samples, so block k stays within k*fftSize to (k+1)*fftSize.
                    	dataArrayLength = circularTrack*fftSizeD;
                          while (byteBuffer.hasRemaining())
                          {
                        	  // Decodes one 16-bit sample in the configured byte order; stereo
                        	  // samples stay interleaved.
                        	  short dData  = byteBuffer.getShort();
                        	  data_float[jj] = dData;
                        	  if (this.largeCircularBufferBool){
                        		  circularData[jj+dataArrayLength] = dData;
                        	  } // end if store data into large buffer
                              jj++;
                          }
                          
                          if (this.largeCircularBufferBool){
                        	  circularTrack++;
                        	  // After the last whole block the slot wraps to 0, so the oldest
                        	  // block is overwritten next.
                        	  if (circularTrack>= totalCircularIterationData){
                        		  circularTrack = 0;
                        	  }
                          } // end check for large circular buffer

                         if (sleepProcessing>0){
                        	 // Sleeps before the callback; an interrupt here escapes the inner try
                        	 // and lands in the outer catch, which reports
                        	 // setErrorStopPlaying(true).
                        	 Thread.sleep(sleepProcessing);
                         } // end if sleep processing
                      try{
                          // The callback gets the bytes from the start. processData may move
                          // byteBuffer's position, hence the rewind before writing.
                          ((Buffer) byteBuffer).rewind();
                          // data_float is the live array and is overwritten by the next block, so
                          // a consumer that keeps samples must copy them.
                          this.audioDataInf.processData(data_float, byteBuffer);
	                       if (playMode == RECORD_TO_FILE){
	                             try {
	                                 ((Buffer) byteBuffer).rewind();
		                        	 // Writes the block's raw bytes, up to numOfBytesRead, after
		                        	 // the header placeholder.
		                        	 if(fc != null)fc.write(byteBuffer);
	                             } catch (IOException e1) {
	                                 e1.printStackTrace();
	                             }                  
	                       } // end if recording to file
                      }
                      catch(Exception e){
                          // Exceptions from the callback or the file write are logged and the loop
                          // continues with the next block.
                          Log.v("VT","here.....xxxx. "+e.getMessage()+"  audioDataInf = "+this.audioDataInf+"  data = "+this.data_float);
                      }
                        
                    } // if there is still data
                
                } // end while
                
                /**
                 * cleaning up opened fc for recording to file
                 */
                if (this.playMode == RECORD_TO_FILE && this.fc != null){
                    try {
                        // The channel is closed before WavIO fills in the header using the channel
                        // count and sample rate; the file-name callback runs only if that header
                        // write succeeds.
                        this.fc.close();
                        if (WavIO.writeWavFileHeaderToPCM(wavOutputfileName, nChannel, this.sampleRate)){
                            Log.v("VT","here.................2");
                            this.audioDataInf.doneAudioProcessing(wavOutputfileName, this.getSampleRate(),nChannel);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }     
                }
                
                // Runs in every mode that reaches here, including after the file-name callback
                // above.
                this.audioDataInf.doneAudioProcessing("");
                 
            }// end try
            catch (Exception e )
            {
                isRecording = false; 
                if (recordInstance!=null){
                    try{
                        // stop throws IllegalStateException when the recorder never started; that
                        // is caught so release and the error report still happen.
                        recordInstance.stop(); // sometime, it is not recording and cannot stop a process
                        if (this.recordInstance!= null ){
                            this.recordInstance.release();
                        }
                       
                    }
                    catch(IllegalStateException e2){
                        Log.v("VT","error in "+e2.getMessage());
                    }
                } // end if
                
                if (this.audioDataInf!=null){
                    // Tells the consumer that capture ended because of an error.
                    this.audioDataInf.setErrorStopPlaying(true);
                }
                cleanup();
                isCompleteShutdown = true;
              
                Log.v("VT","The exception in audio recording2...  "+e.getMessage());
            } // end catching the exception
            finally // always excecute
            {
            	/*
            	 * stop and release inside try/catch, the recorder may not be in a state that allows it
            	 */
                isRecording = false; 
                // The finally block runs after both normal and exceptional exits, so stop, release
                // and cleanup happen here whichever way the loop ended.
                if (recordInstance!=null){
                    try{
                        recordInstance.stop();
                        if (this.recordInstance!= null ){
                            this.recordInstance.release();
                        }
                       
                    }
                    catch(IllegalStateException e2){
                        Log.v("VT"," IllegalStateException1 "+e2.getMessage());
                    }
                }
                cleanup();
                isCompleteShutdown = true;
                
            } // end finally
        } // there is state of recording
        // Also reached when the recorder was never initialized.
        cleanup();
        isCompleteShutdown = true;
    } // end run thread
    
  
    
    public   void recrodDataWave()
    {   
        // When external storage is not mounted nothing is opened, fc stays null, and both the
        // block writes and the header step are skipped.
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())){
           try{
               // The date-based name is always computed, then replaced by savedWavFileName when
               // defaultFileNameBool is false; ".wav" is appended either way.
               this.currentAudioOutputFilename =FileUtils.createDateFileName();
               if (!defaultFileNameBool){
                   this.currentAudioOutputFilename = savedWavFileName;
               }
               wavOutputfileName =outputFolder+File.separator+this.currentAudioOutputFilename+".wav";
               File f = new File(wavOutputfileName);
               if (f.exists()){
                   // The old file is deleted first, so opening in append mode still starts writing
                   // at byte 0.
                   f.delete();
               }
               Log.v("VT","creating fc = new......................");
               fc = (new FileOutputStream(f, true)).getChannel();
               // ByteBuffer.allocate zero-fills, so this reserves HEADER_SIZE bytes that
               // WavIO.writeWavFileHeaderToPCM overwrites once the PCM blocks have been appended.
               ByteBuffer byteBufferheader = ByteBuffer.allocate(WavIO.HEADER_SIZE);// reserve 44 bytes for the wav header
               this.fc.write(byteBufferheader);
               
           }
           catch(Exception e)
           {
               // A failure here is only logged; fc may stay null.
               Log.v("VT","   Error 1 = "+e.getMessage() );
           }
        
        }
        else{
            Log.v("VT","Not mounted.........................");
        }
    }
    
    /**
     * sleep is the pause in milliseconds between delivered blocks; run passes 0.
     */
    public void playWavFileData(String fileName, int sleep){
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())){
        try{
            // A null or missing file reports donePlayingFile at once without reading.
            if (fileName==null){
                this.audioDataInf.donePlayingFile();
                return;
            }
            File f = new File(fileName);
            if (!f.exists()){
                this.audioDataInf.donePlayingFile();
                return;
            }
            fc =(new FileInputStream(f)).getChannel();
            // fftSize has already been raised by getNewTotalByte in run, so this matches the
            // buffer run allocated and that heap buffer is reused; otherwise a direct buffer is
            // allocated.
            int totalByte = this.fftSize*2;
            if (byteBuffer==null){
                byteBuffer = ByteBuffer.allocateDirect(totalByte);
            }
            else{
                if (byteBuffer.capacity()!= totalByte){
                    byteBuffer = ByteBuffer.allocateDirect(totalByte);
                }
            }

                
            ((Buffer) byteBuffer).clear();
            byteBuffer.order(this.byteOrder);
            if (data_float==null){
                data_float = new float[totalByte/2];
            }
            else{
                if (data_float.length!= (totalByte/2)){
                    data_float = new float[totalByte/2];
                }
            }
            try {
                // Everything after HEADER_SIZE bytes is read as raw 16-bit PCM; the header fields
                // are not parsed.
                this.fc.position(WavIO.HEADER_SIZE);// skip the wave header
               // Each read fills byteBuffer up to its limit or until end of file, where read
               // returns -1 and the loop ends.
               while(this.fc.read(byteBuffer) > 0)
                {
                    int _itt=0;
                    ((Buffer) byteBuffer).flip();
                    while (byteBuffer.hasRemaining())
                    {
                          data_float[_itt]  = byteBuffer.getShort();
                          _itt++;
                    }
                    // A last chunk shorter than the others hands on only its own samples.
                    if (_itt < data_float.length) data_float = Arrays.copyOf(data_float, _itt);
                    ((Buffer) byteBuffer).rewind();// reset position, it is not thread safe
                    // When enableDataInfBool is false, blocks are decoded but not delivered.
                    if (this.enableDataInfBool){
                        audioDataInf.processData(this.data_float,this.byteBuffer);
                    }
                    // isRecording was set true at the start of run, so playback stops on
                    // stopRecording or a thread interrupt.
                    if (isRecording==false ||  Thread.currentThread().isInterrupted()){
                          break;
                    }

                    // sleep processing
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e1) {
                        // Catching the interrupt clears the thread's interrupt flag, so it ends
                        // playback here.
                        e1.printStackTrace();
                        break;
                    }
                } // end while file
                
                // close the file
                this.fc.close();      
                this.audioDataInf.donePlayingFile();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }// end catching error while loop 
                  
        }
        catch(Exception e)
        {
            Log.v("VT","   Error 1 = "+e.getMessage() );
        }// end check try error
        }// end if media 
    }// end functon play audio file
    
    public void cleanup()
    {
    	this.numOfBytesRead = 0;
    	if (circularData!=null){
    		// Zeroes the shared circular buffer, so data read through getCircularData is lost
    		// after cleanup.
    		for (int i=0; i< circularData.length; i++){
    			circularData[i] = 0;
    		}
    	}
        this.isRecording =  false;
        if (recordInstance!=null){
            // The first pass stops and releases only an initialized recorder.
            if (recordInstance.getState() == AudioRecord.STATE_INITIALIZED)
            {
                try{
                    recordInstance.stop();
                }
                catch(Exception e){
                    Log.v("VT","Illegial st "+e.getMessage());
                }
                try{
                    if (recordInstance!=null){
                        recordInstance.release();
                    }
                }
                catch(Exception e){
                    // If release throws, the reference is dropped so the later stop and release
                    // calls are skipped.
                    this.recordInstance = null;
                    Log.v("VT","Error in audio.AudioRecordFastRunnable.cleanup "+e.getMessage());
                }
            }
        }
        // The second pass runs for any recorder still referenced, whatever its state, with each
        // failure only logged.
        try{
            if (recordInstance!=null){
                recordInstance.stop();
            }
        }
        catch(Exception e1){
            Log.v("VT"," recordInstance stop "+e1.getMessage());
        }
        try{
            if (recordInstance!=null){
                recordInstance.release();
            }
        }
        catch(Exception e1){
            Log.v("VT","Release audo "+e1.getMessage());
       }
        
        this.isRecording = false;
        byteOrder = null;
        this.recordInstance = null;
        rawBytesDataBuffer = null;
        this.data_float = null;
    }
    
    // getter and setter
    public boolean getIsRecording()
    {
        return this.isRecording;
    }
    public void setSampleRate(int _sampleRate){
        this.sampleRate = _sampleRate;
    }
    public int getSampleRate(){
        return this.sampleRate;
    }
    public void setChannelConfiguration(int channelInput)
    {   
        // Sets only the AudioRecord configuration; nChannel, which the WAV header uses, is left
        // unchanged.
        this.channelConfiguration = channelInput;
    }
    public void setMonoChannelConfiguration()
    {
        // Sets both nChannel and the AudioRecord configuration so the WAV header's channel count
        // matches the capture.
        this.nChannel = MONO_CHANNEL;
        this.setChannelConfiguration(AudioFormat.CHANNEL_CONFIGURATION_MONO);
    }
    public void setSteroChannelConfiguration()
    {
        this.nChannel = STEREO_CHANNEL;
        this.setChannelConfiguration(AudioFormat.CHANNEL_CONFIGURATION_STEREO);
    }
    public int getChannelConfiguration()
    {
        return this.channelConfiguration;
    }
    public int getAudioEncoding(){
        return this.audioEncoding;
    }
    public static String getBypteOrderName(int order){
       // Any unknown code falls back to the little-endian name.
       if (order==LITTLE_ENDIAN){
           return "Little Endian";
       }
       else if (order==BIG_ENDIAN){
           return "Big Endian";
       }
       else{
           return "Little Endian";
       }
    }
    public static String getPlayModenName(int playMode){
        String pName="Play from microphone";
        
        // Cases use the numeric values of PLAY_MIC through RECORD_TO_RECEIVE_SOCKET; any other
        // value yields the microphone label.
        switch (playMode){
            case  0:
            pName ="Play from microphone";
            break;
            case 1:
                pName ="Play .wav or .pcm file";
                break;            
            case  2:
            pName ="Record data from microphone to file";
            break;
            case  3:
            pName ="Send byte streams of data via socket.";
            break;

            case  4:
            pName ="Received byte streams of data via socket.";
            break;
            default:
            pName ="Play from microphone";
            break;
        }
        return pName;
    }
    public boolean currentlyRunning() {
        return true;
    } 
  

} // end class
