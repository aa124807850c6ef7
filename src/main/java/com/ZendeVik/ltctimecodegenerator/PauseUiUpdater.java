package com.ZendeVik.ltctimecodegenerator;

import android.widget.RadioGroup;

/**
 * Run from onPause, and posted by generateFrame for a pulldown rate outside advanced mode. Once
 * the toggle is off, the generator loop sets paused.
 */
class PauseUiUpdater implements Runnable {
    final MainActivity activity;
    RadioGroup frameRateGroup;

    PauseUiUpdater(MainActivity activity) {
        this.activity = activity;
        frameRateGroup = activity.findViewById(R.id.radioGroup1);
    }

    @Override
    public void run() {
        // setChecked does not fire the click listener, so presets are not reloaded.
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
