/*
 * Background service that watches the accelerometer, the proximity sensor or both, and opens the
 * Hour activity when the device moves enough or the proximity sensor reads 0. onCreate chooses the
 * sensors from the stored mode, posts a notification and takes a partial wake lock. onStartCommand
 * rereads sensitivity and mode. onDestroy undoes the sensor registration, the lock and the
 * notification. Each accelerometer event is compared with the previous readings held in x, y and
 * z.
 */
package development.hermo.nightclock;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class MyService extends Service implements SensorEventListener {
    /**
     * Previous event values; they stay all zero until the first event, which lets the motion check
     * skip that first reading.
     */
    private float x=0, y=0, z=0;
    private Intent intentHour;
    private int sens, mode;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private NotificationManager mNotificationManager;
    private SharedPreferences sharedPreferences;
    private PowerManager.WakeLock wakeLock;
    private int mId = 1;
    private Sensor pSensor;


    public MyService() {
    }
    @Override
    public void onCreate() {
        super.onCreate();
        intentHour = new Intent(this, Hour.class);
        sharedPreferences = getSharedPreferences(MainActivity.OPTIONS, MODE_PRIVATE);
        mode=sharedPreferences.getInt("mode", 0);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Mode 0 registers only the accelerometer, 1 only the proximity sensor, and any other
        // value both. The registration happens only here, so a mode change needs the service to be
        // restarted.
        if (mode!=1){
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (mode!=0){
            pSensor= mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            mSensorManager.registerListener(this, pSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.notify)
                .setContentTitle(getResources().getString(R.string.NotifyTitle))
                .setContentText(getResources().getString(R.string.NotifyText));
        mNotificationManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(mId, mBuilder.build());
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock=powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MyWakelockTag");
        // Keeps the CPU awake so sensor events keep arriving while the screen is off; released in
        // onDestroy.
        wakeLock.acquire();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        sharedPreferences = getSharedPreferences(MainActivity.OPTIONS, MODE_PRIVATE);
        sens=sharedPreferences.getInt("sensibility", 5);
        mode=sharedPreferences.getInt("mode", 0);
        Log.d("shared preferences", "sensibility: " + sens);
        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return START_REDELIVER_INTENT;
    }
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        if (mode!=1) {
            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float nx = event.values[0];
                float ny = event.values[1];
                float nz = event.values[2];
                // Fires when the sum of the three axes changes by more than |sens - 11| + 2.
                // Sensitivity 5 gives a threshold of 8, 10 gives 3 and 0 gives 13, so a higher
                // setting reacts to smaller moves.
                if (((x + y + z) != 0) && Math.abs((nx + ny + nz) - x - y - z) > Math.abs((sens - 11)) + 2)
                    launchHour();
            }
        }
        if (mode!=0) {
            // A reading of 0 is the nearest distance the sensor reports and is taken here as the
            // sensor being covered.
            if (sensor.getType() == Sensor.TYPE_PROXIMITY && event.values[0] == 0) launchHour();
        }
        // last readings are kept for every sensor event
        x = event.values[0];
        y = event.values[1];
        z = event.values[2];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.stopSelf();
        mSensorManager.unregisterListener(this);
        wakeLock.release();
        mNotificationManager.cancel(mId);
        Log.d("Destroy", "Service destroyed");
    }
    private void launchHour(){
        // A service has no task of its own, so NEW_TASK is needed to start an activity from it.
        intentHour.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentHour);
    }
}
