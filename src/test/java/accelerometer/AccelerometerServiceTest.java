/*
 * Robolectric tests that drive AccelerometerService through MainActivity. setUp registers a fake
 * accelerometer and clears the shadow SMS record. start launches the activity with a JSON extra
 * and builds the service from the intent the activity started. reading pushes one sensor event and
 * then idles the main looper, so toasts, SMS sends and activity starts have happened before the
 * asserts. Settings saved through MySettings steer the service between readings: the stored send
 * and notice times, the threshold and SMS on or off.
 */
package accelerometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import ru.perm.trubnikov.gps98770.MainActivity;
import ru.perm.trubnikov.gps98770.MyAppData;
import ru.perm.trubnikov.gps98770.MySettings;
import ru.perm.trubnikov.sms98770.R;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerServiceTest {

    private Application app;
    private Sensor accelerometer;
    private ShadowSensorManager sensors;
    private ShadowSmsManager sms;
    private MySettings settings;
    private MainActivity activity;
    /**
     * This stays null when no service was built, and tearDown relies on that to skip destroy.
     */
    private ServiceController<AccelerometerService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Every reading is sent for this sensor object, so it must be added before any service
        // listens.
        accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
        sensors.addSensor(accelerometer);
        sms = shadowOf(SmsManager.getDefault());
        // Clearing the record makes a null result later mean that no SMS was sent in this test.
        sms.clearLastSentTextMessageParams();
        settings = new MySettings();
        settings.setContext(app);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Launches the app with a JSON, and runs the service that it started, as the host would. */
    private void start(String json) {
        Intent launch = new Intent(app, MainActivity.class).putExtra("json", json);
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Robolectric only records the start request, so the test takes the recorded intent and
        // builds and starts the service itself, with flags 0 and start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AccelerometerService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(AccelerometerService.class, started).create().startCommand(0, 1);
    }

    private void reading(float x, float y, float z) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
        // Without idling the main looper, work posted by the listener would not have run before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A still phone, then a jolt of 30 on x. */
    private void shake() {
        // The first reading only seeds the previous values. The second gives a change of 30 on x,
        // so the impact is 30, above the default threshold of 20.
        reading(0, 0, 9.8f);
        reading(30, 0, 9.8f);
    }

    /**
     * Thirty days in seconds, far enough back that any waiting time has passed.
     */
    private static final int MONTH = 30 * 24 * 3600;

    private static String secondsAgo(int seconds) {
        // Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.f form used for the stored times. The
        // long factor matters: MONTH * 1000 is 2,592,000,000, which would overflow an int.
        return "" + new Timestamp(new Date().getTime() - seconds * 1000L);
    }

    private String screen() {
        // The content view's first child is the TextView that MainActivity set.
        return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void readingsReachTheLaunchedActivity() {
        start("{}");
        reading(1, 2, 9.8f);
        reading(4, 6, 9.8f);
        // From (1, 2, 9.8) to (4, 6, 9.8) the deltas are (3, 4, 0). The impact is sqrt(9 + 16) =
        // 5, and as the first impact it is also the max.
        assertEquals("x 3.0 y 4.0 z 0.0\nimpact 5.0 max 5.0", screen());
    }

    @Test
    public void impactIsTheMaximumOverTheRingUntilCleared() {
        List<float[]> values = new ArrayList<>();
        // The sensor is built directly, without the service, and its callback records the impact
        // and max of each call.
        AccelerometerSensor sensor = new AccelerometerSensor(app, (dx, dy, dz, impact, max) -> values.add(new float[] {impact, max}));
        sensor.setDataBuffer(2);
        reading(100, 0, 0);
        assertTrue("the first reading only seeds", values.isEmpty());
        // Trace: (3, 4) gives 5. A step of 1 on y follows while 5 is still in the ring of 2.
        // Another 1 pushes the 5 out, giving 1. The step of 0.2 leaves the rounded values
        // unchanged, so no callback comes.
        reading(103, 4, 0);
        reading(103, 5, 0);
        reading(103, 6, 0);
        reading(103, 6.2f, 0);
        // clear resets the maximum, so the callback after it reports a max of 0.
        sensor.clear();
        reading(103, 7, 0);
        // Unregistering keeps the listener from outliving the test.
        sensor.unregister();
        assertEquals("no callback while the rounded values stay", 4, values.size());
        assertEquals("a change of (3, 4)", 5, values.get(0)[0], 0);
        assertEquals("the ring of 2 still holds 5", 5, values.get(1)[0], 0);
        assertEquals("the 5 has left the ring", 1, values.get(2)[0], 0);
        assertEquals("maxImpact stays", 5, values.get(2)[1], 0);
        assertEquals("cleared", 0, values.get(3)[1], 0);
    }

    @Test
    public void shakeSendsOneSmsWithDetailsAndLocation() {
        settings.saveSettings("GPS", "gSource");
        settings.saveSettings("5m", "gAccuracy");
        settings.saveSettings("58.01,56.25", "coordsToSend");
        // The last send time is a month back, so this shake may send. The stored location fields
        // appear in the text.
        settings.saveSettings(secondsAgo(MONTH), "shake_sms_sent_on");
        // The JSON gives no gender or blood, and the expected text shows Female and A+ in their
        // place.
        start("{\"phoneNumber\":\"+79001234567\",\"name\":\"José\",\"age\":40,\"msg\":\"Insulin\"}");
        shake();
        assertEquals(app.getString(R.string.destination_phone), sms.getLastSentTextMessageParams().getDestinationAddress());
        // The expected order is the shake_sms string, the threshold in parentheses, the
        // coordinates with source and accuracy, then the phone, the name without its accent,
        // gender, blood, age and msg.
        assertEquals("httpsa " + app.getString(R.string.shake_sms) + " (20) 58.01,56.25 (GPS 5m) +79001234567 Jose, Female, A+, 40, Insulin",
                sms.getLastSentTextMessageParams().getText());
        assertEquals("Message Sent", ShadowToast.getTextOfLatestToast());

        sms.clearLastSentTextMessageParams();
        // The drop from 30 back to 0 is again an impact of 30, but the send just stored blocks it.
        reading(0, 0, 9.8f);
        assertNull("within the minute", sms.getLastSentTextMessageParams());
        // Even with the stored time moved 61 seconds back, a limit of 30 seconds kept in the
        // service instance still holds the SMS back.
        settings.saveSettings(secondsAgo(61), "shake_sms_sent_on");
        reading(30, 0, 9.8f);
        assertNull("within this instance's 30 seconds", sms.getLastSentTextMessageParams());
    }

    @Test
    public void smsBodyIsPlainAsciiWithinOneSms() {
        // Forty copies of a 5-character accented word make 200 characters, more than the 160
        // limit.
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            msg.append("Épée ");
        }
        start("{\"msg\":\"" + msg + "\"}");
        shake();
        String text = sms.getLastSentTextMessageParams().getText();
        assertEquals(160, text.length());
        // The accented letters arrive as plain ASCII letters after the cut.
        assertTrue(text, text.endsWith("Epee Epee"));
    }

    @Test
    public void shakeWithinTheMinuteShowsTheNoticeAtMostEveryTwoSeconds() {
        // A send 30 seconds ago puts this shake inside the one-minute wait.
        settings.saveSettings(secondsAgo(30), "shake_sms_sent_on");
        start("{}");
        shake();
        assertNull(sms.getLastSentTextMessageParams());
        // The first blocked shake only stores shake_msg_shown_on and shows no toast.
        assertNull("the first time only records", ShadowToast.getLatestToast());
        assertFalse(settings.getSettings("shake_msg_shown_on").equals(""));

        // With the notice time 3 seconds back, the next shake, the drop from 30 to 0, shows the
        // notice.
        settings.saveSettings(secondsAgo(3), "shake_msg_shown_on");
        reading(0, 0, 9.8f);
        assertEquals(app.getString(R.string.shake_msg_notification), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // The notice just shown is now the latest, so a shake within 2 seconds gets no toast.
        reading(30, 0, 9.8f);
        assertNull("within 2 seconds", ShadowToast.getLatestToast());
        // Moving the time a month back allows the notice again.
        settings.saveSettings(secondsAgo(MONTH), "shake_msg_shown_on");
        reading(0, 0, 9.8f);
        assertEquals(app.getString(R.string.shake_msg_notification), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shakeWithSmsOffBringsTheAppForwardUnlessOnTop() {
        settings.saveSettings("No", "smsOnBool");
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        // A launcher activity is reported on top, so the app is not in front.
        top.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setTasks(Collections.singletonList(top));
        start("{}");
        // Clears the activity starts recorded so far, so the next one found is the one the shake
        // caused.
        shadowOf(app).clearNextStartedActivities();
        shake();
        assertNull(sms.getLastSentTextMessageParams());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Once the app's own activity is on top, a shake starts nothing.
        top.topActivity = new ComponentName(app.getPackageName(), MainActivity.class.getName());
        reading(0, 0, 9.8f);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void stopEndsTheServiceAndItsListeners() {
        start("{}");
        // A second start command, with start id 2, before the stop.
        service.startCommand(0, 2);
        AccelerometerService.stopAccelerometerService(activity);
        // Robolectric only records the stop request, so the test destroys the service itself and
        // clears the field so tearDown skips it.
        assertEquals(AccelerometerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
        // After destroy no sensor listener remains, so a later reading leaves the screen empty.
        assertTrue(sensors.getListeners().isEmpty());
        reading(1, 2, 9.8f);
        assertEquals("", screen());
    }

    @Test
    public void storedSettingsApplyAtTheNextReading() {
        assertEquals("", settings.getSettings("never_saved"));
        start("{}");
        reading(0, 0, 9.8f);
        // A change of 10 stays under the default threshold of 20.
        reading(10, 0, 9.8f);
        assertNull("10 is under the default 20", sms.getLastSentTextMessageParams());
        settings.saveSettings("9", "shake");
        MyAppData appData = settings.getMyAppData();
        assertEquals(9, appData.shake);
        // The threshold is read again at each reading: the drop from 10 to 0, an impact of 10, now
        // exceeds 9 and sends an SMS that shows (9).
        reading(0, 0, 9.8f);
        assertTrue(sms.getLastSentTextMessageParams().getText().contains("(9)"));
    }
}
