/*
 * Drives the app end to end and prints what each step leaves on screen; the phone(), settle() and
 * start() helpers here are also used by JobsTest. run() picks a backend and launches the launcher
 * activity. For each click id it clicks on the current front activity, settles and prints, then
 * fires any pending alarm at once and makes the activity that alarm starts the new front. print()
 * keeps counters, so each report numbers its screenshot and shows only new toasts and log lines;
 * it also drains the started-activity queue, which run() relies on after firing an alarm.
 */
package dev.kansas.freddyvideocallfivenight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import backend.Backend;

import dev.kansas.freddyvideocallfivenight.api.ApiClient;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app under Robolectric, its host, as its users do: `mvn -B test -Dtest=RunApp` with
 * -Dbackend=FOLDER (stubs/backend/data), -Dport=N (8765), -Dclicks=ID,ID,... (btn5,imgAccept) or
 * -Dbase.url=URL in place of the backend stand-in. Prints each step and saves its screen under
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    /**
     * The MediaPlayer created most recently since phone() installed its listener; the tests read
     * it as the ringtone.
     */
    static MediaPlayer ringtone;

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity front;
    /**
     * step numbers reports and screenshots; toasts and logs count the toasts and log lines already
     * printed.
     */
    private int step, toasts, logs;
    /**
     * Time of the latest click; alarm trigger times are printed as offsets from it.
     */
    private long clicked;

    /** Gives the device what a phone has: a back and a front camera, and a default ringtone. */
    static void phone() {
        // The back camera is id 0 with default info; the front one is id 1, facing front with
        // orientation 270.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // Registers the default ringtone URI as a 30000 ms clip with no preparation delay, so the
        // player has something to play.
        DataSource ring = DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        ShadowMediaPlayer.addMediaInfo(ring, new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ringtone = player);
    }

    /** Lets the main looper run what the network and the timers hand it: a second, more while a request runs. */
    static void settle() throws InterruptedException {
        // The OkHttp dispatcher behind ApiClient's call factory, used to see requests still in
        // flight.
        Dispatcher requests = ((OkHttpClient) ApiClient.getClient().callFactory()).dispatcher();
        // && binds first, so the loop always runs 40 rounds (1 s), then more only while calls run,
        // stopping at 400 rounds (10 s).
        for (int i = 0; i < 40 || requests.runningCallsCount() > 0 && i < 400; i++) {
            // The real sleep gives network threads time to answer, while idleFor advances the
            // looper clock by the same 25 ms so delayed posts, such as a 100 ms one, come due.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    @Test
    public void run() throws Exception {
        if (System.getProperty("base.url") == null) {
            File folder = new File(System.getProperty("backend", "stubs/backend/data"));
            String root = Backend.start(folder, Integer.getInteger("port", 8765)).url("/").toString();
            System.setProperty("base.url", root);
        }
        phone();
        front = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        print("launch");
        // Each id is clicked on whichever activity is front at that moment: with the defaults,
        // btn5 on MainActivity, then imgAccept on the Ring the alarm started.
        for (String id : System.getProperty("clicks", "btn5,imgAccept").split(",")) {
            clicked = System.currentTimeMillis();
            front.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName())).performClick();
            settle();
            print("click " + id);
            // getNextScheduledAlarm removes the alarm, so each alarm fires once; it is sent at
            // once instead of after its delay.
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
            if (alarm != null) {
                alarm.operation.send();
                settle();
                Intent started = shadowOf(app).getNextStartedActivity();
                System.out.println("the alarm rings; the receiver starts " + started + " " + started.getExtras());
                front = start(started);
                print("alarm");
            }
        }
        VideoView video = front.findViewById(R.id.videoView);
        // A video still in the START state counts as playing, and its completion is triggered by
        // hand so the run shows what follows it.
        if (video != null && video.isShown() && shadowOf(video).getCurrentVideoState() == ShadowVideoView.START) {
            shadowOf(video).getOnCompletionListener().onCompletion(null);
            settle();
            print("video ends");
        }
    }

    /** Starts the activity that the intent names, as the system does, and lets it settle. */
    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Settling before returning lets backend replies and posted callbacks land before the
        // caller inspects the screen.
        settle();
        return activity;
    }

    private void print(String what) throws Exception {
        System.out.println("== " + ++step + " " + what + ": " + front.getClass().getSimpleName()
                + (front.isFinishing() ? ", finishing" : ""));
        View root = front.getWindow().getDecorView();
        System.out.println("texts: " + texts(root));
        // Only the latest toast is printed, and only if the count grew, so two toasts in one step
        // show as one.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (shadowOf(front).getLastRequestedPermission() != null) {
            System.out.println("permissions asked: " + String.join(", ", shadowOf(front).getLastRequestedPermission().requestedPermissions));
        }
        // Offsets are in seconds: an alarm 5000 ms after the click prints as 5.0.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            System.out.println("alarm " + (alarm.triggerAtTime - clicked) / 1000.0 + " s after the click: "
                    + shadowOf(alarm.operation).getSavedIntent().getExtras());
        }
        // Draining the queue here leaves it empty, so the next getNextStartedActivity in run()
        // returns only what the fired alarm started.
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            System.out.println("started: " + intent);
        }
        String[] ids = {"lineBanner", "myCam", "layIn", "layVideo", "videoView"};
        for (int i = 0; i < ids.length; i++) {
            View view = front.findViewById(app.getResources().getIdentifier(ids[i], "id", app.getPackageName()));
            if (view != null) {
                System.out.println(ids[i] + (view.isShown() ? " shows" : " hidden") + (i < 2 ? children(view) : ""));
            }
        }
        System.out.println("ringtone " + (ringtone != null && ringtone.isPlaying() ? "plays" : "silent"));
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        for (; logs < items.size(); logs++) {
            if (items.get(logs).tag.equals("Ads") || items.get(logs).tag.equals("StartApp")) {
                System.out.println(items.get(logs).tag + ": " + items.get(logs).msg);
            }
        }
        File png = new File("target/screens/" + step + ".png");
        png.getParentFile().mkdirs();
        // Drawing the decor view into a bitmap relies on the NATIVE graphics mode the class asks
        // for.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String children(View view) {
        String children = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            children += (i == 0 ? ", holds " : ", ") + ((ViewGroup) view).getChildAt(i).getClass().getSimpleName();
        }
        return children;
    }

    /**
     * Collects, in tree order, the bracketed text of each shown TextView, including buttons since
     * Button extends TextView; hidden ones add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.isShown() ? "[" + ((TextView) view).getText() + "] " : "";
        }
        String texts = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }
}
