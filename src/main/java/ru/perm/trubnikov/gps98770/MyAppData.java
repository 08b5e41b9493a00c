package ru.perm.trubnikov.gps98770;

/**
 * The stored shake settings, with these defaults where nothing was stored.
 */
public class MyAppData {

    /** the impact that a shake must exceed */
    public int shake = 20;
    /** "No" turns the emergency SMS off */
    public String smsOnBool = "Yes";
}
