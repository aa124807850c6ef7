package com.ZendeVik.ltctimecodegenerator;

import android.widget.RadioGroup;

/**
 * Run from onStop. It does the same reset as PauseUiUpdater.
 */
class StopUiUpdater implements Runnable {
    final MainActivity activity;
    RadioGroup frameRateGroup;

    StopUiUpdater(MainActivity activity) {
        this.activity = activity;
        frameRateGroup = activity.findViewById(R.id.radioGroup1);
    }

    @Override
    public void run() {
        // With the toggle off, the generator stops writing and sets paused on its next pass.
        activity.toggleButton.setChecked(false);
        // Counts from the end of the group. Basic mode leaves the last two children (the pulldown
        // rates) disabled and advanced mode none.
        int disabledFrameRateButtons = 2;
        if (!activity.advancedMode) {
            activity.dropFrameCheckBox.setEnabled(false);
            activity.todCheckBox.setEnabled(false);
        } else {
            activity.dropFrameCheckBox.setEnabled(true);
            activity.todCheckBox.setEnabled(true);
            disabledFrameRateButtons = 0;
        }
        for (int i = 0; i < frameRateGroup.getChildCount() - disabledFrameRateButtons; i++) {
            frameRateGroup.getChildAt(i).setEnabled(true);
        }
    }
}
