/*
 * Settings screen whose controls read from and write straight back to the shared "MyOptions"
 * preferences that Hour and MyService read. onStart opens the preferences and an editor, then
 * restores each control before attaching its listener, and every change is committed at once.
 * Mode, colour and format are stored as spinner positions and sensitivity as 0 to 10. The volume
 * bar sets the music stream directly and is not stored. The two buttons start or stop MyService,
 * and an interstitial ad is loaded on start and shown after deactivation when it is ready.
 */
package development.hermo.nightclock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends AppCompatActivity {
    public static final String OPTIONS = "MyOptions";
    private Spinner spinnerColor;
    private Spinner spinnerFormat;
    private Spinner spinnerMod;
    private SeekBar seekBarSens;
    private SeekBar seekBarVol;
    private CheckBox showClock;
    private AudioManager audio;
    private Intent serviceIntent;
    private SharedPreferences sharedPreferences;
    private Button btActivate, btDeactivate;
    private InterstitialAd interstitial;
    private AdRequest adRequest;
    /**
     * Created in onStart and shared by every listener; each put is followed by commit, which
     * writes synchronously.
     */
    SharedPreferences.Editor editor;
    private static final String	AD_UNIT_ID="YOUR_AD_UNIT_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.d("onCreate", "MainActivity");
        spinnerColor = (Spinner) findViewById(R.id.spinner);
        spinnerFormat = (Spinner) findViewById(R.id.spinner2);
        spinnerMod= (Spinner) findViewById(R.id.spinnerMod);
        seekBarSens = (SeekBar) findViewById(R.id.seekBarSens);
        seekBarVol = (SeekBar) findViewById(R.id.seekBarVol);
        showClock= (CheckBox) findViewById(R.id.checkBox);
        serviceIntent = new Intent(this, MyService.class);
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(AD_UNIT_ID);
        adRequest = new AdRequest.Builder().build();
        btActivate = (Button) findViewById(R.id.buttonAct);
        btDeactivate = (Button) findViewById(R.id.buttonDeact);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("onStart", "MainActivity");
        // The order matters here. The editor must exist before any listener fires, initSpinners
        // reads the checkbox state set by initCheckBox, and initSensibilityBar reads the mode
        // position set by initSpinners. The sensitivity bar gets its stored value before its
        // listener is attached, so restoring that value does not write it back.
        sharedPreferences = getSharedPreferences(OPTIONS, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        initCheckBox();
        onClickCheckbox();
        initSpinners();
        onclickSpinners();
        initVolumeBar();
        initSensibilityBar();
        onSensibilityBarChange();
        initButtons();
        // Loads an ad only if none is ready, so repeated starts keep one that is already loaded.
        if (!interstitial.isLoaded()) {
            interstitial.loadAd(adRequest);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("onResume", "MainActivity");
    }
    @Override
    protected void onStop(){
        super.onStop();
        Log.d("onStop", "MainActivity");
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        Log.d("onDestroy", "MainActivity");
    }
    private void initVolumeBar() {
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The bar's range equals the music stream's volume steps, so progress is a volume index.
        // Moving the bar sets the volume at once, and flags 0 means no system volume UI is shown.
        seekBarVol.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekBarVol.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        seekBarVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
    private void initSensibilityBar(){
        // Sensitivity runs from 0 to 10 with a default of 5, and MyService turns it into a motion
        // threshold. The bar is disabled in mode 1, where only the proximity sensor is used and
        // sensitivity has no effect.
        seekBarSens.setMax(10);
        seekBarSens.setProgress(sharedPreferences.getInt("sensibility", 5));
        if (spinnerMod.getSelectedItemPosition() == 1) seekBarSens.setEnabled(false);
    }
    private void initButtons(){
        btActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping first forces a fresh MyService.onCreate, which is where the service
                // chooses its sensors from the stored mode. A plain start on a running service
                // would only reread the values in onStartCommand.
                stopService(serviceIntent);
                startService(serviceIntent);
                if (!interstitial.isLoaded()) interstitial.loadAd(adRequest);
                Toast.makeText(MainActivity.this, getResources().getString(R.string.toastActive), Toast.LENGTH_LONG).show();
            }
        });
        btDeactivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopService(serviceIntent);
                Toast.makeText(MainActivity.this, getResources().getString(R.string.toastClose), Toast.LENGTH_LONG).show();
                // The ad is shown only if it has finished loading; otherwise deactivation goes
                // ahead without it.
                if (interstitial.isLoaded()) interstitial.show();
            }
        });
    }
    private void initCheckBox() {
        boolean clock=sharedPreferences.getBoolean("showClock", true);
        showClock.setChecked(clock);
    }
    private void onClickCheckbox() {
        showClock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Colour and format only affect the on-screen clock, so they are disabled while
                // showClock is unchecked. initSpinners applies the same rule on start.
                if (showClock.isChecked()) {
                    spinnerColor.setEnabled(true);
                    spinnerFormat.setEnabled(true);
                } else {
                    spinnerColor.setEnabled(false);
                    spinnerFormat.setEnabled(false);
                }
                editor.putBoolean("showClock",showClock.isChecked());
                editor.commit();
            }
        });
    }
    private void initSpinners(){
        spinnerMod.setSelection(sharedPreferences.getInt("mode", 0));
        spinnerColor.setSelection(sharedPreferences.getInt("color", 0));
        spinnerFormat.setSelection(sharedPreferences.getInt("format", 0));
        if (!showClock.isChecked()) {
            spinnerColor.setEnabled(false);
            spinnerFormat.setEnabled(false);
        }
    }
    private void onclickSpinners() {
        spinnerMod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // As MyService reads it, position 0 uses the accelerometer, 1 the proximity sensor
                // and any other position both. Sensitivity only matters when the accelerometer is
                // in use, and a new mode takes effect the next time the service is activated.
                editor.putInt("mode", position);
                if (position == 1) seekBarSens.setEnabled(false);
                else seekBarSens.setEnabled(true);
                editor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spinnerColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The stored position is the index Hour maps to white, blue or green.
                editor.putInt("color", position);
                editor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spinnerFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Position 0 means 12-hour time with AM/PM in Hour; any other position means
                // 24-hour time.
                editor.putInt("format", position);
                editor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }
    private void onSensibilityBarChange() {
        seekBarSens.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Commits on every step of a drag, not only when the touch ends.
                editor.putInt("sensibility", progress);
                editor.commit();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
