/*
 * Shows an incoming-call screen with the caller name, number and photo taken from the intent
 * extras, plays the default ringtone, and previews the front camera. Accept stops the ringtone and
 * swaps to the video layout. It then reopens the camera with a corrected display orientation and,
 * if VIDEO contains "1", plays a bundled video before returning home. Decline and dec go to the
 * home screen and finish. mCam and camHelper are released before each reopen and in onDestroy. mp
 * is created in initSetData and used by accept, decline and onDestroy.
 */
package dev.kansas.freddyvideocallfivenight.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.squareup.picasso.Picasso;

import dev.kansas.freddyvideocallfivenight.R;
import dev.kansas.freddyvideocallfivenight.helper.CamHelper;

public class Ring extends AppCompatActivity implements View.OnClickListener {

    /**
     * mCam and camHelper form a pair: camHelper wraps mCam and is the view placed in
     * previewLayout, and releaseCamera undoes both.
     */
    private Camera mCam;
    private CamHelper camHelper;
    private int mCameraId = 0;

    private String callerName, callerNumber, callerPhoto, callerVideo;
    private MediaPlayer mp;
    private RelativeLayout layIn, layVideo;
    private TextView name, number, opsel;
    private ImageView imgAccept, imgDecline, mix, userImg, dec, cam;
    private VideoView videoView;
    private FrameLayout previewLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ring);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //set to portrait orientation

        // The views must be looked up before the video URI, listeners and data below use them.
        initDeclaration();

        // Always plays the raw resource packaged with the app. callerVideo only decides whether it
        // plays and which label is shown.
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.vid));

        imgAccept.setOnClickListener(this);
        imgDecline.setOnClickListener(this);
        dec.setOnClickListener(this);
        cam.setOnClickListener(this);

        // initSetData creates mp, which the click handler and onDestroy depend on.
        initSetData();
        initCam();
    }

    private void initDeclaration() {
        name = findViewById(R.id.txtName);
        number = findViewById(R.id.txtNumber);
        opsel = findViewById(R.id.opsel);
        userImg = findViewById(R.id.userImg);

        previewLayout = findViewById(R.id.myCam);
        // Keeps the camera preview drawn above its sibling views.
        previewLayout.bringToFront();

        imgAccept = findViewById(R.id.imgAccept);
        imgDecline = findViewById(R.id.imgDecline);
        layIn = findViewById(R.id.layIn);
        layVideo = findViewById(R.id.layVideo);
        videoView = findViewById(R.id.videoView);
        mix = findViewById(R.id.mix);
        dec = findViewById(R.id.dec);
        cam = findViewById(R.id.cam);
    }

    private void initCam() {
        // Use the front camera
        mCameraId = findFirstFrontFacingCamera();

        // The preview starts while the phone is still ringing, before any accept.
        startCameraInLayout(previewLayout, mCameraId);
    }

    private int findFirstFrontFacingCamera() {
        // Stays 0, the first camera, when the device has no front-facing camera.
        int foundId = 0;
        // Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Breaking here keeps the lowest-numbered front camera.
                foundId = i;
                break;
            }
        }

        return foundId;
    }

    private void startCameraInLayout(FrameLayout layout, int cameraId) {
        // A camera opens only once, so the one opened before is released first.
        releaseCamera();

        // Open the camera and show its preview
        mCam = Camera.open(cameraId);

        if (mCam != null) {
            camHelper = new CamHelper(this, mCam);
            layout.addView(camHelper);
        }

    }

    private void releaseCamera() {
        if (mCam != null) {
            // Removes the preview view first and then releases the camera.
            previewLayout.removeView(camHelper);
            mCam.release();
        }
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        // mp was created in initSetData during onCreate, so it exists here.
        mp.release();
        super.onDestroy();
    }

    /**
     * Must run after mCam is open. getRotation gives 0 to 3, which becomes 0 to 270 degrees.
     * Example: a front camera with orientation 270 at rotation 0 gives (270+0)%360 = 270, then
     * (360-270)%360 = 90. A back camera with orientation 90 at rotation 0 gives 90.
     */
    public void setCameraDisplayOrientation() {

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);

        final int screenOrientation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = screenOrientation * 90;

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Adding 360 keeps the value non-negative before the modulo. For example, orientation
            // 90 with 270 degrees gives (90-270+360)%360 = 180.
            result = (info.orientation - degrees + 360) % 360;
        }
        mCam.setDisplayOrientation(result);

    }

    private void initSetData() {

        callerName = getIntent().getStringExtra("NAME");
        callerNumber = getIntent().getStringExtra("NUMBER");
        callerPhoto = getIntent().getStringExtra("PHOTO");
        callerVideo = getIntent().getStringExtra("VIDEO");
        // VIDEO is null when the call was scheduled before the data arrived or after it failed.
        if (callerVideo == null) {
            callerVideo = "";
        }

        name.setText(callerName);
        number.setText(callerNumber);

        // A value containing "0" gets the incoming_call label; anything else, including the empty
        // string, gets video_call. A value such as "10" shows incoming_call and still plays the
        // video on accept, because that check looks for "1".
        if (callerVideo.contains("0")) {
            opsel.setText(R.string.incoming_call);
        }else {
            opsel.setText(R.string.video_call);
        }

        // The user drawable shows while the photo loads and when it fails to load.
        Picasso.with(this)
                .load(callerPhoto)
                .fit().centerCrop()
                .error(R.drawable.user)
                .placeholder(R.drawable.user)
                .into(userImg);

        Uri notify = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        // Uses the device's default ringtone. It is stopped on accept or decline and released in
        // onDestroy.
        mp = MediaPlayer.create(getApplicationContext(), notify);
        mp.start();
    }

    @Override
    public void onClick(View view) {
        Intent intentpl;

        switch (view.getId()) {
            case R.id.imgAccept:
                mp.stop();
                layIn.setVisibility(View.GONE);
                layVideo.setVisibility(View.VISIBLE);
                // startCameraInLayout releases the preview opened in onCreate before opening the
                // camera again in the same layout.
                startCameraInLayout(previewLayout, mCameraId);
                // This must follow the reopen, because the orientation is applied to the current
                // mCam.
                setCameraDisplayOrientation();

                if (callerVideo.contains("1")) {
                    // Starts the video 100 ms later on the main thread, after the layout switch.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            videoView.setVisibility(View.VISIBLE);
                            videoView.start();

                            // When the video ends, the activity goes to the home screen and
                            // finishes, just as decline does.
                            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    Intent intentpl = new Intent(Intent.ACTION_MAIN);
                                    intentpl.addCategory(Intent.CATEGORY_HOME);
                                    intentpl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intentpl);
                                    finish();
                                }
                            });
                        }
                    }, 100);
                }
                break;
            case R.id.imgDecline:
                mp.stop();
                // ACTION_MAIN with CATEGORY_HOME opens the launcher. finish then destroys Ring,
                // and onDestroy releases the camera and the player.
                intentpl = new Intent(Intent.ACTION_MAIN);
                intentpl.addCategory(Intent.CATEGORY_HOME);
                intentpl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentpl);
                finish();
                break;
            case R.id.dec:
                // Unlike decline, this path does not call mp.stop. The player is still released in
                // onDestroy after finish.
                intentpl = new Intent(Intent.ACTION_MAIN);
                intentpl.addCategory(Intent.CATEGORY_HOME);
                intentpl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentpl);
                finish();
                break;
        }
    }
}
