/*
 * Robolectric tests that follow a call through the app: MainActivity launches, a button schedules
 * an alarm, and firing the alarm makes the receiver start Ring, where the call is accepted,
 * declined or ended. One MockWebServer answers every request, and the static down flag turns its
 * answers into 500 for a single launch. RunApp.start settles the looper, so backend replies and
 * posted ad callbacks have arrived before assertions run. ring() keeps its controller in rung, and
 * assertHome destroys that controller, so assertHome must follow the ring() call for the same
 * activity.
 */
package dev.kansas.freddyvideocallfivenight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdView;

import dev.kansas.freddyvideocallfivenight.activity.MainActivity;
import dev.kansas.freddyvideocallfivenight.activity.Ring;
import dev.kansas.freddyvideocallfivenight.helper.CamHelper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private static final MockWebServer server = new MockWebServer();
    /**
     * When true, the dispatcher answers every path with 500; it is set only around one launch and
     * read on the server's threads.
     */
    private static boolean down;
    /**
     * Controller of the Ring that ring() built last; assertHome pauses, stops and destroys it.
     */
    private ActivityController<Ring> rung;

    private final Application app = RuntimeEnvironment.getApplication();

    /** ApiClient keeps its first base URL for the whole JVM, so one backend serves every test. */
    @BeforeClass
    public static void backend() throws Exception {
        // Read relative to the working directory, so the tests must run from the module root.
        final byte[] photo = Files.readAllBytes(Paths.get("stubs/backend/data/photo.png"));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (down) {
                    return new MockResponse().setResponseCode(500);
                } else if (path.equals("/view/freddyvideocallfivenight")) {
                    // dataphoto points back at this server's /photo.png, so the photo download
                    // also passes through this dispatcher; datavideo is "1".
                    return new MockResponse().setBody("{\"alldata\":{\"dataphoto\":\"" + server.url("/photo.png") + "\",\"datavideo\":\"1\"}}");
                } else if (path.equals("/ads/freddyvideocallfivenight")) {
                    return new MockResponse().setBody("{\"adsdata\":{\"banner\":\"b-1\",\"inters\":\"i-1\"}}");
                }
                // Any other path, such as /none.png in videoZeroIsAnIncomingCallWithoutVideo,
                // answers 404.
                return path.equals("/photo.png") ? new MockResponse().setBody(new Buffer().write(photo)) : new MockResponse().setResponseCode(404);
            }
        });
        // Set before any test builds a client; if RunApp.run runs later in the same JVM, it finds
        // this set and starts no folder backend.
        System.setProperty("base.url", server.url("/").toString());
    }

    @Before
    public void phone() {
        RunApp.phone();
    }

    private MainActivity launch() throws Exception {
        // Goes through the launcher intent, so the cast checks that the launcher activity is
        // MainActivity; start() also settles, so backend replies have arrived on return.
        return (MainActivity) RunApp.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** Schedules a call with btn5 and fires its alarm; returns the intent that Receiver starts. */
    private Intent ringIntent() throws Exception {
        // btn5 schedules the call five seconds ahead; the alarm is fired at once rather than
        // waited for.
        launch().findViewById(R.id.btn5).performClick();
        // Drops the activities started so far, so the next started one is the receiver's.
        shadowOf(app).clearNextStartedActivities();
        alarms().getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private Ring ring(Intent intent) {
        rung = Robolectric.buildActivity(Ring.class, intent).setup();
        return rung.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int image(Activity activity) {
        // getCreatedFromResId gives the resource a drawable came from, so a photo loaded from the
        // network no longer equals R.drawable.user.
        return shadowOf(((ImageView) activity.findViewById(R.id.userImg)).getDrawable()).getCreatedFromResId();
    }

    /** The call screen last rung goes home and, once destroyed, has released its camera. */
    private void assertHome(Activity activity) {
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
        // Read before destroying, because the camera the screen holds in mCam must be the one
        // found released.
        Camera camera = ReflectionHelpers.getField(activity, "mCam");
        // Acts on rung, so activity must be the Ring that ring() built last.
        rung.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    private static String logs(String tag) {
        String messages = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Each message is followed by "; ", so expected strings end with it.
            messages += item.msg + "; ";
        }
        return messages;
    }

    @Test
    public void launcherOpensMainActivityAndAsksForPermissions() throws Exception {
        MainActivity main = launch();
        assertTrue(app instanceof Config);
        assertEquals("5 seconds 10 seconds 20 seconds", text(main, R.id.btn5) + " " + text(main, R.id.btn10) + " " + text(main, R.id.btn20));
        assertTrue(main.findViewById(R.id.lineBanner).isShown());
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void callerDataFromTheBackendGoesWithTheNextCall() throws Exception {
        launch().findViewById(R.id.btn5).performClick();
        // getSavedIntent reads the intent inside the alarm's PendingIntent without firing it;
        // getNextScheduledAlarm also removes that alarm.
        Intent call = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(server.url("/photo.png") + " 1", call.getStringExtra("PHOTO") + " " + call.getStringExtra("VIDEO"));
    }

    /** A backend that answers with an error shows it, and a call rung then is a video call. */
    @Test
    public void failedDataRequestShowsError() throws Exception {
        MainActivity main;
        // The finally block clears down even when launch throws, so no later test meets a failing
        // backend.
        down = true;
        try {
            main = launch();
        } finally {
            down = false;
        }
        assertEquals("error load data", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.btn5).performClick();
        assertEquals("Video call", text(ring(shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent()), R.id.opsel));
    }

    @Test
    public void adsComeWithTheBackendsIds() throws Exception {
        MainActivity main = launch();
        assertTrue(((ViewGroup) main.findViewById(R.id.lineBanner)).getChildAt(0) instanceof AdView);
        // "shown" follows "loading" only because start() settles the looper, which runs the
        // onAdLoaded callback that InterstitialAd posts.
        assertEquals("banner b-1 loaded; interstitial i-1 loading; interstitial i-1 shown; ", logs("Ads"));
        assertEquals("init " + Config.STARTAPP + "; splash shown; ", logs("StartApp"));
    }

    @Test
    public void eachButtonSchedulesTheCallItsSecondsAhead() throws Exception {
        MainActivity main = launch();
        int[] buttons = {R.id.btn5, R.id.btn10, R.id.btn20};
        for (int i = 0; i < buttons.length; i++) {
            // Taken just before each click; the 50 ms tolerance covers the click itself, so btn10
            // passes with a trigger 9950 to 10050 ms after now.
            long now = System.currentTimeMillis();
            main.findViewById(buttons[i]).performClick();
            // Removes the alarm it returns, so each round sees the alarm of its own button.
            ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
            assertEquals(new long[]{5000, 10000, 20000}[i], alarm.triggerAtTime - now, 50);
            Intent call = shadowOf(alarm.operation).getSavedIntent();
            assertEquals("Caller 555-0100", call.getStringExtra("NAME") + " " + call.getStringExtra("NUMBER"));
        }
        assertEquals(app.getString(R.string.enable_videocall), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void alarmReachesReceiverWhichStartsRing() throws Exception {
        Intent ring = ringIntent();
        assertEquals(Ring.class.getName(), ring.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, ring.getFlags());
        // The Ring intent carries the same four extras the alarm intent did.
        assertEquals("Caller 555-0100 " + server.url("/photo.png") + " 1", ring.getStringExtra("NAME") + " "
                + ring.getStringExtra("NUMBER") + " " + ring.getStringExtra("PHOTO") + " " + ring.getStringExtra("VIDEO"));
    }

    @Test
    public void ringShowsTheCallerRingsAndOpensTheFrontCamera() throws Exception {
        Intent intent = ringIntent();
        Ring ring = ring(intent);
        assertEquals("Caller 555-0100 Video call", text(ring, R.id.txtName) + " " + text(ring, R.id.txtNumber) + " " + text(ring, R.id.opsel));
        // Before the photo request finishes, the image is the placeholder; settle() below lets the
        // photo arrive.
        assertEquals(R.drawable.user, image(ring));
        assertTrue(RunApp.ringtone.isPlaying());
        assertTrue(((ViewGroup) ring.findViewById(R.id.myCam)).getChildAt(0) instanceof CamHelper);
        // phone() registers the front camera as id 1, so that one is chosen; with only camera 0
        // left, the second Ring opens camera 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        RunApp.settle();
        assertTrue(image(ring) != R.drawable.user);
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ring(intent);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void acceptShowsTheCameraAndPlaysTheVideoThenGoesHome() throws Exception {
        Ring ring = ring(ringIntent());
        // The camera opened while ringing; accepting releases it and stores a new camera in mCam,
        // which is read again below.
        Camera rang = ReflectionHelpers.getField(ring, "mCam");
        ring.findViewById(R.id.imgAccept).performClick();
        assertTrue(shadowOf(rang).isReleased());
        assertFalse(RunApp.ringtone.isPlaying());
        assertEquals(View.GONE, ring.findViewById(R.id.layIn).getVisibility());
        assertEquals(View.VISIBLE, ring.findViewById(R.id.layVideo).getVisibility());
        // The front camera, registered with orientation 270, is displayed at 90 degrees.
        assertEquals(90, shadowOf((Camera) ReflectionHelpers.getField(ring, "mCam")).getDisplayOrientation());
        VideoView video = ring.findViewById(R.id.videoView);
        // The video stays hidden for 99 ms after accept and shows at the 100th, so its delay is
        // exactly 100 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(View.GONE, video.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.vid, shadowOf(video).getVideoURIString());
        // Completion is triggered by hand with a null player, since the shadow view does not reach
        // completion on its own.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertHome(ring);
    }

    @Test
    public void declineAndEndGoHome() throws Exception {
        Intent intent = ringIntent();
        // The same intent builds two Rings; assertHome(declined) must run before the second ring()
        // replaces rung.
        Ring declined = ring(intent);
        declined.findViewById(R.id.imgDecline).performClick();
        assertFalse(RunApp.ringtone.isPlaying());
        assertHome(declined);
        Ring ended = ring(intent);
        ended.findViewById(R.id.imgAccept).performClick();
        ended.findViewById(R.id.dec).performClick();
        assertHome(ended);
    }

    /** VIDEO without "1" plays no video, with "0" rings as an incoming call; a photo that fails keeps the user image. */
    @Test
    public void videoZeroIsAnIncomingCallWithoutVideo() throws Exception {
        // Built directly, without NAME or NUMBER, and with a photo URL that the server answers
        // with 404.
        Ring ring = ring(new Intent(app, Ring.class).putExtra("VIDEO", "0").putExtra("PHOTO", server.url("/none.png").toString()));
        assertEquals("Incoming call", text(ring, R.id.opsel));
        ring.findViewById(R.id.imgAccept).performClick();
        // Lets the failed photo request complete before the image is checked.
        RunApp.settle();
        assertEquals(View.GONE, ring.findViewById(R.id.videoView).getVisibility());
        assertEquals(R.drawable.user, image(ring));
    }
}
