/*
 * Generates linear timecode (LTC) audio from the wall clock or a preset start time, and keeps a
 * displayed timecode in step. run() opens a mono 16-bit AudioTrack and loops while
 * activity.running. With the toggle on, generateFrame waits for an aligned start; then on each
 * pass advanceFrame steps the hour, minute, second and frame counters, and buildFrame encodes them
 * as 80 biphase-mark bits into activity.samples, which are written to the track. Timing, rate,
 * preset and waveform state lives in MainActivity fields shared with the UI listeners, and view
 * changes are posted to the UI thread as Runnables.
 */
package com.ZendeVik.ltctimecodegenerator;

import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;

import java.util.Arrays;
import java.util.Date;

class LtcGenerator extends Thread {
    /** Composite of bit generation and display functions. Runs on its own thread.
     *
     */
    final MainActivity activity;
    /**
     * Slot (0 to 79) of the next bit in the current frame; a bit fills bitSamples entries starting
     * at bitIndex * bitSamples.
     */
    int bitIndex = 0;
    int oneBitCount = 0;

    LtcGenerator(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns one decimal digit of n as a fixed-width bit string, most significant bit first:
     * tensOnly picks n / 10 (0 below 10), otherwise n % 10. For n = 37 the tens with 3 digits give
     * "011" and the units with 4 digits give "0111".
     */
    public String toBinaryDigits(int n, int digits, boolean tensOnly) {
        //Get the right part of the int
        if (tensOnly) {
            if (n < 10) {
                n = 0;
            } else {
                n = n / 10;
            }
        } else {
            if (n >= 10) {
                n = n % 10;
            }
        }
        // The prefix pads short results such as "1" to at least five characters, so cutting the
        // last 4 or fewer cannot run past the start.
        String m = "0000";
        m = m + Integer.toBinaryString(n);
        //Pull appropriate number of digits from end of binary string
        m = m.substring(m.length() - digits, m.length());
        return m;

    }


    /**
     * Adds one or two samples after a pulldown frame so output runs 1000/1001 slower. At 30 fps,
     * over the 10-frame pulseCount cycle six frames get 2 and four get 1: 16016 samples instead of
     * 16000, or 29.97 fps. At 24 fps each 2000-sample frame gets 2, about 23.976 fps.
     */
    public void writePulldownSample() {
        // Just enough samples to make frameRate an integer
        short samples[] = new short[2];
        // The padding uses the current polarity, the level the next frame's first bit starts at,
        // so it lengthens that level without adding a transition.
        Arrays.fill(samples, (short) (activity.amplitude * activity.polarity));
        if (activity.frameRate == 30) {
            if (activity.pulseCount < 6) {
                activity.audioTrack.write(samples, 0, 2);
            } else {
                activity.audioTrack.write(samples, 0, 1);
            }
            activity.pulseCount = activity.pulseCount + 1;
            if (activity.pulseCount == 10) {
                activity.pulseCount = 0;
            }
        } else if (activity.frameRate == 24) {
            activity.audioTrack.write(samples, 0, 2);
        }
    }

    public void writeBit(int bit) {
        if (bit == 1) {
            writeOneBit();
        } else {
            writeZeroBit();
        }
    }

    /**
     * Reads the mode, drop-frame and rate controls, sizes the frame buffer and loads the start
     * time from the clock or the presets. It writes the first frame only if the start condition
     * below holds; otherwise paused stays true and run() calls it again.
     */
    public void generateFrame(View view) {
        activity.audioTrack.flush();
        // Set drop frame flag
        if (activity.advancedMode) {
            // A checked drop-frame box gives dropFrame 0 (non-drop); an unchecked one gives 1.
            activity.dropFrame = activity.dropFrameCheckBox.isChecked() ? 0 : 1;
        } else {
            activity.dropFrame = 0;
            activity.timeOfDay = true;
        }
        // Set frame rate
        switch (activity.frameRateGroup.getCheckedRadioButtonId()) {
            // Same mapping as FrameRateListener. Outside advanced mode the pulldown ids switch the
            // toggle off, on the UI thread, and keep the previous rate.
            case R.id.RadioButton01:
                activity.frameRate = 30;
                activity.pulldown = false;
                break;
            case R.id.RadioButton02:
                activity.frameRate = 25;
                activity.pulldown = false;
                break;
            case R.id.RadioButton03:
                activity.frameRate = 24;
                activity.pulldown = false;
                break;
            case R.id.RadioButton04:
                if (activity.advancedMode) {
                    activity.frameRate = 24;
                    activity.pulldown = true;
                } else {
                    activity.runOnUiThread(new PauseUiUpdater(activity));
                }
                break;
            case R.id.RadioButton05:
                if (activity.advancedMode) {
                    activity.frameRate = 30;
                    activity.pulldown = true;
                } else {
                    activity.runOnUiThread(new PauseUiUpdater(activity));
                }
                break;
        }
        activity.pulseCount = 0;
        // One frame of samples: 48000 / 30 = 1600, 1920 at 25, 2000 at 24.
        activity.samples = new short[(int) Math.floor(activity.sampleRate / activity.frameRate)];
        if (activity.timeOfDay) {
            // Frame within the second from the milliseconds: 500 ms at 30 fps is floor(500 /
            // 33.33) = 15.
            activity.frame = (int) Math.floor((activity.nowMillis % 1000) / (1000 / activity.frameRate));
            activity.second = activity.now.getSeconds();
            activity.minute = activity.now.getMinutes();
            activity.hour = activity.now.getHours();
            // Counts frames since midnight, then slows them by 1000/1001: 01:00:00 at 30 fps is
            // 108000 frames, scaled to 107892.
            long frames = (long) (((activity.hour * 3600) + (activity.minute * 60) + (activity.second)) * activity.frameRate);
            frames = frames * 1000 / 1001; // For clock drift
            // Only non-drop pulldown rebuilds the fields from the scaled count, by taking the
            // fractional part and scaling by 60, 60 and frameRate in turn.
            if (activity.pulldown && activity.dropFrame == 0) {
                activity.hour = (int) Math.floor(frames / activity.frameRate / (3600));
                activity.minute = (int) Math.floor(((frames / activity.frameRate / (3600)) % 1) * (60));
                activity.second = (int) Math.floor((((frames / activity.frameRate / (3600)) % 1) * (60)) % 1 * (60));
                activity.frame = (int) Math.floor(((((frames / activity.frameRate / (3600)) % 1) * (60)) % 1 * (60)) % 1 * activity.frameRate);
            }
            // Catch missed frame 2 callouts
            if (activity.frame < 2 && activity.second == 0 && activity.dropFrame == 1 && activity.minute % 10 != 0) {
                // Drop-frame numbering skips frames 0 and 1 at the start of each minute not
                // divisible by 10, so the earliest valid label there is 2.
                activity.frame = 2;
            }
        } else {
            activity.frame = activity.presetFrame;
            activity.second = activity.presetSecond;
            activity.minute = activity.presetMinute;
            activity.hour = activity.presetHour;
            activity.startMillis = System.currentTimeMillis();
        }
        long s = System.nanoTime();

        // && binds tighter than ||, so output starts on any of three conditions: a whole
        // wall-clock second for non-drop, nowMillis * 1000 / 1001 a multiple of 1000 for
        // drop-frame, or preset mode at once. run() skips its sleep while paused with the toggle
        // on, so this check is retried as fast as the loop spins.
        if ((activity.nowMillis % 1000 == 0 && activity.dropFrame == 0 )  // If at zero frame
                || (activity.nowMillis * 1000 / 1001) % 1000 == 0 && activity.dropFrame == 1 // or if it's drop frame and at first NTSC color frame
                || !activity.timeOfDay) {
            buildFrame();
            Log.d("fps", String.valueOf(activity.frameRate));
            Log.d("drop", String.valueOf(activity.dropFrame));
            activity.paused = false;
            long e = System.nanoTime();
            Log.d("lag", String.valueOf(e - s));
            activity.audioTrack.write(activity.samples, 0, (int) Math.floor(activity.sampleRate / activity.frameRate)); // Write frame
            if (activity.pulldown) {
                writePulldownSample();
            }
        }

    }


    /**
     * Walks the string from its last character, so a most-significant-first string goes out least
     * significant bit first: "0111" writes 1, 1, 1, 0.
     */
    public void writeBits(String m) {
        for (int i = m.length() - 1; i >= 0; i--) {
            writeBit(Integer.parseInt(m.substring(i, i + 1)));
        }
    }

    /**
     * Encodes hour, minute, second, frame and dropFrame as one 80-bit frame: units then tens of
     * each field, zero user-bit groups between them, a parity bit and a sync pattern.
     * writeParityBit rebuilds this same layout, so the two must change together.
     */
    public void buildFrame() {
        // Samples per bit, so that 80 bits fill the buffer exactly: 20 at 30 fps, 24 at 25, 25 at
        // 24.
        activity.bitSamples = (int) Math.floor(activity.sampleRate / activity.frameRate / 80);
        bitIndex = 0;
        oneBitCount = 0;
        // Write sequence of LTC bits to array
        //Frames
        writeBits(toBinaryDigits(activity.frame, 4, false));
        for (int i = 0; i < 4; i++) {
            writeZeroBit();
        }
        writeBits(toBinaryDigits(activity.frame, 2, true));
        writeBit(activity.dropFrame);
        writeZeroBit();
        //Seconds
        for (int i = 0; i < 4; i++) {
            writeZeroBit();
        }
        writeBits(toBinaryDigits(activity.second, 4, false));
        for (int i = 0; i < 4; i++) {
            writeZeroBit();
        }
        writeBits(toBinaryDigits(activity.second, 3, true));
        writeParityBit();
        //Minutes
        for (int i = 0; i < 4; i++) {
            writeZeroBit();
        }
        writeBits(toBinaryDigits(activity.minute, 4, false));
        for (int i = 0; i < 4; i++) {
            writeZeroBit();
        }
        writeBits(toBinaryDigits(activity.minute, 3, true));
        writeZeroBit();
        //Hours
        for (int i = 0; i < 4; i++) {
            writeZeroBit();
        }
        writeBits(toBinaryDigits(activity.hour, 4, false));
        for (int i = 0; i < 4; i++) {
            writeZeroBit();
        }
        writeBits(toBinaryDigits(activity.hour, 2, true));
        writeZeroBit();
        writeZeroBit();
        //User bits
        for (int i = 0; i < 4; i++) {
            writeZeroBit();
        }
        // These two zeros, the twelve ones, a zero and a one form the 16-bit sync pattern
        // 0011111111111101 that ends each frame.
        writeZeroBit();
        writeZeroBit();
        //Sync Word
        for (int i = 0; i < 12; i++) {
            writeOneBit();
        }
        writeZeroBit();
        writeOneBit();
    }

    /**
     * Steps the counters by one frame with carries, encodes and writes it, then adds pulldown
     * padding. While paused it retries the aligned start instead.
     */
    public void advanceFrame() {
        if (activity.paused) { // If just starting, sync to the start time
            generateFrame(null);
        } else {
            activity.frame = activity.frame + 1;
        }
        if (!activity.paused) {
            // Carries ripple upward: at 30 fps frame 30 becomes 0 and adds a second, second 60
            // adds a minute, minute 60 adds an hour, and hour 24 wraps to 0.
            if (activity.frame > activity.frameRate - 1) {
                activity.frame = 0;
                activity.second = activity.second + 1;
            }
            if (activity.second > 59) {
                activity.second = 0;
                activity.minute = activity.minute + 1;
            }
            if (activity.minute > 59) {
                activity.minute = 0;
                activity.hour = activity.hour + 1;
            }
            if (activity.hour > 23) {
                activity.hour = 0;
            }
            // Catch missed frame 2 callouts
            if (activity.frame == 0 && activity.second == 0 && activity.dropFrame == 1 && activity.minute % 10 != 0) {
                // After a carry into second 0 of a minute not divisible by 10, drop-frame labels
                // resume at 2.
                activity.frame = 2;
            }

            buildFrame();
            activity.audioTrack.write(activity.samples, 0, (int) Math.floor(activity.sampleRate / activity.frameRate)); // Write frame
            if (activity.pulldown) {
                writePulldownSample();
            }
        }
    }

    /**
     * Works out the reading to show, from local time of day or, in preset mode, from elapsed time
     * plus the presets, and posts it as a DisplayUpdater.
     */
    public void computeDisplay() {
        //Compute HMSF for display from the current time (or the time since start when using presets)
        long tzAdjustedNow = (activity.nowMillis - (activity.now.getTimezoneOffset() * 60 * 1000)) % (24 * 60 * 60 * 1000);
        // The value above is local milliseconds since midnight: getTimezoneOffset returns UTC
        // minus local time in minutes, so UTC+1 gives -60 and adds 3,600,000 ms. Preset mode uses
        // the time since startMillis instead.
        if (!activity.timeOfDay) {
            tzAdjustedNow = activity.nowMillis - (activity.startMillis);
        }

        long tzAdjustedDrop = 1000 * tzAdjustedNow / 1001;  // Drop frame hacky fix for clock drift
        // Minute and second come from the fractional hour scaled by 60 twice: 45,296,500 ms yields
        // 12:34:56, and frame floor(500 / 33.33) = 15 at 30 fps.
        int hour = (int) Math.floor(tzAdjustedNow / 1000 / 3600);
        int minute = (int) Math.floor((tzAdjustedNow / 1000.0f / 3600.0f) % 1 * (60));
        int second = (int) Math.floor((tzAdjustedNow / 1000.0f / 3600.0f) % 1 * (60) % 1 * (60));
        int frame = (int) Math.floor((tzAdjustedNow % 1000) / (1000 / activity.frameRate));
        if (activity.pulldown && activity.dropFrame == 0) {
            hour = (int) Math.floor(tzAdjustedDrop / 1000 / 3600);
            minute = (int) Math.floor(tzAdjustedDrop / 1000.0f / 3600.0f % 1 * (60));
            second = (int) Math.floor(tzAdjustedDrop / 1000.0f / 3600.0f % 1 * (60) % 1 * (60));
            frame = (int) Math.floor(tzAdjustedDrop % 1000 / (1000 / activity.frameRate));
        } else if (activity.pulldown && activity.dropFrame == 1) {
            // Drop-frame pulldown keeps wall-clock hours, minutes and seconds and only scales the
            // frame by 0.999001, close to 1000/1001.
            frame = (int) Math.floor(((tzAdjustedNow % 1000) / (1000.0f / activity.frameRate) * 0.999001f));
            // Catch missed frame 2 callouts
            if (frame < 2 && second == 0 && activity.dropFrame == 1 && minute % 10 != 0) {
                frame = 2;
            }
        }
        // Adds the presets with one carry per field. For preset 00:00:59:20 at 30 fps with 15
        // elapsed frames, the frame is 35 % 30 = 5 and carries a second; second 59 + 1 becomes 0
        // and carries a minute.
        if (!activity.timeOfDay) {
            //Add presets to initially zeroed HMSF values
            if (activity.presetFrame + frame > (int) activity.frameRate - 1) {
                second = second + 1;
            }
            frame = (frame + activity.presetFrame) % ((int) activity.frameRate);
            if (activity.presetSecond + second > 59) {
                minute = minute + 1;
            }
            second = (activity.presetSecond + second) % 60;
            if (activity.presetMinute + minute > 59) {
                hour = hour + 1;
            }
            minute = (activity.presetMinute + minute) % 60;
            hour = (activity.presetHour + hour) % 24;
        }

        activity.runOnUiThread(new DisplayUpdater(this,hour, minute, second, frame));
    }

    /**
     * Holds one level for the whole bit, then flips, so every bit boundary has a transition and a
     * zero has no mid-bit change.
     */
    public void writeZeroBit() {
        for (int i = activity.bitSamples * bitIndex; i < activity.bitSamples + (activity.bitSamples * bitIndex); i++) {
            activity.samples[i] = (short) (activity.amplitude * activity.polarity);
        }
        activity.polarity = -activity.polarity;
        bitIndex = bitIndex + 1;
    }

    /**
     * Flips halfway through the bit as well as at its end; with 25 samples per bit the halves are
     * 12 and 13 samples.
     */
    public void writeOneBit() {
        oneBitCount = oneBitCount + 1;
        for (int i = activity.bitSamples * bitIndex; i < (activity.bitSamples / 2) + (activity.bitSamples * bitIndex); i++) {
            activity.samples[i] = (short) (activity.amplitude * activity.polarity);
        }
        activity.polarity = -activity.polarity;
        for (int i = (activity.bitSamples / 2) + (activity.bitSamples * bitIndex); i < activity.bitSamples + (activity.bitSamples * bitIndex); i++) {
            activity.samples[i] = (short) (activity.amplitude * activity.polarity);
        }
        activity.polarity = -activity.polarity;
        bitIndex = bitIndex + 1;
    }

    /**
     * Picks the parity bit so the 80-bit frame holds an even number of ones. It rebuilds the other
     * 79 bits as text in buildFrame's order, with digits most significant first, which does not
     * change the count.
     */
    public void writeParityBit() {
        String s = "";
        // Frames
        s += toBinaryDigits(activity.frame, 4, false);
        s += "0000";
        s += toBinaryDigits(activity.frame, 2, true);
        s += String.valueOf(activity.dropFrame);
        //Flags
        s += "0";
        s += "0000";
        // Seconds
        s += toBinaryDigits(activity.second, 4, false);
        s += "0000";
        s += toBinaryDigits(activity.second, 3, true);
        //Flags
        s += "0000";
        // Minutes
        s += toBinaryDigits(activity.minute, 4, false);
        s += "0000";
        s += toBinaryDigits(activity.minute, 3, true);
        //Flags
        s += "0";
        s += "0000";
        // Hours
        s += toBinaryDigits(activity.hour, 4, false);
        s += "0000";
        s += toBinaryDigits(activity.hour, 2, true);
        //Flags
        s += "0";
        s += "0";
        s += "0000";
        // Sync word
        s += "0011111111111101";
        //Count the pieces between ones
        int pieces = s.split("1").length;
        // split drops only the empty string after the final sync "1", so pieces equals the number
        // of ones. With every field 0, only the 13 sync ones remain; that count is odd, so a one
        // is written, making 14.
        if (pieces % 2 == 0) {
            writeZeroBit();
        } else {
            writeOneBit();
        }
    }


    @Override
    public void run() {
        activity.label = activity.findViewById(R.id.myLabel);
        this.setPriority(Thread.MAX_PRIORITY);

// create an audiotrack object
        activity.minBufferSize = AudioTrack.getMinBufferSize(activity.sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        // Streaming track at the platform minimum buffer for mono 16-bit PCM; play() starts it
        // before any frame is written.
        activity.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                activity.sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                activity.minBufferSize,
                AudioTrack.MODE_STREAM);
        activity.audioTrack.play();

        activity.toggleButton = activity.findViewById(R.id.toggleButton1);
        activity.frameRateGroup = activity.findViewById(R.id.radioGroup1);

        activity.dropFrameCheckBox = activity.findViewById(R.id.checkBox1);
        activity.todCheckBox = activity.findViewById(R.id.CheckBox02);


        activity.frameRateGroup.setOnCheckedChangeListener( new FrameRateListener(this));

        activity.toggleButton.setOnClickListener(new PresetLoadListener(this));

        activity.todCheckBox.setOnClickListener(new TodToggleListener(this));
        activity.runOnUiThread(new TodCheckboxSync(this));
//runs while running is set
        while (activity.running) {
                activity.nowMillis = System.currentTimeMillis();
                activity.now = new Date(activity.nowMillis);
        	// Toggle on and paused: show "Starting..." and try the aligned start. Toggle on and
        	// running: emit the next frame and refresh the display. Toggle off: pause and show a
        	// static reading.
        	if(activity.toggleButton.isChecked()){
                if (activity.paused) {
                    activity.runOnUiThread(new StartingUiUpdater(this));
                   generateFrame(null); 
                } else {
                    advanceFrame();
                    computeDisplay();
                }
            
            } else {
                activity.paused = true;
                CharSequence separator = ";";
                // Checked means non-drop here too, as in generateFrame, so the separator is ":".
                if (activity.dropFrameCheckBox.isChecked()) {
                    separator = ":";
                }
                if (activity.timeOfDay) {
                	activity.displayText = DateFormat.format("kk:mm:ss" + separator + "xx", activity.now.getTime());
                } else {
                    // A stored frame beyond the current rate is clamped and saved: FF 29 at 25 fps
                    // becomes 24.
                    if (activity.presetFrame > activity.frameRate - 1) {
                        activity.presetFrame = (int) activity.frameRate - 1;
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
                        prefs.edit().putInt("FF", activity.presetFrame).commit();
                    }
                    String hh = "";
                    String mm = "";
                    String ss = "";
                    String ff = "";
                    if (activity.presetHour < 10) {
                        hh = "0";
                    }
                    if (activity.presetMinute < 10) {
                        mm = "0";
                    }
                    if (activity.presetSecond < 10) {
                        ss = "0";
                    }
                    if (activity.presetFrame < 10) {
                        ff = "0";
                    }
                    activity.displayText = hh + String.valueOf(activity.presetHour) + ":" + mm + String.valueOf(activity.presetMinute) + ":" + ss + String.valueOf(activity.presetSecond) + separator + ff + String.valueOf(activity.presetFrame);
                }
                activity.runOnUiThread(new RunningUiUpdater(this));
            }
            
            // The 10 ms sleep is skipped only while the toggle is on and paused, so the start
            // check in generateFrame is polled without delay.
            if (!activity.toggleButton.isChecked() || !activity.paused) {
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        activity.audioTrack.stop();
    }
    }
