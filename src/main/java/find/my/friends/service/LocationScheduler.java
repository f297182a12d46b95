package find.my.friends.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import find.my.friends.App;

/**
 * Starts the location services: the one-minute live tracking through an alarm, now or every
 * fifteen minutes, and the foreground-only local updates.
 */
public final class LocationScheduler {

    /**
     * Repeating alarm that starts live tracking about a second from now and then every fifteen
     * minutes; scheduling it again replaces the earlier one.
     */
    public static void schedulePeriodic() {
        Context context = App.getInstance();
        Intent intent = new Intent(context, LiveTrackingLocationService.class);
        PendingIntent operation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                : PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, operation);
    }

    public static void scheduleStartNow() {
        LiveTrackingLocationService.startLocationAlarm(App.getInstance());
    }

    public static void startLocalService(Context context) {
        LocalLocationService.startLocalService(context);
    }
}
