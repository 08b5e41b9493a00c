/*
 * Runs AccelerometerSensor in the background and acts on large impacts. onStartCommand reads an
 * AccelerometerData JSON and a "sleep" extra, then replaces any earlier sensor. For each notified
 * reading it rebroadcasts the values locally and compares impactValue with the stored shake
 * threshold. Above the threshold it either sends a time-limited SMS with profile and location data
 * or brings the app's launch activity to the front, depending on the SMS setting.
 * startAccelerometerService starts the service and wires a static receiver that relays the
 * broadcasts to the caller's CallBack; onDestroy unregisters the sensor and that receiver.
 */
package accelerometer;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.sql.Timestamp;
import java.text.Normalizer;
import java.util.Date;
import java.util.List;

import ru.perm.trubnikov.gps98770.MyAppData;
import ru.perm.trubnikov.gps98770.MyLocationListenerData;
import ru.perm.trubnikov.gps98770.MySettings;
import ru.perm.trubnikov.gps98770.SmsText;
import ru.perm.trubnikov.sms98770.R;

public class AccelerometerService extends Service {

    /**
     * Special note!!!
     *    Call AccelerometerService.startAccelerometerService() will start the Service and register a callback function for notify Total
     *    Acceleration value (tracking maximum impact value)...
     *    To kill this service anytime call AccelerometerService.stopAccelerometerService()...
     *    LocalBroadcastManager mechanism apply here...
     */

	private AccelerometerSensor accelerometerSensor = null;
	private float currentValue = 0;
    /**
     * One intent is reused for every event, so its extras are overwritten each time. Its action
     * matches the filter the receiver is registered with.
     */
    private final Intent intentLocalBroadCast = new Intent(ACCELEROMETER_SERVICE_ACTION_FILTER);


    public interface CallBack{
        public void onTrigger();
        public void onReceivedValue(float deltaX,float deltaY,float deltaZ,float impactValue,float maxImpact);

    }

    private static final String ACCELEROMETER_SERVICE_ACTION_FILTER="accelerometer_local_receiver";

	private float sentMaxImpact = 0;

	private int maxCount = 600;
	private int trackCount = -1;

	private int sleep = 30;

    private AccelerometerData accelerometerData = new AccelerometerData();
    private Gson gson = new Gson();
    /**
     * Static, so every start shares one receiver; setCallBack replaces the callback given by any
     * earlier caller.
     */
    private static MyBroadcastReceiver mMessageReceiver = new MyBroadcastReceiver();

    //sms
    private long previousTime = 0;


    private static class MyBroadcastReceiver extends BroadcastReceiver{
        private CallBack cb = null;

        public void setCallBack(CallBack cb){
            this.cb = cb;
        }

        @Override
        public void onReceive(Context context, Intent intent){
            // Missing extras read as 0.
            float deltaX= intent.getFloatExtra("x",0);
            float deltaY= intent.getFloatExtra("y",0);
            float deltaZ= intent.getFloatExtra("z",0);
            float impact = intent.getFloatExtra("impact",0);
            float maxImpact = intent.getFloatExtra("maxImpact",0);

            if(cb!=null){
                cb.onReceivedValue(deltaX,deltaY,deltaZ,impact,maxImpact);
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Runs on a background thread: a full wake lock that also wakes the device is held for 10
     * seconds, then released. Any exception is returned rather than thrown.
     */
    private void wakeupScreen(){
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... args) {
                try {

                    PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wl = pm.newWakeLock(
                            PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "Loneworker - FULL WAKE LOCK");
                    wl.acquire();
                    // keep the screen on for 10 seconds
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    wl.release();

                    return null;
                } catch (Exception e) {
                    return e;
                }
            }
        }.execute();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returning START_REDELIVER_INTENT asks the system to redeliver the last start intent if
        // the process is killed.
        if(intent==null)return START_REDELIVER_INTENT;
        try{
            // A missing extras bundle or bad JSON throws here and ends in stopSelf() below.
            String jsonParam=intent.getExtras().getString("json");
            accelerometerData=gson.fromJson(jsonParam,AccelerometerData.class);

            sleep = intent.getExtras().getInt("sleep");
            // Example: sleep 30 gives 30000/50 = 600. startAccelerometerService puts no "sleep"
            // extra, so on that path getInt yields 0 and maxCount becomes 0.
            maxCount = (sleep * 1000)/50;

            // Each start builds a new sensor; the old listener is unregistered first so two
            // listeners do not both act on readings.
            if(accelerometerSensor!=null)accelerometerSensor.unregister();
            accelerometerSensor = new AccelerometerSensor(this, new AccelerometerSensor.CallBack() {

                @Override
                public void onReceivedValue(float deltaX, float deltaY, float deltaZ, float impactValue,float maxImpact) {

                    intentLocalBroadCast.putExtra("x",deltaX);
                    intentLocalBroadCast.putExtra("y",deltaY);
                    intentLocalBroadCast.putExtra("z",deltaZ);
                    intentLocalBroadCast.putExtra("impact",impactValue);
                    intentLocalBroadCast.putExtra("maxImpact",maxImpact);
                    LocalBroadcastManager.getInstance(AccelerometerService.this).sendBroadcast(intentLocalBroadCast);

                    // Settings are read again on every reading, so a changed threshold or SMS
                    // setting takes effect without restarting the service.
                    MySettings mySettings = new MySettings();
                    mySettings.setContext(getApplicationContext());
                    MyAppData myAppData = mySettings.getMyAppData();
                    
                    Log.d("shake", ""+myAppData.smsOnBool);

                    if (impactValue > myAppData.shake) {	// shake sensitivity
                    	
                    	try {
                    		String emergencyStatus = "httpsa "+getResources().getString(R.string.shake_sms)+" ("+myAppData.shake+")";
	                    	// Send SMS unless disabled in settings
    	                	if(!myAppData.smsOnBool.equals("No")) {
    	                		
    	                		// Status -> SMS 
    	                		boolean canSendSms = true;
    	                		// An SMS is allowed unless the last stored send time is 60 seconds
    	                		// or less ago. On the very first shake the time is stored and the
    	                		// SMS still goes out.
    	                		String tSSentOn = mySettings.getSettings("shake_sms_sent_on");
    	                		Date date = new Date();
    	                		if (tSSentOn.equals("")) {
    	                			mySettings.saveSettings(""+new Timestamp(date.getTime()), "shake_sms_sent_on");
    	                		} else {
    	                			// Check previous SMS
    	                			Timestamp tSPrev = Timestamp.valueOf(tSSentOn);
    	                			Timestamp tSCurrent = new Timestamp(date.getTime());
    	                			// Example: stored and current times 45 seconds apart give
    	                			// diffSec 45, which is not above 60, so the toast branch runs
    	                			// instead.
    	                			int diffSec = (int) ((tSCurrent.getTime() - tSPrev.getTime())/ 1000);
    	                			
    	                			if (diffSec <= 60) {
    	                				canSendSms = false;
    	                			}
    	                		}
    	                		
    	                		if (canSendSms) {
        	                		// send SMS
        	            			MyLocationListenerData myLocationListenerData = mySettings.getMyLocationData();
        	            			SmsText smsText = new SmsText();
        	    					String bodyText = smsText.limitSMSText(emergencyStatus, accelerometerData.phoneNumber, accelerometerData.name, accelerometerData.gender, accelerometerData.blood, accelerometerData.age, accelerometerData.msg, myLocationListenerData.gSource, myLocationListenerData.gAccuracy, myLocationListenerData.coordsToSend);
        	            			// sendSMS has its own 30-second guard, so a call here can
        	            			// still send nothing. The send time is stored regardless.
        	            			sendSMS(getString(R.string.destination_phone), bodyText);
        	            			mySettings.saveSettings(""+new Timestamp(date.getTime()), "shake_sms_sent_on");
    	                		} else {
    	                			// Status -> MSG
    	                			boolean canShowMsg = false;
    	                			String tSShownOn = mySettings.getSettings("shake_msg_shown_on");
    	                			if (tSShownOn.equals("")) {
    	                				mySettings.saveSettings(""+new Timestamp(date.getTime()), "shake_msg_shown_on");
    	                			} else {
    	                				// Check previous MSG
        	                			Timestamp tSPrev = Timestamp.valueOf(tSShownOn);
        	                			Timestamp tSCurrent = new Timestamp(date.getTime());
        	                			int diffSec = (int) ((tSCurrent.getTime() - tSPrev.getTime())/ 1000);
        	                			
        	                			if (diffSec > 2) {
        	                				canShowMsg = true;
        	                			}
    	                			}
    	                			
    	                			if (canShowMsg) {
    	                				String msg = getString(R.string.shake_msg_notification);
    	                				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    	                				mySettings.saveSettings(""+new Timestamp(date.getTime()), "shake_msg_shown_on");
    	                			}
    	                		}
    	                			
        	                	trackCount = 0;
    	                	} else {
    	                		// Reached when SMS is set to "No": the app's launch activity is
    	                		// brought to the front instead.
    	                		Context context = AccelerometerService.this;
    	                		String currentApp = "";
    	    					try {
    	                			currentApp = currentAppRunning();
    	                			// Skipped when that package is already the top task. Any
    	                			// failure here, such as a null launch intent, is silently
    	                			// ignored.
    	                			if(currentApp!= null && currentApp.equalsIgnoreCase("ru.perm.trubnikov.sms98770")){
    	                				Log.v("VT","current app is running return...");
    	                				return;
    	                			}

    	                			PackageManager pm = context.getPackageManager();
    	    						Intent mIntent=pm.getLaunchIntentForPackage("ru.perm.trubnikov.sms98770");

    	    						mIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    	    			   			context.startActivity(mIntent);

    	    					}catch(Exception ex){
    	    					}
    	    					// Returns before currentValue is updated, as the early return
    	    					// above also does.
    	    					return;
    	                	}
                    	} catch (Exception ex) {}
                    }
                    
                    
                    // Reached for readings at or below the threshold and after the SMS branch,
                    // including when it threw.
                    currentValue = impactValue;
                }
            });
            // Applies the configured ring size; the sensor re-registers around the swap.
            accelerometerSensor.setDataBuffer(accelerometerData.bufferSize);


        }catch(Exception ex) {
            // Any setup failure stops the service, yet the method still returns
            // START_REDELIVER_INTENT.
            stopSelf();
        }
        return START_REDELIVER_INTENT;
    }


    private String currentAppRunning() {
    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    // Only the top task is requested; get(0) throws on an empty list, which the caller catches.
    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        return taskInfo.get(0).topActivity.getPackageName();
    }


    public void sendSMS(String phoneNumber, String message) {
        // NFD splits accented letters into base letter plus mark, and the regex drops every
        // non-ASCII char. So é becomes e, and characters with no ASCII base vanish entirely.
        String output=Normalizer.normalize(message, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        if(output.length()>SmsText.MAX_SMS_LENGTH){
            output=output.substring(0, SmsText.MAX_SMS_LENGTH);
       }

        // previousTime starts at 0, so the first SMS passes this 30-second check. A blocked call
        // returns without any toast.
        long currentTime = System.currentTimeMillis();
        long interval = (currentTime - previousTime)/1000;
        if(interval < 30  ) return; //30 sec
        previousTime = currentTime;


        try {


            SmsManager sm = SmsManager.getDefault();
            sm.sendTextMessage(phoneNumber, null, output, null, null);

            Toast.makeText(getApplicationContext(), "Message Sent",
                    Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            // The exception's message is shown to the user.
            Toast.makeText(getApplicationContext(), ex.getMessage().toString(),
                    Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

    public void onDestroy() {
        if(accelerometerSensor!=null){
            accelerometerSensor.unregister();
        }
        // Undoes the registration made in startAccelerometerService.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }



    public static void startAccelerometerService(Context context, String jsonString, CallBack cb){
        final Intent intent = new Intent(context, AccelerometerService.class);
        intent.putExtra("json",jsonString);

        context.getApplicationContext().startService(intent);
        mMessageReceiver.setCallBack(cb);
        // Unregistering first means repeated starts leave a single registration of the shared
        // receiver.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,
                new IntentFilter(ACCELEROMETER_SERVICE_ACTION_FILTER));
    }

    public static void stopAccelerometerService(Context context){
        Intent intent = new Intent(context, AccelerometerService.class);
        // Triggers onDestroy, which releases the sensor listener and the receiver.
        context.stopService(intent);

    }
}
