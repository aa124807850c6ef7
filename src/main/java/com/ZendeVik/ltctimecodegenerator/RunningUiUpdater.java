/*
 * Posted by the generator loop while the toggle is off: shows the prepared displayText and
 * re-enables the controls allowed in the current mode.
 */
package com.ZendeVik.ltctimecodegenerator;

import android.widget.RadioGroup;

class RunningUiUpdater implements Runnable {
    final LtcGenerator generator;
    RadioGroup frameRateGroup;

    RunningUiUpdater(LtcGenerator generator) {
        this.generator = generator;
        frameRateGroup = generator.activity.findViewById(R.id.radioGroup1);
    }

    @Override
    public void run() {
        generator.activity.label.setText(generator.activity.displayText);
        // Counts from the end of the group. Basic mode leaves the last two children (the pulldown
        // rates) disabled and advanced mode none.
        int disabledFrameRateButtons = 2;
        if (!generator.activity.advancedMode) {
            generator.activity.dropFrameCheckBox.setEnabled(false);
            generator.activity.todCheckBox.setEnabled(false);
        } else {
            // In advanced mode the drop-frame box is editable only with RadioButton05 selected.
            // Any other rate forces it checked, which generateFrame reads as non-drop.
            if (frameRateGroup.getCheckedRadioButtonId() == R.id.RadioButton05) {
                generator.activity.dropFrameCheckBox.setEnabled(true);
            } else {
                generator.activity.dropFrameCheckBox.setEnabled(false);
                generator.activity.dropFrameCheckBox.setChecked(true);
            }
            generator.activity.todCheckBox.setEnabled(true);
            disabledFrameRateButtons = 0;
        }
        // Only the first children up to the count are enabled; the rest are left in whatever state
        // they have.
        for (int i = 0; i < frameRateGroup.getChildCount() - disabledFrameRateButtons; i++) {
            frameRateGroup.getChildAt(i).setEnabled(true);
        }
    }
}
