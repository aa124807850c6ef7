/*
 * Sets the time-of-day checkbox from activity.timeOfDay; the generator thread posts it so the view
 * change runs on the UI thread.
 */
package com.ZendeVik.ltctimecodegenerator;

class TodCheckboxSync implements Runnable {
    final LtcGenerator generator;

    TodCheckboxSync(LtcGenerator generator) {
        this.generator = generator;
    }

    @Override
    public void run() {
        generator.activity.todCheckBox.setChecked(generator.activity.timeOfDay);
    }
}
