/*
 * On each toggle click, reloads the time-of-day flag and the HH, MM, SS and FF presets from
 * default shared preferences into the activity, defaulting to true and 0, for generateFrame to
 * read.
 */
package com.ZendeVik.ltctimecodegenerator;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

class PresetLoadListener implements View.OnClickListener {
    final LtcGenerator generator;

    PresetLoadListener(LtcGenerator generator) {
        this.generator = generator;
    }

    @Override
    public void onClick(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(generator.activity.getBaseContext());
        generator.activity.timeOfDay = prefs.getBoolean("TOD", true);
        generator.activity.presetHour = prefs.getInt("HH", 0);
        generator.activity.presetMinute = prefs.getInt("MM", 0);
        generator.activity.presetSecond = prefs.getInt("SS", 0);
        generator.activity.presetFrame = prefs.getInt("FF", 0);
    }
}
