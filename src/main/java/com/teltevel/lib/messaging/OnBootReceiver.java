package com.teltevel.lib.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//On boot this class reschedules the alarm that starts NotificationService
public class OnBootReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
               // Alarms are cleared on reboot, so the repeating fetch alarm is set again. This
               // also sets the service-started flag.
               NotificationScheduler.scheduleAlrmForNotificationService(context);
        }
        
       

}
