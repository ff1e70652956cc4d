/*
 * Launches MainActivity under Robolectric with an accelerometer and playable fake media, then
 * reads its private views, per-screen sound players and backgrounds by reflection. Tests drive it
 * through clicks, accelerometer events, key presses and lifecycle steps, and check pictures,
 * playing players, overlay visibility and the wheel's turn. launch() runs before each test and
 * wraps the interstitial listener so that shows can be counted. send() delivers an event at once,
 * while tilt() first advances the main looper by 100 ms. drawnTurn() reads the turn back by
 * drawing the wheel on a recording Canvas.
 */
package ru.bravaria.carwheel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of the app, through MainActivity started from the manifest. Touches go to the fragment's
 * views, the ones the activity's fields hold.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Intent launch;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private SensorManager sensorManager;
	private View screen;
	private RotatableImageView bg;
	/**
	 * Per-screen player lists; index 0, 1 and 2 match the screen shown.
	 */
	private List<MediaPlayer> idle, up, down, beep;
	private List<Drawable> bgs, bgbgs;
	/**
	 * Counts interstitial closes; it is raised inside the wrapping listener, so it grows during
	 * the click that calls show().
	 */
	private int shows = 0;

	@Before
	public void launch() {
		// The host's side: media the players can open, and an accelerometer.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Context app = RuntimeEnvironment.getApplication();
		sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Without this sensor, getDefaultSensor gives no accelerometer, and the activity would
		// have nothing to register for.
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		launch = app.getPackageManager().getLaunchIntentForPackage("ru.bravaria.carwheel");
		// setup() runs the activity through create, start and resume, so its listeners and players
		// exist before any test.
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		activity = controller.get();
		// These names must match the activity's fields; if one is renamed, getField throws and
		// every test fails here.
		screen = ReflectionHelpers.getField(activity, "lbg");
		bg = ReflectionHelpers.getField(activity, "bg");
		idle = ReflectionHelpers.getField(activity, "sound_idle");
		up = ReflectionHelpers.getField(activity, "sound_up");
		down = ReflectionHelpers.getField(activity, "sound_down");
		beep = ReflectionHelpers.getField(activity, "sound_beep");
		bgs = ReflectionHelpers.getField(activity, "bgs");
		bgbgs = ReflectionHelpers.getField(activity, "bgbgs");

		// Counts each interstitial shown, then hands the close on to the app's own listener.
		final AdListener appListener = ReflectionHelpers.getField(activity.interstitial, "listener");
		activity.interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				shows++;
				appListener.onAdClosed();
			}
		});
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
	}

	private Drawable picture(int id) {
		return ((ImageView) view(id)).getDrawable();
	}

	/**
	 * Six lists, each expected to hold three players (one per screen), give the 18 that the launch
	 * test counts.
	 */
	private List<MediaPlayer> sounds() {
		return Stream.of("sound_idle", "sound_up", "sound_down", "sound_left", "sound_right", "sound_beep")
				.flatMap(name -> ReflectionHelpers.<List<MediaPlayer>>getField(activity, name).stream())
				.collect(Collectors.toList());
	}

	/**
	 * Keeps the order of sounds(), so comparing against a one-element list means exactly that
	 * player is playing.
	 */
	private List<MediaPlayer> playing() {
		return sounds().stream().filter(MediaPlayer::isPlaying).collect(Collectors.toList());
	}

	/** Sends an accelerometer event with this y, without waiting. */
	private void send(float y) {
		// The event has x 0, the given y and z 9.8, and it reaches registered listeners
		// synchronously.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {0, y, 9.8f}).build());
	}

	/** Lets the 100 ms gate reopen, then sends an event with this y. */
	private void tilt(float y) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		send(y);
	}

	/** Draws the wheel view: the degrees it is turned by, and the point it is turned about. */
	private float[] drawnTurn() {
		// Canvas.rotate(degrees, px, py) translates to the pivot, rotates, then translates back,
		// so the translations summed before rotate(degrees) give the pivot.
		final float[] at = new float[2];
		final float[] turn = new float[3];
		bg.draw(new Canvas() {
			@Override
			public void translate(float dx, float dy) {
				at[0] += dx;
				at[1] += dy;
			}

			@Override
			public void rotate(float degrees) {
				turn[0] = degrees;
				turn[1] = at[0];
				turn[2] = at[1];
			}
		});
		return turn;
	}

	@Test
	public void launchShowsScreenZeroWithStartOverlay() {
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.container)).getChildCount());
		assertEquals(R.drawable.bg1, shadowOf(picture(R.id.ibg)).getCreatedFromResId());
		assertEquals(R.drawable.background1, shadowOf(picture(R.id.bg)).getCreatedFromResId());
		assertEquals(View.VISIBLE, view(R.id.start_screen).getVisibility());
		View adView = ((View) screen.getParent()).findViewById(R.id.adVi);
		// The stub sets request only in loadAd, so a non-null value means the banner was asked to
		// load.
		assertNotNull(ReflectionHelpers.getField(adView, "request"));
		assertTrue(activity.interstitial.isLoaded());
		// The activity itself is the sensor listener.
		assertTrue(shadowOf(sensorManager).hasListener(activity));
		assertEquals(3, bgs.size());
		assertEquals(3, bgbgs.size());
		assertEquals(18, sounds().size());
		assertFalse(sounds().contains(null));
	}

	@Test
	public void startReturnsToScreenZeroAndLoopsItsIdleSound() {
		click(R.id.start_screen);
		assertEquals(View.INVISIBLE, view(R.id.start_screen).getVisibility());
		assertEquals(Arrays.asList(idle.get(0)), playing());

		// Moving to screen 1 and opening the menu shows that a start tap always returns to screen
		// 0.
		click(R.id.right);
		click(R.id.menu);
		// Moves playback off the start so that the check on position 0 proves the tap rewinds it.
		idle.get(0).seekTo(500);
		click(R.id.start_screen);
		assertSame(bgs.get(0), picture(R.id.ibg));
		assertSame(bgbgs.get(0), picture(R.id.bg));
		assertEquals(Arrays.asList(idle.get(0)), playing());
		assertTrue(idle.get(0).isLooping());
		assertEquals(0, idle.get(0).getCurrentPosition());
	}

	@Test
	public void tiltTurnsTheWheelAboutItsCentreOnceEach100Ms() {
		click(R.id.start_screen);
		send(3);
		// The expected angles fit −4 × y truncated toward zero: 3 gives −12, −2.6 gives 10, and
		// 1.9 gives −7.
		assertArrayEquals(new float[] {-12, bg.getWidth() / 2f, bg.getHeight() / 2f}, drawnTurn(), 0);
		// This arrives within the same 100 ms, so the wheel keeps −12.
		send(-2.6f);
		assertEquals(-12, drawnTurn()[0], 0);
		tilt(-2.6f);
		assertEquals(10, drawnTurn()[0], 0);
	}

	@Test
	public void sideSoundPlaysOnceBeyondTwoUntilTiltComesBack() {
		click(R.id.start_screen);
		// With y 1.9, the wheel turns, but y 2 and −2 are not beyond 2, so only the idle sound
		// plays.
		tilt(1.9f);
		assertEquals(-7, drawnTurn()[0], 0);
		tilt(2);
		tilt(-2);
		assertEquals(Arrays.asList(idle.get(0)), playing());

		tilt(2.1f);
		assertTrue(up.get(0).isPlaying());
		// Pausing lets the next check tell a restart apart from a sound still playing.
		up.get(0).pause();
		tilt(3);
		assertFalse(up.get(0).isPlaying());

		tilt(-3);
		assertTrue(down.get(0).isPlaying());
		down.get(0).pause();
		tilt(-3);
		assertFalse(down.get(0).isPlaying());
		// Bringing the tilt back under the threshold rearms the side sound, so −3 plays it again.
		tilt(0);
		tilt(-3);
		assertTrue(down.get(0).isPlaying());
	}

	@Test
	public void tiltIsIgnoredBeforeStartAndAfterMenu() {
		// No start tap has been made yet, so this first event is refused by state, not by the 100
		// ms gate.
		send(3);
		assertEquals(0, drawnTurn()[0], 0);
		assertTrue(playing().isEmpty());

		click(R.id.start_screen);
		click(R.id.menu);
		tilt(3);
		assertEquals(0, drawnTurn()[0], 0);
	}

	@Test
	public void nextScreenWrapsPastTheLast() {
		click(R.id.right);
		assertSame(bgs.get(1), picture(R.id.ibg));
		assertSame(bgbgs.get(1), picture(R.id.bg));
		assertEquals(Arrays.asList(idle.get(1)), playing());
		assertTrue(idle.get(1).isLooping());
		assertEquals(View.INVISIBLE, view(R.id.start_screen).getVisibility());

		click(R.id.right);
		// Three steps right from screen 0 wrap back to 0.
		click(R.id.right);
		assertSame(bgs.get(0), picture(R.id.ibg));
		assertEquals(Arrays.asList(idle.get(0)), playing());
	}

	@Test
	public void previousScreenWrapsBeforeZero() {
		click(R.id.left);
		assertSame(bgs.get(2), picture(R.id.ibg));
		assertSame(bgbgs.get(2), picture(R.id.bg));
		assertEquals(Arrays.asList(idle.get(2)), playing());
		// Unlike right, left leaves the start overlay showing.
		assertEquals(View.VISIBLE, view(R.id.start_screen).getVisibility());

		click(R.id.left);
		assertSame(bgs.get(1), picture(R.id.ibg));
	}

	@Test
	public void hornPlaysThisScreensBeepFromItsStart() {
		// Another screen's beep is playing, and this screen's beep is mid-clip, so the tap must
		// stop the one and rewind the other.
		beep.get(2).start();
		beep.get(0).start();
		beep.get(0).seekTo(500);
		click(R.id.ibg);
		assertFalse(beep.get(2).isPlaying());
		assertTrue(beep.get(0).isPlaying());
		assertEquals(0, beep.get(0).getCurrentPosition());
		assertEquals(View.INVISIBLE, view(R.id.start_screen).getVisibility());
	}

	@Test
	public void menuButtonShowsOverlayAndInterstitial() {
		click(R.id.start_screen);
		click(R.id.menu);
		assertEquals(View.VISIBLE, view(R.id.start_screen).getVisibility());
		assertTrue(playing().isEmpty());
		assertEquals(1, shows);
	}

	@Test
	public void menuKeyAndBackShowTheInterstitial() {
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertEquals(1, shows);
		// Keys other than menu are not consumed and show nothing.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertEquals(1, shows);

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// The second show only closes if a fresh ad was loaded after the first close, because the
		// stub's show() does nothing when no ad is loaded.
		assertEquals(2, shows);
	}

	@Test
	public void closedInterstitialIsReplacedByAFreshOne() {
		click(R.id.menu);
		// Two counted shows prove the app's close handling loaded a new ad.
		click(R.id.menu);
		assertEquals(2, shows);
	}

	@Test
	public void pauseStopsSoundAndTiltUntilResumeAndDestroyStopsSound() {
		click(R.id.start_screen);
		controller.pause();
		assertTrue(playing().isEmpty());
		// While paused, the event turns nothing.
		tilt(3);
		assertEquals(0, drawnTurn()[0], 0);

		controller.resume();
		tilt(3);
		assertEquals(-12, drawnTurn()[0], 0);

		click(R.id.right);
		// The players are collected before destroy, so END is checked on the very objects that
		// were live.
		List<MediaPlayer> sounds = sounds();
		controller.destroy();
		assertFalse(shadowOf(sensorManager).hasListener(activity));
		for (MediaPlayer sound : sounds)
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
	}
}
