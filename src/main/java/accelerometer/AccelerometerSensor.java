/*
 * Listens to the default accelerometer at game rate and turns each reading into an impact: the
 * Euclidean length of the per-axis change since the previous event. Each impact goes into a ring
 * buffer whose largest entry becomes impactValue, and maxImpact keeps the largest impactValue
 * since the last clear(). The constructor registers at once when a sensor exists. setDataBuffer
 * unregisters around the array swap, so no event arrives while the buffer is replaced. The
 * callback is invoked only when a coarse sum of truncated values differs from the previous event's
 * sum.
 */
package accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class AccelerometerSensor implements SensorEventListener {

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private float lastX;
	private float lastY;
	private float lastZ;
	private boolean isRegister = false;
	private Context context = null;

	private float deltaXMax = 0;
	private float deltaYMax = 0;
	private float deltaZMax = 0;


	/**
	 * delta is the absolute change between previous and this event data
	 */
	private float deltaX = 0;
	private float deltaY = 0;
	private float deltaZ = 0;

	/**
	 * deltaPrev is the previous value of delta
	 */
	private float deltaXPrev = 0;
	private float deltaYPrev = 0;
	private float deltaZPrev = 0;

	private float impactValue = 0;
	private int trackCount = 0;
	/**
	 * Initial ring size, kept until a caller passes another size to setDataBuffer.
	 */
	private int maxLenTrackBuffer = 64;
	private float[] bufferData = null;
	private float maxImpact = 0;
	private boolean initBool = false;

	/**
	 * Starts far from any sum a real reading gives, so the first compared event notifies.
	 */
	private float sumPrev=-9999.0f;
	private float sumThis=-9999.0f;

	private CallBack callBack = null;

	public AccelerometerSensor(Context context, CallBack cb) {
		this.context = context;
		callBack = cb;
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		setDataBuffer(maxLenTrackBuffer);

		if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
			accelerometer = sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			register();
		}

	}

	/**
	 * buffSize must be at least 1, because addAndGetMaxImpact writes bufferData[trackCount].
	 * Replacing the array drops every stored impact.
	 */
	public void setDataBuffer(int buffSize) {

		if (isRegister) {
			unregister();
			maxLenTrackBuffer = buffSize;
			bufferData = new float[maxLenTrackBuffer];
			register();
		} else {
			maxLenTrackBuffer = buffSize;
			bufferData = new float[maxLenTrackBuffer];
		}
	}

	/**
	 * Zeroes the ring and both impact values, so maxImpact starts tracking again from the next
	 * event.
	 */
	public void clear() {
		maxImpact = impactValue = 0;
		trackCount = 0;
		for (int x = 0; x < bufferData.length; x++) {
			bufferData[x] = 0;
		}
	}

	public void register() {
		if (!isRegister) {
			sensorManager.registerListener(this, accelerometer,
					SensorManager.SENSOR_DELAY_GAME);
			isRegister = true;
		}
	}

	public void unregister() {
		if (isRegister) {
			sensorManager.unregisterListener(this);
			isRegister = false;
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// not used
	}

	public void onSensorChanged(SensorEvent event) {
		deltaX = Math.abs(lastX - event.values[0]);
		deltaY = Math.abs(lastY - event.values[1]);
		deltaZ = Math.abs(lastZ - event.values[2]);

		lastX = event.values[0];
		lastY = event.values[1];
		lastZ = event.values[2];
		// lastX/Y/Z start at 0, so the first event's deltas would be the whole reading (gravity
		// alone is about 9.8 on one axis). That event only seeds the last values.
		if(initBool==false){
			initBool=true;
			return;
		}

		probeValue();

		/**
		 * Notify only when the rounded values have changed
		 */
		int sum1=(int)(lastX)+(int)(lastY)+(int)(lastZ);
		int sum2= (int)(impactValue)+(int)(maxImpact);
		sumThis=sum1+sum2;
		if(sumThis!=sumPrev){
			if(callBack!=null){
				callBack.onReceivedValue((int)(deltaX), (int)(deltaY), (int)(deltaZ),
						(int)impactValue,(int)maxImpact);
			}
		}
		// Updated on every event, so each comparison is against the immediately preceding event.
		sumPrev=sumThis;
		deltaXPrev=deltaX;
		deltaYPrev=deltaY;
		deltaZPrev=deltaZ;

	}

	/**
	 * Store delta values in buffer and probe maximum impact value
	 * @param trackValue the new impact value
	 */
	private void addAndGetMaxImpact(float trackValue) {

		// Ring write: with size 4, slots fill as 0, 1, 2, 3 and then wrap back to 0, overwriting
		// the oldest impact.
		bufferData[trackCount] = trackValue;
		trackCount++;

		if (trackCount >= maxLenTrackBuffer) {
			trackCount = 0;
		}

		// Scans every slot, including ones never written (0). If every slot holds 0 the result is
		// Float.MIN_VALUE, the smallest positive float, not 0.
		float value = Float.MIN_VALUE;
		for (int x = 0; x < maxLenTrackBuffer; x++) {
			if (bufferData[x] > value)
				value = bufferData[x];
		}
		impactValue = value;

		if (impactValue > maxImpact)
			maxImpact = impactValue;
	}


	private void probeValue(){
		/**
		 * Probing maximum value in buffer of deltaX, deltaY, deltaZ...
		 */
		float impact = (float) Math.sqrt((deltaX*deltaX)+(deltaY*deltaY)+(deltaZ*deltaZ));
		addAndGetMaxImpact(impact);
	}

	public interface CallBack{
		void onReceivedValue(float deltaX,float deltaY,float deltaZ,float impactValue,float maxImpact);
	}

}
