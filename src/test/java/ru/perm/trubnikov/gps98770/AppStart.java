/*
 * Runs the app once on simulated phone services: an accelerometer, a task list with a launcher on
 * top, and an SMS manager. It launches the main activity with a JSON extra, then creates and
 * starts the service that the activity queued. Each reading becomes one sensor event, after which
 * the main looper is drained and the results are printed. SMS and toast records are cleared after
 * printing, so each printed line shows only the effects of that reading.
 */
package ru.perm.trubnikov.gps98770;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorBuilder;

import accelerometer.AccelerometerService;

/**
 * The start: runs the app under Robolectric, its host, which does the phone's part. It launches
 * MainActivity with -Djson, runs the service that the activity started, sends each -Dreadings
 * reading ("x,y,z x,y,z ...") to the accelerometer's listeners and prints what the app did.
 * Not a test: run it with mvn -B -q test -Dtest=AppStart -Djson=... -Dreadings=...
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // the phone: an accelerometer, and the home screen as the task on top
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
        // The sensor is registered before the activity and service are built, so any lookup of the
        // accelerometer during their creation finds it.
        sensors.addSensor(accelerometer);
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(home));
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

        Intent launch = new Intent(app, MainActivity.class).putExtra("json", System.getProperty("json", "{}"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // This assumes the first child of the content root is a TextView; any other view makes the
        // cast throw.
        TextView values = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The intent here is the one the activity started, taken from the application's queue of
        // started services; startCommand passes flags 0 and start id 1.
        Robolectric.buildService(AccelerometerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // The default is two resting readings, and splitting on runs of whitespace after trim
        // turns " 1,2,3  4,5,6" into exactly two readings.
        for (String reading : System.getProperty("readings", "0,0,9.8 0,0,9.8").trim().split("\\s+")) {
            String[] xyz = reading.split(",");
            // A reading with fewer than three comma fields throws, and any fields after the third
            // are ignored.
            float[] xyzValues = {Float.parseFloat(xyz[0]), Float.parseFloat(xyz[1]), Float.parseFloat(xyz[2])};
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, xyzValues).build());
            // Draining the looper runs work posted by the listeners, so the text, SMS and toast
            // checks below see its effects.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("reading " + reading + ": " + values.getText().toString().replace('\n', ' '));
            if (sms.getLastSentTextMessageParams() != null) {
                System.out.println("  SMS to " + sms.getLastSentTextMessageParams().getDestinationAddress()
                        + ": " + sms.getLastSentTextMessageParams().getText());
                sms.clearLastSentTextMessageParams();
            }
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
                ShadowToast.reset();
            }
            // Each call removes one intent from the queue, so if one reading starts two
            // activities, the second is printed after the next reading.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                System.out.println("  activity started: " + started.getComponent());
            }
        }
    }
}
