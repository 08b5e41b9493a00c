/*
 * Joins the status, an optional location and the person's details into one line, then cuts it to
 * 160 characters, the length of one plain SMS.
 */
package ru.perm.trubnikov.gps98770;

/**
 * Builds the emergency SMS body: status, location, then the person's details, within one SMS.
 */
public class SmsText {

    public static final int MAX_SMS_LENGTH = 160;

    public String limitSMSText(String status, String phoneNumber, String name, String gender,
            String blood, int age, String msg, String gSource, String gAccuracy, String coords) {
        String text = status;
        // The location, its source and its accuracy are added only when the coordinates are
        // non-empty.
        if (!coords.equals("")) {
            text += " " + coords + " (" + gSource + " " + gAccuracy + ")";
        }
        text += " " + phoneNumber + " " + name + ", " + gender + ", " + blood + ", " + age + ", " + msg;
        // The cut keeps the first 160 characters, so any overflow is lost from the end.
        if (text.length() > MAX_SMS_LENGTH) {
            text = text.substring(0, MAX_SMS_LENGTH);
        }
        return text;
    }
}
