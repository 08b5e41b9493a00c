/*
 * Holds the settings that AccelerometerService fills with Gson from the "json" start extra. Fields
 * missing from the JSON keep the initial values shown here.
 */
package accelerometer;

public class AccelerometerData {

    /**
     * Used as the size of the impact ring buffer, so it must be at least 1. With 1, impactValue is
     * just the latest reading's impact.
     */
    public int bufferSize=1;
    public String phoneNumber="81";
    public int sleepInSec=30;
    public int drop=14;
    public int crashSign=20;
    public String name="Jane";
    public String gender="Female";
    public int age=7;
    public String blood="A+";
    public String msg="Aspirin";
    public float triggerValue=0.0f;
    public int sleep = 0;
    public String coordinate = "";
    public String smsPhoneNumber = "";
    public String password = "";
    public boolean firstInstall = false;
    public boolean whoAmIUpdated = false;
    public String gAccuracy="";
    public String gSource="";

}
