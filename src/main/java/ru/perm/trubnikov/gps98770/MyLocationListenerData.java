package ru.perm.trubnikov.gps98770;

/**
 * The stored location as text; "" where none was stored.
 */
public class MyLocationListenerData {

    public String gSource = "";
    public String gAccuracy = "";
    public String coordsToSend = "";
}
