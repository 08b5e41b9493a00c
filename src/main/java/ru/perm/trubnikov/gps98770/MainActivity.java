/*
 * Starts the accelerometer service with the launching intent's JSON, or "{}" when there is none,
 * and passes itself as the callback. Every reading the service relays replaces the text of the
 * single TextView that fills the screen.
 */
package ru.perm.trubnikov.gps98770;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import accelerometer.AccelerometerService;

/**
 * The launcher: starts the accelerometer service with the intent's "json" extra and shows the
 * values that it relays.
 */
public class MainActivity extends Activity implements AccelerometerService.CallBack {

    private TextView valuesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        valuesView = new TextView(this);
        setContentView(valuesView);
        String json = getIntent().getStringExtra("json");
        // Passing this as the callback is what routes the service's readings into onReceivedValue.
        AccelerometerService.startAccelerometerService(this, json == null ? "{}" : json, this);
    }

    public void onTrigger() {
    }

    public void onReceivedValue(float deltaX, float deltaY, float deltaZ, float impactValue, float maxImpact) {
        valuesView.setText("x " + deltaX + " y " + deltaY + " z " + deltaZ
                + "\nimpact " + impactValue + " max " + maxImpact);
    }
}
