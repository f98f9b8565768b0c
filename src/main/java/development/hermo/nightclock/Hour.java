/*
 * Shows the current time in large text, speaks it aloud, and then closes itself after seven
 * seconds. onCreate reads the shared options and, when showClock is on, lets the window appear
 * over the lock screen and wake the display. onStart loads the colour and format, styles the text
 * view and fills it from getHour. The TextToSpeech engine created in onCreate reports back through
 * onInit, which picks a language and calls sayHour. Both sayHour and the failure branch of onInit
 * post finishThis, so the activity closes either way.
 */
package development.hermo.nightclock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

public class Hour extends Activity implements TextToSpeech.OnInitListener {
    private TextToSpeech textToSpeech;
    public String date;
    /**
     * 0 selects 12-hour text with AM/PM and any other value selects 24-hour text; loaded in
     * onStart and used by both getHour and sayHour.
     */
    private int format;
    private int color;
    private TextView textView;
    SharedPreferences sharedPreferences;
    private Handler myHandler = new Handler();
    /**
     * Closes the activity; posted with a 7000 ms delay after speech is queued, or after the speech
     * engine fails to start.
     */
    private Runnable finishThis = new Runnable(){
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("onCreate", "Hour");
        sharedPreferences = getSharedPreferences(MainActivity.OPTIONS, Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("showClock", true)) {
            // Show over the lock screen, dismiss it, keep the display on and turn it on; with
            // showClock off the window opens without these flags.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setContentView(R.layout.clock_layout);
        textView = (TextView) findViewById(R.id.clock);
        // The engine starts asynchronously and calls onInit on this activity when it is ready,
        // which is why sayHour is only called from there.
        textToSpeech = new TextToSpeech(this, this);
    }
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("onStart", "Hour");
        color = sharedPreferences.getInt("color", 0);
        format = sharedPreferences.getInt("format", 0);
        Log.d("shared preferences", "color:" + color);
        Log.d("shared preferences", "format:" + format);
        textView.setTextSize(80);
        // Above API 23 the two-argument getColor with a null theme is used, otherwise the
        // one-argument form. 0 is white, 1 blue and 2 green; any other stored value keeps the
        // layout's colour.
        if (Build.VERSION.SDK_INT > 23) {
            if (color == 0) textView.setTextColor(getResources().getColor(R.color.colorWhite, null));
            if (color == 1) textView.setTextColor(getResources().getColor(R.color.colorBlue, null));
            if (color == 2) textView.setTextColor(getResources().getColor(R.color.colorGreen, null));
        } else {
            if (color == 0) textView.setTextColor(getResources().getColor(R.color.colorWhite));
            if (color == 1) textView.setTextColor(getResources().getColor(R.color.colorBlue));
            if (color == 2) textView.setTextColor(getResources().getColor(R.color.colorGreen));
        }
        textView.setText(getHour());
    }

    @Override
    public void onInit(int status) {
        // If the engine fails to start, nothing is spoken and the activity still closes after 7000
        // ms.
        if (status == TextToSpeech.SUCCESS) {
            int result = textToSpeech.setLanguage(Locale.getDefault());
            // If the device locale has no voice data or is unsupported, US English is used
            // instead; in either case the time is spoken.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("Error", "Text " + " not suported, selected US language");
                textToSpeech.setLanguage(Locale.US);
                sayHour();
            } else {
                Log.d("Ready", "TextToSpeech can speak now");
                textToSpeech.setLanguage(Locale.getDefault());
                sayHour();
            }
        } else myHandler.postDelayed(finishThis, 7000);
    }

    public String getHour() {
        Calendar calendar = Calendar.getInstance();
        int min = calendar.get(Calendar.MINUTE);
        String am_pm = "";
        // Minutes under 10 get a leading zero. In 12-hour mode Calendar.HOUR runs from 0 to 11 and
        // 0 is shown as 12: 00:05 becomes "12:05AM" and 13:07 becomes "1:07PM", while 24-hour mode
        // gives "13:07".
        if (min < 10) if (format == 0) {
                if (calendar.get(Calendar.AM_PM) == Calendar.AM) am_pm = "AM";
                if (calendar.get(Calendar.AM_PM) == Calendar.PM) am_pm = "PM";
                date = (calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR)) + ":" + "0" + calendar.get(Calendar.MINUTE) + am_pm;
            } else date = calendar.get(Calendar.HOUR_OF_DAY) + ":" + "0" + calendar.get(Calendar.MINUTE);
        else if (format == 0) {
            if (calendar.get(Calendar.AM_PM) == Calendar.AM) am_pm = "AM";
            if (calendar.get(Calendar.AM_PM) == Calendar.PM) am_pm = "PM";
            date = (calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR)) + ":" + calendar.get(Calendar.MINUTE) + am_pm;
        } else date = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
        return date;
    }

    public void sayHour() {
        String habla;
        Calendar calendar = Calendar.getInstance();
        String am_pm="";
        if (format == 0) {
            if (calendar.get(Calendar.AM_PM) == Calendar.AM) am_pm = "A M";
            if (calendar.get(Calendar.AM_PM) == Calendar.PM) am_pm = "P M";
            // The phrase is built from localised strings: lead-in, hour, hours word, and-word,
            // minute, minutes word, plus AM/PM in 12-hour mode. Minutes are not padded here, so
            // 9:05 is spoken with minute 5.
            habla = getResources().getString(R.string.sayTime) + ",  " + (calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR)) + getResources().getString(R.string.hours) + ",  " + getResources().getString(R.string.and) + ",  "
                    + calendar.get(Calendar.MINUTE) + getResources().getString(R.string.minutes) + am_pm;
        } else habla = getResources().getString(R.string.sayTime) + ",  " + calendar.get(Calendar.HOUR_OF_DAY) + getResources().getString(R.string.hours) + ",  "
                + getResources().getString(R.string.and) + ",  " + calendar.get(Calendar.MINUTE) + getResources().getString(R.string.minutes);
        // Above API 21 the speak overload with an utterance id is used. QUEUE_FLUSH drops any
        // speech still queued.
        if (Build.VERSION.SDK_INT > 21) {
            textToSpeech.speak(habla, TextToSpeech.QUEUE_FLUSH, null, "text");
        } else {
            textToSpeech.speak(habla, TextToSpeech.QUEUE_FLUSH, null);
        }
        final int delay = 7000; //milliseconds
        myHandler.postDelayed(finishThis, delay);
    }

    @Override
    protected void onDestroy() {
        Log.d("Finalize", "Hour finalized");
        textToSpeech.shutdown();
        myHandler.removeCallbacks(null);
        super.onDestroy();
    }
}
