/*
 * Drives a self-repeating poll of the alert service. At boot it only arms a wake-up alarm that
 * re-sends this receiver 30 seconds later. Each later delivery starts Alertas and re-arms the same
 * alarm 60 seconds ahead, so polling continues once a minute.
 */
package com.solberio.movil;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Actualiza extends BroadcastReceiver {
 
    @Override
    public void onReceive(Context context, Intent intent) {
    	if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent actualiza = new Intent(context, Actualiza.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, actualiza, 1);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30*1000L, pendingIntent);
        } else {

            // This branch handles the alarm's own broadcast and any other non-boot action. The
            // service is started before the alarm is re-armed, giving one poll per cycle.
            Intent actualiza = new Intent(context,Alertas.class);
            context.startService(actualiza);

            Intent actualiza2 = new Intent(context, Actualiza.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, actualiza2, 1);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60*1000L, pendingIntent);

        }
    }
}
