/*
 * Robolectric tests for the settings screen (MainActivity), the background MyService and the Hour
 * screen, checked through shared preferences, sensors, audio, notifications, toasts and speech.
 * Most tests first write options into the shared preferences, then launch MainActivity and tap
 * Activate. The service is built from the intent that tap started, and sensor events are fed to
 * it. Hour is opened from the intent the service starts. Posted work only runs when the main
 * looper is idled, so helpers idle it after each UI action. clockAt changes the JVM-wide default
 * time zone, and restoreTimeZone puts it back after every test.
 */
package development.hermo.nightclock;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NightClockTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences options = app.getSharedPreferences(MainActivity.OPTIONS, Context.MODE_PRIVATE);
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    /**
     * Captured when JUnit creates the instance for each test, before any clockAt call, so
     * restoreTimeZone can undo that test's shift.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void addPhoneSensors() {
        // Both sensors must be registered before the service is created, or it has nothing to
        // listen to.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(proximity);
    }

    @After
    public void restoreTimeZone() {
        // The default zone is shared by the whole JVM, so leaving it shifted would change the
        // clock in later tests.
        TimeZone.setDefault(zone);
    }

    /** Shifts the default time zone so that the local time is now hourOfDay:minute. */
    private static void clockAt(int hourOfDay, int minute) {
        // Milliseconds in a day; the long literal keeps the arithmetic in long.
        long day = 24 * 3600000L;
        // Target time of day minus the current UTC time of day. Adding a day before the modulus
        // keeps the result in 0..day-1, because Java's % keeps the sign of the left operand.
        // Example: UTC now 22:00 (79,200,000) and target 0:05 (300,000) gives (300,000 -
        // 79,200,000 + 86,400,000) % 86,400,000 = 7,500,000, a +2:05 zone.
        long offset = (hourOfDay * 3600000L + minute * 60000L - System.currentTimeMillis() % day + day) % day;
        // The offset is under 86,400,000, so the int cast cannot overflow.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "clockAt"));
    }

    private static void idle() {
        // Runs every task queued on the main looper, including listener callbacks the views post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity launch() {
        // setup() drives the activity through create, start and resume, so its listeners are wired
        // before the test touches views.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void select(MainActivity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        // The spinner's selection callback is posted, so the saved option only appears after
        // idling.
        idle();
    }

    /** Taps Activate and creates the service that the settings screen started. */
    private ServiceController<MyService> activate() {
        launch().findViewById(R.id.buttonAct).performClick();
        // Robolectric records startService instead of running the service, so the test builds the
        // service itself from the recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        // The service is created, then given one start command with flags 0 and start id 1.
        return Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
    }

    /** Feeds one sensor event to the registered listeners; returns the activity it started, if any. */
    private Intent feed(Sensor sensor, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
        // Returns null when no activity was started, which the tests use to assert that nothing
        // fired.
        return shadowOf(app).getNextStartedActivity();
    }

    private Hour openHour() {
        activate();
        // The first reading is a baseline; only the jump to 9,9,9 that follows starts Hour
        // (compare the assertions in serviceWatchesBothSensorsOpensHourAndCleansUp).
        feed(accelerometer, 1, 1, 1);
        return Robolectric.buildActivity(Hour.class, feed(accelerometer, 9, 9, 9)).setup().get();
    }

    @Test
    public void settingsScreenShowsSavedOptionsAndVolume() {
        // The options are saved before launch so the activity reads them when it is created.
        options.edit().putBoolean("showClock", false).putInt("color", 2).putInt("format", 1)
                .putInt("mode", 1).putInt("sensibility", 7).commit();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        MainActivity activity = launch();
        Spinner color = (Spinner) activity.findViewById(R.id.spinner);
        Spinner format = (Spinner) activity.findViewById(R.id.spinner2);
        SeekBar sens = (SeekBar) activity.findViewById(R.id.seekBarSens);
        SeekBar volume = (SeekBar) activity.findViewById(R.id.seekBarVol);
        assertFalse(((CheckBox) activity.findViewById(R.id.checkBox)).isChecked());
        // The colour saved at index 2 is shown as the item "Green".
        assertEquals("Green", color.getSelectedItem());
        assertEquals(1, format.getSelectedItemPosition());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinnerMod)).getSelectedItemPosition());
        // Both spinners are disabled because showClock is false.
        assertFalse(color.isEnabled());
        assertFalse(format.isEnabled());
        assertEquals(7, sens.getProgress());
        // Mode 1 disables the sensitivity bar; modeAndSensitivityAreSaved shows mode 2 enables it.
        assertFalse(sens.isEnabled());
        // The volume bar's range comes from the music stream's maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        assertEquals(6, volume.getProgress());
    }

    @Test
    public void showClockColourAndFormatAreSaved() {
        MainActivity activity = launch();
        CheckBox showClock = (CheckBox) activity.findViewById(R.id.checkBox);
        Spinner color = (Spinner) activity.findViewById(R.id.spinner);
        // The box starts checked, so the first click saves false and the second click saves true.
        showClock.performClick();
        assertFalse(options.getBoolean("showClock", true));
        assertFalse(color.isEnabled());
        assertFalse(activity.findViewById(R.id.spinner2).isEnabled());
        showClock.performClick();
        assertTrue(options.getBoolean("showClock", false));
        assertTrue(color.isEnabled());
        select(activity, R.id.spinner, 1);
        select(activity, R.id.spinner2, 1);
        assertEquals(1, options.getInt("color", 0));
        assertEquals(1, options.getInt("format", 0));
    }

    @Test
    public void modeAndSensitivityAreSaved() {
        MainActivity activity = launch();
        SeekBar sens = (SeekBar) activity.findViewById(R.id.seekBarSens);
        // Each selection is saved immediately and switches whether the sensitivity bar is usable.
        select(activity, R.id.spinnerMod, 1);
        assertEquals(1, options.getInt("mode", 0));
        assertFalse(sens.isEnabled());
        select(activity, R.id.spinnerMod, 2);
        assertEquals(2, options.getInt("mode", 0));
        assertTrue(sens.isEnabled());
        // Moving the bar saves the value at once; no other action is needed.
        sens.setProgress(9);
        assertEquals(9, options.getInt("sensibility", 5));
    }

    @Test
    public void volumeBarSetsMediaVolume() {
        ((SeekBar) launch().findViewById(R.id.seekBarVol)).setProgress(4);
        // The volume bar writes straight to the music stream.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void activateRestartsServiceAndSaysSo() {
        launch().findViewById(R.id.buttonAct).performClick();
        // Activate stops any running service before starting it again, so both queues hold one
        // intent.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.toastActive), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deactivateStopsServiceAndSaysSo() {
        launch().findViewById(R.id.buttonDeact).performClick();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Deactivate only stops the service; the started queue stays empty.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.toastClose), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceWatchesBothSensorsOpensHourAndCleansUp() {
        // In mode 2 the service listens to the accelerometer and the proximity sensor together.
        options.edit().putInt("mode", 2).commit();
        ServiceController<MyService> controller = activate();
        MyService service = controller.get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(sensors).hasListener(service, accelerometer));
        assertTrue(shadowOf(sensors).hasListener(service, proximity));
        // The service posts its ongoing notification with id 1.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals(R.mipmap.notify, notification.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.NotifyTitle), shadowOf(notification).getContentTitle());
        assertEquals(app.getString(R.string.NotifyText), shadowOf(notification).getContentText());
        // A wake lock is held while the service runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        assertNull(feed(accelerometer, 1, 1, 1));
        assertEquals(Hour.class.getName(), feed(accelerometer, 9, 9, 9).getComponent().getClassName());
        assertEquals(Hour.class.getName(), feed(proximity, 0, 0, 0).getComponent().getClassName());

        // Destroying the service must remove both listeners, release the wake lock and clear the
        // notification.
        controller.destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void movementMustPassTheSensitivityThreshold() {
        options.edit().putInt("sensibility", 10).commit(); // threshold |10 - 11| + 2 = 3
        MyService service = activate().get();
        // With the default mode only the accelerometer is watched.
        assertFalse(shadowOf(sensors).hasListener(service, proximity));
        // The readings rise step by step, and only the last one moves far enough to pass the
        // threshold of 3.
        assertNull(feed(accelerometer, 1, 1, 1));
        assertNull(feed(accelerometer, 2, 2, 2));
        assertNotNull(feed(accelerometer, 3, 3, 3.5f));
    }

    @Test
    public void proximityOnlyReactsToNearReadingAndIgnoresMovement() {
        options.edit().putInt("mode", 1).commit();
        MyService service = activate().get();
        assertFalse(shadowOf(sensors).hasListener(service, accelerometer));
        assertNull(feed(accelerometer, 1, 1, 1));
        assertNull(feed(accelerometer, 9, 9, 9));
        // Only a proximity value of 0 counts as near; 5 starts nothing.
        assertNull(feed(proximity, 5, 0, 0));
        assertNotNull(feed(proximity, 0, 0, 0));
    }

    @Test
    public void hourShowsTwelveHourTimeInChosenColourOverLockScreen() {
        options.edit().putInt("color", 1).commit();
        // Midnight plus five minutes shows how hour 0 appears in 12-hour format.
        clockAt(0, 5);
        Hour hour = openHour();
        TextView clock = (TextView) hour.findViewById(R.id.clock);
        assertEquals("12:05AM", clock.getText().toString());
        // The text size is read in pixels and compared within a small tolerance.
        assertEquals(80f, clock.getTextSize(), 0.01f);
        assertEquals(app.getResources().getColor(R.color.colorBlue, null), clock.getCurrentTextColor());
        int flags = hour.getWindow().getAttributes().flags;
        // The lock-screen and screen-on flags are set because showClock keeps its default of true.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
    }

    @Test
    public void twentyFourHourFormatAndClockOffLeaveNoAmPmNorLockScreenFlags() {
        options.edit().putInt("format", 1).putBoolean("showClock", false).commit();
        clockAt(0, 5);
        Hour hour = openHour();
        // The 24-hour format prints hour 0 without a leading zero.
        assertEquals("0:05", ((TextView) hour.findViewById(R.id.clock)).getText().toString());
        int flags = hour.getWindow().getAttributes().flags;
        assertEquals(0, flags & (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON));
    }

    private ShadowTextToSpeech speak() {
        // Robolectric's shadow never calls the engine's init listener, so the test calls onInit
        // itself to trigger speech.
        TextToSpeech textToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(textToSpeech);
    }

    @Test
    public void hourSaysTheTimeThenClosesAfterSevenSeconds() {
        // Marking the default locale available keeps the fallback language from being used.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        clockAt(12, 30);
        Hour hour = openHour();
        ShadowTextToSpeech speech = speak();
        assertEquals("It is,  12 hours,  and,  30 minutes P M", speech.getLastSpokenText());
        assertEquals(Locale.getDefault(), speech.getCurrentLanguage());
        // Just before 7000 ms Hour is still open; the final millisecond closes it, so the delay is
        // exactly 7000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6999));
        assertFalse(hour.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(hour.isFinishing());
    }

    @Test
    public void hourStillClosesAfterSevenSecondsWhenSpeechFailsToStart() {
        Hour hour = openHour();
        // Init reports failure, yet the close timer must still run.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertTrue(hour.isFinishing());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void missingLanguageFallsBackToUsEnglishAndStillSpeaks() {
        openHour();
        ShadowTextToSpeech speech = speak();
        // The qualifier sets the default locale to France, and with no availability added, speech
        // falls back to US English.
        assertEquals(Locale.FRANCE, Locale.getDefault());
        assertEquals(Locale.US, speech.getCurrentLanguage());
        assertNotNull(speech.getLastSpokenText());
    }
}
