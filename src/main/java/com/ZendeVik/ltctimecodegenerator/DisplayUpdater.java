/*
 * Formats one hour, minute, second and frame reading with two-digit padding and writes it into the
 * activity's label. computeDisplay builds it and posts it to run on the UI thread.
 */
package com.ZendeVik.ltctimecodegenerator;

import android.util.Log;

class DisplayUpdater implements Runnable {
    final LtcGenerator generator;
    private final int hours;
    private final int minutes;
    private final int seconds;
    private final int frames;

    DisplayUpdater(LtcGenerator generator, int hours, int minutes, int seconds, int frames) {
        this.generator = generator;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
        this.frames = frames;
    }
    /**
     * Each pad method returns a leading "0" for values below 10, so 7 shows as "07" and 12 stays
     * "12".
     */
    public String hourPad() {
        if (hours < 10) {return "0";} else {return "";}
    }
    public String minutePad() {
        if (minutes < 10) {return "0";} else {return "";}
    }
    public String secondPad() {
        if (seconds < 10) {return "0";} else {return "";}
    }
    public String framePad() {
        if (frames < 10) {return "0";} else {return "";}
    }

    @Override
    public void run() {
        CharSequence separator = ":";
        // A dropFrame of 1 puts ";" before the frames (12:34:56;15); otherwise ":" is used.
        if (generator.activity.dropFrame == 1) {separator = ";";}
        Log.v("time", String.valueOf(seconds) + String.valueOf(separator) + String.valueOf(frames));
        generator.activity.label.setText(hourPad() + String.valueOf(hours) + ":" + minutePad() + String.valueOf(minutes) + ":" + secondPad() + String.valueOf(seconds) + String.valueOf(separator) + framePad() + String.valueOf(frames));
    }
}
