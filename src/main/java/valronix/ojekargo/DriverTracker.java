package valronix.ojekargo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * Started after a login: schedules LocationAlarmReceiver to run repeatedly, so the driver's
 * location keeps being pushed.
 */
public class DriverTracker extends Service {

    /**
     * Time between two location alarms: 5 minutes.
     */
    static final long LOCATION_UPDATE_INTERVAL = 5 * 60 * 1000;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service, so binding returns nothing.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("OA - Driver Tracker", "Scheduling location alarm every " + LOCATION_UPDATE_INTERVAL + " ms");

        Intent alarmIntent = new Intent(this, LocationAlarmReceiver.class);
        // Request code 0 and no flags, so each start reuses the same PendingIntent and
        // setRepeating replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);

        // The first alarm comes one interval from now, as the login has just stored the location.
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires on wall-clock time and wakes the device if it is asleep.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + LOCATION_UPDATE_INTERVAL,
                LOCATION_UPDATE_INTERVAL, pendingIntent);

        // START_STICKY lets the system restart the service after a kill, and the restart schedules
        // the same alarm again.
        return START_STICKY;
    }
}
