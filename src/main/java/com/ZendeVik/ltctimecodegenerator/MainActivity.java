/*
 * Hosts the generator's screen and holds the settings and running state that LtcGenerator and the
 * UI runnables share through package-private fields. onCreate loads the preset timecode from
 * default shared preferences and starts the generator thread. onDestroy clears running so that
 * thread's loop ends.
 */
package com.ZendeVik.ltctimecodegenerator;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Date;

public class MainActivity extends Activity {
	//GUI
    TextView label;
    ToggleButton toggleButton;
    RadioGroup frameRateGroup;
    CheckBox dropFrameCheckBox;
    CheckBox todCheckBox;
    //Audio
    short[] samples;
    AudioTrack audioTrack;
    int bitSamples;
    Thread generatorThread;
    /**
     * With a float frameRate, one frame is 48000 / 30 = 1600 samples, 1920 at 25 and 2000 at 24.
     */
    int sampleRate = 48000;
    public int minBufferSize;
    //Preferences
    boolean advancedMode = false;
    int dropFrame = 0;
    int presetHour;
    int presetMinute;
    int presetSecond;
    int presetFrame;
    //Preset source
    boolean timeOfDay = true;
    //State
    boolean running = true;
    int frame = 0;
    int second = 0;
    int minute = 0;
    int hour = 0;
    float frameRate = 30;
    boolean pulldown = false;
    boolean paused = false;
    //Time
    long startMillis;
    long nowMillis;
    Date now;
  //Binary generation
    int amplitude = 8000;
    /**
     * Level of the next sample, flipped at each bit transition and kept across frames so
     * consecutive frames join without a break in the waveform.
     */
    int polarity = -1;
    int pulseCount = 0;
    
    //Updated string to display
    CharSequence displayText;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must exist before the thread starts, since LtcGenerator.run looks up its
		// views by id.
		setContentView(R.layout.activity_main);

    //Check preferences	
	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	  if (advancedMode){
	    timeOfDay = prefs.getBoolean("TOD", true);
	  } else {
	  	timeOfDay = true;
	  }
	  presetHour = prefs.getInt("HH", 0);
	  presetMinute = prefs.getInt("MM", 0);
	  presetSecond = prefs.getInt("SS", 0);
	  presetFrame = prefs.getInt("FF", 0);

    //Fire up thread for audio write loop  
		generatorThread = new LtcGenerator(this);
		generatorThread.start();

	}
	
	@Override
	public void onPause(){
		super.onPause();
		//Turn the toggle off and re-enable the controls
		runOnUiThread(new PauseUiUpdater(this));
	}
	
	@Override
	public void onStop(){
		super.onStop();
		runOnUiThread(new StopUiUpdater(this));
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Ends the generator loop, which then stops the AudioTrack.
		running = false;
	}
		
}
