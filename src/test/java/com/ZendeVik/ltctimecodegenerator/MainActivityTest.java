/*
 * Each test launches the activity and waits until its generator thread has bound the views. While
 * the thread runs, waitUntil polls a condition and idles the main looper between polls, because
 * the thread's view updates are posted there. Behaviour tests tap views and check which are
 * enabled and what the label matches. After stopping the thread, they decode the last frame it
 * built from its biphase-mark samples. Rule tests stop the thread first, set the activity's fields
 * directly, call buildFrame, advanceFrame, writePulldownSample, generateFrame or computeDisplay on
 * that same LtcGenerator, and read the results back from the activity. tearDown always ends the
 * thread, so no test leaves it running.
 */
package com.ZendeVik.ltctimecodegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * One test for each thing the app does, driven through the views while the generator thread runs,
 * then the rules those rest on, called on the activity's own generator once its thread ended.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Both are set by launch and stay null until then, and tearDown relies on a null activity to
     * skip stopping a thread that never started.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void launch() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // displayText is first set once the thread has looked up the views and registered listeners.
        waitUntil(() -> activity.displayText != null);
    }

    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 10 s and fails with "timed out" rather than hanging when the condition
        // never comes true.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs every task posted to the main looper, which is how updates made from the
            // generator thread reach the views being polled.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    private boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    private String label() {
        return activity.label.getText().toString();
    }

    private void startOutput() throws InterruptedException {
        tap(R.id.toggleButton1);
        // The generator clears paused when it starts output, so once this returns, frames are
        // being written.
        waitUntil(() -> !activity.paused);
    }

    private LtcGenerator stopThread() throws InterruptedException {
        // Clearing running lets the thread's loop end, join waits for that, and idle applies
        // whatever it posted last. The cast holds because generatorThread is the LtcGenerator
        // whose methods the rule tests call.
        activity.running = false;
        activity.generatorThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        return (LtcGenerator) activity.generatorThread;
    }

    @After
    public void tearDown() throws InterruptedException {
        if (activity != null) {
            stopThread();
        }
    }

    /** Reads the 80 bits back from the biphase-mark samples: a one flips mid-bit. */
    private int[] decode(short[] samples) {
        // Bits are equal-length cells, so 1600 samples give 20 per bit and 2000 give 25.
        int bitSamples = samples.length / 80;
        int[] bits = new int[80];
        for (int i = 0; i < 80; i++) {
            int start = i * bitSamples;
            // A cell whose first and last samples differ flipped mid-cell and so holds a one.
            // Every cell boundary except the last must flip too, which the assert checks against
            // the next cell's first sample.
            bits[i] = samples[start] != samples[start + bitSamples - 1] ? 1 : 0;
            if (i < 79) {
                assertTrue("no flip before bit " + (i + 1), samples[start + bitSamples - 1] != samples[start + bitSamples]);
            }
        }
        return bits;
    }

    private static int field(int[] bits, int from, int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            // Fields are read least significant bit first, so bits 1, 0, 1 from the start give 1 +
            // 4 = 5.
            value += bits[from + i] << i;
        }
        return value;
    }

    /** Checks the BCD fields, the drop flag, even parity, the sync word and that the rest is zero. */
    private void assertFrame(short[] samples, int hour, int minute, int second, int frame, int drop) {
        int[] bits = decode(samples);
        // Each row is start bit, width and expected value. Frame 17 puts 7 in bits 0 to 3 and 1 in
        // bits 8 and 9, and the sync word in bits 64 to 79 is compared in the same LSB-first
        // order.
        int[][] fields = {{0, 4, frame % 10}, {8, 2, frame / 10}, {10, 1, drop}, {16, 4, second % 10},
                {24, 3, second / 10}, {32, 4, minute % 10}, {40, 3, minute / 10}, {48, 4, hour % 10},
                {56, 2, hour / 10}, {64, 16, 0b1011111111111100}};
        int ones = 0;
        for (int bit : bits) {
            ones += bit;
        }
        // The whole 80-bit frame must hold an even number of ones.
        assertEquals("parity", 0, ones % 2);
        for (int[] f : fields) {
            assertEquals("bits from " + f[0], f[2], field(bits, f[0], f[1]));
            // Each field has just matched, so subtracting its expected count removes exactly its
            // ones; what is left counts the ones outside every field.
            ones -= Integer.bitCount(f[2]);
        }
        // What is left must equal bit 27. If bit 27 is set, left is 1 and this passes, while any
        // other stray one makes left exceed bit 27 and fails.
        assertEquals("only the parity bit is left", ones, bits[27]);
    }

    /** Ends the generator thread and checks the last frame it built against the time it holds. */
    private void assertSentFrame(int drop) throws InterruptedException {
        // Stopping first keeps the samples and time fields from changing while they are read.
        stopThread();
        assertFrame(activity.samples, activity.hour, activity.minute, activity.second, activity.frame, drop);
    }

    /** Switches advanced mode on and picks a pulldown rate once its button is enabled. */
    private void pickPulldownRate(int id, float rate) throws InterruptedException {
        activity.advancedMode = true;
        // The flag is set directly, so the button's enabling is polled for rather than assumed.
        waitUntil(() -> enabled(id));
        tap(id);
        assertEquals(rate, activity.frameRate, 0);
        assertTrue(activity.pulldown);
    }

    // What the app does

    @Test
    public void openShowsTimeOfDayPreviewAndBasicControls() throws InterruptedException {
        launch();
        // The xx frame digits mark the preview shown while output is off.
        waitUntil(() -> label().matches("\\d\\d:\\d\\d:\\d\\d:xx"));
        assertTrue(enabled(R.id.RadioButton01) && enabled(R.id.RadioButton02) && enabled(R.id.RadioButton03));
        assertFalse(enabled(R.id.RadioButton04) || enabled(R.id.RadioButton05));
        assertFalse(enabled(R.id.checkBox1) || enabled(R.id.CheckBox02));
        assertTrue(activity.todCheckBox.isChecked());
    }

    @Test
    public void pickingFrameRateSetsIt() throws InterruptedException {
        launch();
        tap(R.id.RadioButton02);
        assertEquals(25, activity.frameRate, 0);
        tap(R.id.RadioButton03);
        assertEquals(24, activity.frameRate, 0);
        assertFalse(activity.pulldown);
        // Outside advanced mode a pulldown rate switches the output off and keeps the rate.
        activity.toggleButton.setChecked(true);
        activity.frameRateGroup.check(R.id.RadioButton05);
        assertFalse(activity.toggleButton.isChecked());
        assertEquals(24, activity.frameRate, 0);
        assertFalse(activity.pulldown);
        // Starting with that button still checked switches the output off again, on the UI thread.
        boolean[] offUiThread = {false};
        // The flag turns true if the listener is ever called on a thread with no Looper, so the
        // later assert shows that the switch-off ran on the main thread.
        activity.toggleButton.setOnCheckedChangeListener((button, on) -> offUiThread[0] |= Looper.myLooper() == null);
        tap(R.id.toggleButton1);
        waitUntil(() -> !activity.toggleButton.isChecked() && enabled(R.id.RadioButton03));
        assertFalse(offUiThread[0]);
        assertTrue(activity.generatorThread.isAlive());
        assertEquals(24, activity.frameRate, 0);
    }

    @Test
    public void startWritesRunningLtcFrames() throws InterruptedException {
        launch();
        startOutput();
        waitUntil(() -> label().matches("\\d\\d:\\d\\d:\\d\\d:\\d\\d"));
        assertFalse(enabled(R.id.RadioButton01) || enabled(R.id.checkBox1));
        // The last frame built must carry drop flag 0 at the default rate, with 1600 samples,
        // which is 20 per bit cell.
        assertSentFrame(0);
        assertEquals(1600, activity.samples.length);
    }

    @Test
    public void stopGoesBackToPreview() throws InterruptedException {
        launch();
        startOutput();
        tap(R.id.toggleButton1);
        waitUntil(() -> label().matches("\\d\\d:\\d\\d:\\d\\d:xx") && enabled(R.id.RadioButton03));
        assertTrue(activity.paused);
        assertTrue(enabled(R.id.RadioButton01) && enabled(R.id.RadioButton02));
        assertFalse(enabled(R.id.RadioButton04) || enabled(R.id.RadioButton05));
    }

    @Test
    public void leavingTheAppSwitchesOutputOff() throws InterruptedException {
        launch();
        // Pausing, then stopping, each switch the output off and reset the controls.
        for (Runnable leave : new Runnable[] {controller::pause, controller::stop}) {
            startOutput();
            waitUntil(() -> !enabled(R.id.RadioButton03));
            leave.run();
            assertFalse(activity.toggleButton.isChecked());
            assertTrue(enabled(R.id.RadioButton01) && enabled(R.id.RadioButton03));
            assertFalse(enabled(R.id.RadioButton04) || enabled(R.id.checkBox1));
            // Waiting for paused lets the thread finish the switch-off before the next round
            // starts output again.
            waitUntil(() -> activity.paused);
        }
        controller.destroy();
        // The timed join turns a thread that outlives destroy into a failed assert instead of a
        // hung test.
        activity.generatorThread.join(5000);
        assertFalse(activity.generatorThread.isAlive());
    }

    @Test
    public void pulldownRateAt24StartsInAdvancedMode() throws InterruptedException {
        launch();
        pickPulldownRate(R.id.RadioButton04, 24);
        startOutput();
        assertSentFrame(0);
        // 2000 samples is 25 per bit cell, 400 more than the 1600 seen without pulldown.
        assertEquals(2000, activity.samples.length);
    }

    @Test
    public void untickedBoxGivesDropFrame() throws InterruptedException {
        launch();
        pickPulldownRate(R.id.RadioButton05, 30);
        waitUntil(() -> enabled(R.id.checkBox1));
        tap(R.id.checkBox1);
        // The label marks drop frame with a semicolon before the frame digits.
        waitUntil(() -> label().endsWith(";xx"));
        startOutput();
        waitUntil(() -> label().matches("\\d\\d:\\d\\d:\\d\\d;\\d\\d"));
        assertSentFrame(1);
        assertEquals(1, activity.dropFrame);
    }

    @Test
    public void presetStartShowsAndSendsPresetTime() throws InterruptedException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the values are stored before the activity reads them at
        // launch.
        prefs.edit().putInt("HH", 1).putInt("MM", 2).putInt("SS", 3).putInt("FF", 29).commit();
        launch();
        activity.advancedMode = true;
        tap(R.id.RadioButton02);
        // Time of day starts ticked, so the single tap that follows unticks it.
        waitUntil(() -> enabled(R.id.CheckBox02) && activity.todCheckBox.isChecked());
        tap(R.id.CheckBox02);
        assertFalse(prefs.getBoolean("TOD", true));
        // 29 is past the last frame at 25 fps, so it is clamped and stored.
        waitUntil(() -> label().equals("01:02:03:24"));
        assertEquals(24, prefs.getInt("FF", 0));
        startOutput();
        // By the time the label is read, the seconds may have moved past 03.
        waitUntil(() -> label().matches("01:02:0[3-9]:\\d\\d"));
        assertSentFrame(0);
        assertTrue(activity.hour == 1 && activity.minute == 2 && activity.second >= 3);
    }

    // Rules it rests on

    @Test
    public void frameBitsCarryFieldsParityAndSync() throws InterruptedException {
        launch();
        LtcGenerator generator = stopThread();
        activity.frameRate = 24;
        activity.samples = new short[2000];
        // Rows are hour, minute, second, frame and drop; the last row puts a nonzero digit in
        // every field and sets the drop flag.
        int[][] times = {{0, 0, 0, 0, 0}, {0, 0, 0, 1, 0}, {23, 59, 58, 17, 1}};
        for (int[] t : times) {
            activity.hour = t[0];
            activity.minute = t[1];
            activity.second = t[2];
            activity.frame = t[3];
            activity.dropFrame = t[4];
            generator.buildFrame();
            assertFrame(activity.samples, t[0], t[1], t[2], t[3], t[4]);
        }
    }

    private void assertAdvance(LtcGenerator generator, int drop, int[] from, int[] to) {
        activity.dropFrame = drop;
        activity.hour = from[0];
        activity.minute = from[1];
        activity.second = from[2];
        activity.frame = from[3];
        generator.advanceFrame();
        assertEquals(to[0] + ":" + to[1] + ":" + to[2] + ":" + to[3],
                activity.hour + ":" + activity.minute + ":" + activity.second + ":" + activity.frame);
    }

    @Test
    public void advanceFrameCarriesAndSkipsDropFrames() throws InterruptedException {
        launch();
        LtcGenerator generator = stopThread();
        activity.paused = false;
        activity.samples = new short[1600];
        // Without drop frame, frame 29 is the last one, so 23:59:59:29 wraps to midnight and
        // 00:00:59:29 carries into minute 1.
        assertAdvance(generator, 0, new int[] {23, 59, 59, 29}, new int[] {0, 0, 0, 0});
        assertAdvance(generator, 0, new int[] {0, 0, 59, 29}, new int[] {0, 1, 0, 0});
        // With drop set, entering minute 1 skips frames 0 and 1, but minute 10, a multiple of ten,
        // keeps frame 0.
        assertAdvance(generator, 1, new int[] {0, 0, 59, 29}, new int[] {0, 1, 0, 2});
        assertAdvance(generator, 1, new int[] {0, 9, 59, 29}, new int[] {0, 10, 0, 0});
    }

    @Test
    public void pulldownPadsFramesWithoutFlipping() throws InterruptedException {
        launch();
        LtcGenerator generator = stopThread();
        List<Integer> writes = new ArrayList<>();
        // The override records each write's size and checks that its first sample is amplitude
        // times polarity, so padding never flips the level.
        activity.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, activity.sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM) {
            @Override
            public int write(short[] data, int offset, int size) {
                writes.add(size);
                assertEquals(activity.amplitude * activity.polarity, data[0]);
                return size;
            }
        };
        activity.frameRate = 30;
        for (int i = 0; i < 11; i++) {
            generator.writePulldownSample();
        }
        activity.frameRate = 24;
        generator.writePulldownSample();
        // The eleven writes at 30 fps give six of two samples, four of one, then two again, and
        // the twelfth, at 24 fps, writes two.
        assertEquals(List.of(2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 2, 2), writes);
    }

    @Test
    public void pulldownStartRebuildsTimeFromScaledCount() throws InterruptedException {
        launch();
        LtcGenerator generator = stopThread();
        activity.advancedMode = true;
        activity.frameRateGroup.check(R.id.RadioButton04);
        // The deprecated constructor counts years from 1900 and months from 0; only its time of
        // day, 01:02:05, matters here.
        activity.now = new Date(126, 0, 1, 1, 2, 5);
        activity.nowMillis = activity.now.getTime();
        activity.paused = true;
        // 89310 / 24 is 3721 remainder 6, and 3721 s is 1 h 2 min 1 s, which gives 01:02:01 frame
        // 6.
        generator.generateFrame(null);
        // 01:02:05 at 24 fps is 89400 frames; 1000/1001 of that is 89310, 3721.25 s.
        assertEquals("1:2:1:6", activity.hour + ":" + activity.minute + ":" + activity.second + ":" + activity.frame);
        assertFalse(activity.paused);
        assertFrame(activity.samples, 1, 2, 1, 6, 0);
    }

    @Test
    public void presetDisplayCarriesElapsedTime() throws InterruptedException {
        launch();
        LtcGenerator generator = stopThread();
        activity.timeOfDay = false;
        activity.presetHour = 23;
        activity.presetMinute = 59;
        activity.presetSecond = 59;
        activity.presetFrame = 29;
        activity.now = new Date();
        activity.startMillis = 1000;
        activity.nowMillis = 1034;
        generator.computeDisplay();
        // 34 ms is just over one 33.3 ms frame at 30 fps, so one frame is added and 23:59:59:29
        // wraps to midnight.
        assertEquals("00:00:00:00", label());
        activity.presetHour = 1;
        activity.presetMinute = 2;
        activity.presetSecond = 3;
        activity.presetFrame = 4;
        activity.nowMillis = 3500;
        generator.computeDisplay();
        // 2500 ms is 75 frames at 30 fps, and 4 + 75 = 79 frames is 2 s and 19 frames past
        // 01:02:03.
        assertEquals("01:02:05:19", label());
    }
}
