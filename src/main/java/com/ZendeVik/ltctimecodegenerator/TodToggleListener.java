/*
 * When the time-of-day checkbox is clicked, saves its state as TOD, copies it into
 * activity.timeOfDay and reloads the HH, MM, SS and FF presets, so preset mode starts from the
 * stored values.
 */
package com.ZendeVik.ltctimecodegenerator;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

class TodToggleListener implements View.OnClickListener {
    final LtcGenerator generator;

    TodToggleListener(LtcGenerator generator) {
        this.generator = generator;
    }

    @Override
    public void onClick(View v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(generator.activity.getBaseContext());
        // commit() writes synchronously, so the stored TOD matches the checkbox before the
        // listener goes on.
        prefs.edit().putBoolean("TOD", generator.activity.todCheckBox.isChecked()).commit();
        generator.activity.timeOfDay = generator.activity.todCheckBox.isChecked();
        //Pre-check preload
        generator.activity.presetHour = prefs.getInt("HH", 0);
        generator.activity.presetMinute = prefs.getInt("MM", 0);
        generator.activity.presetSecond = prefs.getInt("SS", 0);
        generator.activity.presetFrame = prefs.getInt("FF", 0);
    }
}
