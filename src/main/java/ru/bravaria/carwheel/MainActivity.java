/*
 * Shows a full-screen picture that rotates with the phone's tilt and plays a looping idle sound
 * plus tilt and beep sounds, across three selectable screens that each have their own images and
 * sounds. onCreate loads every drawable and player and registers for accelerometer readings. The
 * nested fragment inflates the layout, hands its views and the interstitial ad back to the
 * activity's fields, and wires the buttons. The start button sets state to 1, after which
 * onSensorChanged rotates the image and triggers tilt sounds at most once per 100 ms; the menu
 * button sets state back to 0. Lifecycle callbacks pause or release the players, and the menu key,
 * back key and menu button show the interstitial when one is loaded.
 */
package ru.bravaria.carwheel;

import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends ActionBarActivity implements SensorEventListener{

	private SensorManager sensorManager;
	/**
	 * Assigned by PlaceholderFragment.onCreateView; the fragment also holds the same view as bgbg.
	 */
	private RotatableImageView bg;
	private FrameLayout lbg;
	private FrameLayout.LayoutParams lp;
	
	double startacc = 0;
	double ax,ay,az;
	/**
	 * 0 while the start overlay is shown and sensor readings are ignored; 1 once the start button
	 * is pressed.
	 */
	private int state = 0;
	
	/**
	 * Index of the current screen into bgs, bgbgs and every sound list, kept in 0..MAX_SCREEN-1 by
	 * the arrow handlers, which wrap around.
	 */
	private int screen = 0;
	private final int MAX_SCREEN = 3;
	
	/**
	 * bgs feeds the clickable ibg image and bgbgs the rotating bg view, with one drawable per
	 * screen in the same order as the sound lists.
	 */
	private ArrayList<Drawable> bgs;
	private ArrayList<Drawable> bgbgs;
	
	/**
	 * Every sound list is indexed by screen and holds one player per screen, MAX_SCREEN in all.
	 */
	private ArrayList<MediaPlayer> sound_idle;
	private ArrayList<MediaPlayer> sound_up;
	private ArrayList<MediaPlayer> sound_down;
	private ArrayList<MediaPlayer> sound_left;
	private ArrayList<MediaPlayer> sound_right;
	private ArrayList<MediaPlayer> sound_beep;
	
	/**
	 * True when the next sensor reading may be processed; cleared by each processed reading and
	 * set again by updRunnable 100 ms later.
	 */
	private boolean timerOff = true;
	private boolean isLeft = false;
	private boolean isRight = false;
	/**
	 * isUp and isDown record that the current tilt zone already triggered its sound, so a sound
	 * starts once per entry into a zone rather than on every reading.
	 */
	private boolean isUp = false;
	private boolean isDown = false;
	
	/**
	 * Set in onPause and cleared in onResume; while true, onSensorChanged skips both the redraw
	 * and the sounds.
	 */
	private boolean isPaused = false;
	private boolean needShow = false;
	
	public InterstitialAd interstitial;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("", "onCreate");
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		
		// On recreation the fragment manager restores the existing fragment, so adding one only on
		// a fresh start avoids two stacked copies.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
		
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		
		bgs = new ArrayList<Drawable>();
		bgs.add(getResources().getDrawable( R.drawable.bg1 ));
		bgs.add(getResources().getDrawable( R.drawable.bg2 ));
		bgs.add(getResources().getDrawable( R.drawable.bg3 ));
		
		bgbgs = new ArrayList<Drawable>();
		bgbgs.add(getResources().getDrawable( R.drawable.background1 ));
		bgbgs.add(getResources().getDrawable( R.drawable.background2 ));
		bgbgs.add(getResources().getDrawable( R.drawable.background3 ));
		
		sound_idle = new ArrayList<MediaPlayer>();
		sound_idle.add(MediaPlayer.create(this, R.raw.idle1));
		sound_idle.add(MediaPlayer.create(this, R.raw.idle2));
		sound_idle.add(MediaPlayer.create(this, R.raw.idle3));
		
		// The four side lists load the same three clips as separate players, so the up and down
		// sounds of a screen can be paused and restarted independently.
		sound_up = new ArrayList<MediaPlayer>();
		sound_up.add(MediaPlayer.create(this, R.raw.side1));
		sound_up.add(MediaPlayer.create(this, R.raw.side2));
		sound_up.add(MediaPlayer.create(this, R.raw.side3));
		
		sound_down = new ArrayList<MediaPlayer>();
		sound_down.add(MediaPlayer.create(this, R.raw.side1));
		sound_down.add(MediaPlayer.create(this, R.raw.side2));
		sound_down.add(MediaPlayer.create(this, R.raw.side3));
		
		sound_left = new ArrayList<MediaPlayer>();
		sound_left.add(MediaPlayer.create(this, R.raw.side1));
		sound_left.add(MediaPlayer.create(this, R.raw.side2));
		sound_left.add(MediaPlayer.create(this, R.raw.side3));
		
		sound_right = new ArrayList<MediaPlayer>();
		sound_right.add(MediaPlayer.create(this, R.raw.side1));
		sound_right.add(MediaPlayer.create(this, R.raw.side2));
		sound_right.add(MediaPlayer.create(this, R.raw.side3));
		
		sound_beep = new ArrayList<MediaPlayer>();
		sound_beep.add(MediaPlayer.create(this, R.raw.beep1));
		sound_beep.add(MediaPlayer.create(this, R.raw.beep2));
		sound_beep.add(MediaPlayer.create(this, R.raw.beep3));
    }
	
	/**
	 * Pauses rather than stops, so each player keeps its position and can be started again; every
	 * caller that restarts a sound first seeks to 0. Relies on each list holding MAX_SCREEN
	 * players, as onCreate builds them.
	 */
	public void stopSound() {
		for (int i=0; i<MAX_SCREEN; i++) {
			if (sound_up.get(i).isPlaying())
				sound_up.get(i).pause();
			if (sound_down.get(i).isPlaying())
				sound_down.get(i).pause();
			if (sound_left.get(i).isPlaying())
				sound_left.get(i).pause();
			if (sound_right.get(i).isPlaying())
				sound_right.get(i).pause();
			if (sound_beep.get(i).isPlaying())
				sound_beep.get(i).pause();
			if (sound_idle.get(i).isPlaying())
				sound_idle.get(i).pause();
		}
		
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Bound to the thread that creates the activity; updRunnable only reopens the throttle gate.
	 */
	final Handler updHdl = new Handler();
    Runnable updRunnable = new Runnable() {
        @Override
        public void run() {
        	timerOff = true;  
        }
    };
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (state > 0 && !isPaused) {
			// Redraws on every reading, even ones the throttle skips, so bg must already be set;
			// state > 0 ensures this because only the start button, wired after bg is assigned,
			// sets it.
			bg.invalidate();
			if (timerOff) {
				// throttle sensor handling to one update per 100 ms
				timerOff = false;
					updHdl.postDelayed(updRunnable, 100);
						if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){  
						        ax = event.values[0];
						        ay = event.values[1];   //  наклон по вертикаль
						        az = event.values[2];
						        		         
						        if (!isPaused) {
							        // Readings on the y axis within -2..2 count as neutral and
							        // clear both flags. Example: ay 3 starts sound_up, a later 2.5
							        // does nothing, 1 clears isDown, and 3 again restarts sound_up
							        // from the beginning. A swing straight from above 2 to below
							        // -2 between samples leaves isDown set until a neutral reading
							        // arrives.
							        if (ay > 2) {
							        	if (!isDown) {
							        		isDown = true;
							        		// The opposite tilt sound is paused first, so only one
							        		// side sound plays at a time.
							        		if (sound_down.get(screen).isPlaying()  )
							        			sound_down.get(screen).pause();
							        		
								        	if (!sound_up.get(screen).isPlaying()) {
								        		sound_up.get(screen).seekTo(0);
								        		sound_up.get(screen).start();
								        	}
							        	}
							        	} else if (ay < -2) {
							        		if (!isUp) {
								        		isUp = true;
								        		if (sound_up.get(screen).isPlaying()  )
								        			sound_up.get(screen).pause();
								        		
									        	if (!sound_down.get(screen).isPlaying()) {
									        		sound_down.get(screen).seekTo(0);
									        		sound_down.get(screen).start();
									        	}
								        	}
							        	} else {
							        		isUp = false;
							        		isDown = false;
							        	}
						        }
						        
						        // The angle is the negated tilt times 4, truncated toward zero: ay
						        // 3.7 gives -14.8, so setAngle(-14); ay -1 gives 4.
						        bg.setAngle( (int)(-ay*4) );
						}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Returning true for the menu key consumes it, so the default menu handling never runs.
	    boolean result = true;
	    	switch (keyCode) {
	    		case KeyEvent.KEYCODE_MENU:
	    			Log.d("", "Menu button");
	    			
	    			// interstitial is only assigned in the fragment's onCreateView, so this
	    			// assumes the view was created before a key arrives.
	    			if (interstitial.isLoaded()) {
	   		    	   interstitial.show();
	   		    	}
	    			break;
	    		default:
	    			result = super.onKeyDown(keyCode, event);
	    			break;
	    	}
	    return result;
	}
	
	@Override
	public void onBackPressed() {
		
	    // The superclass handles back first, which normally finishes the activity, and the ad is
	    // shown afterward if one has finished loading.
	    super.onBackPressed();
	    
	    if (interstitial.isLoaded()) {
	        interstitial.show();
	    }
	}
	
	
	@Override
	public void onPause()
	{
	    Log.d("", "onPause");
	    // Sounds are paused before the superclass call, so nothing keeps playing while the
	    // activity is in the background.
	    stopSound();
	    super.onPause();
	    
	    needShow = true;
	    isPaused = true;
	}

	@Override
	public void onResume()
	{
		Log.d("", "onResume");
	    
	    // No sound restarts here; the idle loop resumes only when the user taps start or an arrow.
	    isPaused = false;
	    super.onResume();
	}
	
	@Override
	public void onDestroy()
	{
	    Log.d("", "onDestroy");
	    super.onDestroy();
	  
	    // Players are paused and then released; after release none of them can be used, so nothing
	    // may touch the sound lists after onDestroy.
	    stopSound();
	    sensorManager.unregisterListener(this);
	    for (ArrayList<MediaPlayer> sounds : Arrays.asList(sound_idle, sound_up, sound_down, sound_left, sound_right, sound_beep))
	    	for (MediaPlayer sound : sounds)
	    		sound.release();
	}


	
	
	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		/**
		 * The owning activity, through which the fragment writes the activity's views, ad and
		 * screen state.
		 */
		private MainActivity activity;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			View rootView = inflater.inflate(R.layout.fragment_main,
					container, false);
			
			activity = ((MainActivity) getActivity());
			
			// Keeps the display from sleeping while this view is shown, since the app is driven by
			// tilt rather than touches.
			rootView.setKeepScreenOn(true);
			
			AdView adView = (AdView) rootView.findViewById(R.id.adVi);
			AdRequest adRequest = new AdRequest.Builder()
		     .addTestDevice("1631E931FA9B2C19344BAE5822ADCBCF")
		     .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
		     .addTestDevice("52991EEC92E5713C1E35F68686FEBD87")
		     .addTestDevice("43F31333534BD3149664DC03D78E45CC")
		     .build();
		     adView.loadAd(adRequest);

		     // The interstitial lives on the activity, where the back key, menu key and menu
		     // button show it.
		     activity.interstitial = new InterstitialAd(activity);
		     activity.interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		     
		     AdRequest adRequestI = new AdRequest.Builder()
			     .addTestDevice("1631E931FA9B2C19344BAE5822ADCBCF")
			     .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
			     .addTestDevice("52991EEC92E5713C1E35F68686FEBD87")
			     .addTestDevice("43F31333534BD3149664DC03D78E45CC")
			     .build();
		     // Create an ad listener to load another one
			    activity.interstitial.setAdListener(new AdListener() {
			        @Override
			        public void onAdClosed() {
			        	// Each closed ad triggers a fresh load with the same request, so a later
			        	// show has an ad ready.
			        	activity.interstitial.loadAd(adRequestI);
			        }
			    });
		     
		     activity.interstitial.loadAd(adRequestI);
			
		     // bg and bgbg both resolve R.id.bg, so the view the activity rotates and redraws is
		     // the one whose drawable the handlers swap.
		     activity.bg = (RotatableImageView) rootView.findViewById(R.id.bg);
		     activity.lbg = (FrameLayout) rootView.findViewById(R.id.lbg);
			
		     final ImageView ibg = (ImageView) rootView.findViewById(R.id.ibg);
		     final RotatableImageView bgbg = (RotatableImageView) rootView.findViewById(R.id.bg);
		     
		         ImageView left = (ImageView) rootView.findViewById(R.id.left);
		         		 left.setOnClickListener(new View.OnClickListener() {
				 
				   @Override
				   public void onClick(View v) {
				     activity.stopSound();
				     // Wraps below zero to the last screen: from 0 the left arrow moves to
				     // MAX_SCREEN-1, which is 2.
				     activity.screen--;
				     if (activity.screen < 0)
				    	 activity.screen = activity.MAX_SCREEN - 1;
				     	
				     ibg.setImageDrawable(activity.bgs.get(activity.screen));
				     bgbg.setImageDrawable(activity.bgbgs.get(activity.screen));
				     
				     // The new screen's idle clip loops from its start; stopSound above already
				     // paused the old screen's players.
				     activity.sound_idle.get(activity.screen).seekTo(0);
				     activity.sound_idle.get(activity.screen).setLooping(true);
				     activity.sound_idle.get(activity.screen).start();
				   }
				  });
		         
		         final ImageView start = (ImageView) rootView.findViewById(R.id.start_screen);

		         ImageView right = (ImageView) rootView.findViewById(R.id.right);
		         		 right.setOnClickListener(new View.OnClickListener() {
				 
				  @Override
				  public void onClick(View v) {
				     activity.stopSound();
				     activity.screen++;
				     // Wraps past the last screen: from 2 the right arrow moves back to 0.
				     if (activity.screen >= activity.MAX_SCREEN)
				    	 activity.screen = 0;
				     
				     
				     
				     ibg.setImageDrawable(activity.bgs.get(activity.screen));
				     bgbg.setImageDrawable(activity.bgbgs.get(activity.screen));
				     
				     activity.sound_idle.get(activity.screen).seekTo(0);
				     activity.sound_idle.get(activity.screen).setLooping(true);
				     activity.sound_idle.get(activity.screen).start();
				     start.setVisibility(View.INVISIBLE);
				  }
				  });
		     
		         ibg.setOnClickListener(new View.OnClickListener() {
						 
						  @Override
						  public void onClick(View v) {
							  // Any beep still playing on any screen is paused so beeps never
							  // overlap; the current screen's beep then restarts from 0.
							  for (int i=0; i<activity.sound_beep.size(); i++) 
							  	if (activity.sound_beep.get(i).isPlaying())
							  		activity.sound_beep.get(i).pause();
						     activity.sound_beep.get(activity.screen).seekTo(0);
						     activity.sound_beep.get(activity.screen).start();
						     start.setVisibility(View.INVISIBLE);
						  }
						  });
		         
		         start.setOnClickListener(new View.OnClickListener() {
					 
					  @Override
					  public void onClick(View v) {
					     start.setVisibility(View.INVISIBLE);
					     // Start always resets to the first screen and sets state to 1, which lets
					     // onSensorChanged rotate the image and play tilt sounds.
					     activity.screen = 0;
					     ibg.setImageDrawable(activity.bgs.get(activity.screen));
					     bgbg.setImageDrawable(activity.bgbgs.get(activity.screen));
					     activity.state = 1;
					     activity.stopSound();
						     activity.sound_idle.get(activity.screen).seekTo(0);
						     activity.sound_idle.get(activity.screen).setLooping(true);
						     activity.sound_idle.get(activity.screen).start();
					  }
					  });
		         
		         ImageView menu = (ImageView) rootView.findViewById(R.id.menu);
		         
		         		 menu.setOnClickListener(new View.OnClickListener() {
				 
				  @Override
				  public void onClick(View v) {
				     start.setVisibility(View.VISIBLE);
				     // State 0 stops sensor handling, and the overlay covers the screen until
				     // start is tapped again.
				     activity.state = 0;
				     activity.stopSound();
				     
				     if (activity.interstitial.isLoaded()) {
				    	   activity.interstitial.show();
				    	}
				  }
				  });

			return rootView;
		}
		
	}
}
