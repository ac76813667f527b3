/*
 * Relays the alarm broadcast to the Ring screen by copying the NAME, NUMBER, PHOTO and VIDEO
 * extras into a new intent and starting Ring.
 */
package dev.kansas.freddyvideocallfivenight.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String name = intent.getStringExtra("NAME");
        String number = intent.getStringExtra("NUMBER");
        String photo = intent.getStringExtra("PHOTO");
        String video = intent.getStringExtra("VIDEO");


        Intent intentObject = new Intent(context.getApplicationContext(), Ring.class);
        // A receiver's context is not an activity, so starting one from here needs
        // FLAG_ACTIVITY_NEW_TASK.
        intentObject.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentObject.putExtra("NAME", name);
        intentObject.putExtra("NUMBER", number);
        intentObject.putExtra("PHOTO", photo);
        intentObject.putExtra("VIDEO", video);

        context.startActivity(intentObject);
    }
}
