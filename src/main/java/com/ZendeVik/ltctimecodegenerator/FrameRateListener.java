/*
 * Maps the checked frame-rate radio button onto the activity's frameRate and pulldown fields,
 * which the generator thread reads when it builds and writes frames. Buttons 01 to 03 give plain
 * 30, 25 and 24 fps. Buttons 04 and 05 reuse 24 and 30 with pulldown, which writePulldownSample
 * stretches by 1000/1001.
 */
package com.ZendeVik.ltctimecodegenerator;

import android.widget.RadioGroup;

class FrameRateListener implements RadioGroup.OnCheckedChangeListener {
    final LtcGenerator generator;

    FrameRateListener(LtcGenerator generator) {
        this.generator = generator;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int id) {
        // Switch block to parse clicked radio button
        switch (id) {
            case R.id.RadioButton01:
                generator.activity.frameRate = 30;
                generator.activity.pulldown = false;
                break;
            case R.id.RadioButton02:
                generator.activity.frameRate = 25;
                generator.activity.pulldown = false;
                break;
            case R.id.RadioButton03:
                generator.activity.frameRate = 24;
                generator.activity.pulldown = false;
                break;
            case R.id.RadioButton04:
                if (generator.activity.advancedMode) {
                    generator.activity.frameRate = 24;
                    generator.activity.pulldown = true;
                }
                else {
                    // Outside advanced mode a pulldown choice only turns the toggle off, so the
                    // generator loop pauses and frameRate and pulldown keep their previous values.
                    generator.activity.toggleButton.setChecked(false);
                }
                break;
            case R.id.RadioButton05:
                if (generator.activity.advancedMode) {
                    generator.activity.frameRate = 30;
                    generator.activity.pulldown = true;
                }
                else {
                    generator.activity.toggleButton.setChecked(false);
                }
                break;
        }

    }
}
