/*
 * Posted while the generator waits to align its first frame: shows "Starting..." and disables both
 * checkboxes and all frame-rate buttons, so the values generateFrame reads stay put.
 */
package com.ZendeVik.ltctimecodegenerator;

import android.widget.RadioGroup;

class StartingUiUpdater implements Runnable {
    final LtcGenerator generator;
    RadioGroup frameRateGroup;

    StartingUiUpdater(LtcGenerator generator) {
        this.generator = generator;
        frameRateGroup = generator.activity.findViewById(R.id.radioGroup1);
    }

    @Override
    public void run() {
        generator.activity.label.setText("Starting...");
        generator.activity.dropFrameCheckBox.setEnabled(false);
        generator.activity.todCheckBox.setEnabled(false);
        for (int i = 0; i < frameRateGroup.getChildCount(); i++) {
            frameRateGroup.getChildAt(i).setEnabled(false);
        }
    }
}
