/*
 * Schedules a simulated incoming call and shows ads around it. onCreate asks for any missing
 * permissions and starts two asynchronous backend requests: one for the caller photo and video
 * values, one for the banner and interstitial ad unit IDs. The responses fill fields that later
 * code reads. Each of the three buttons sets an alarm 5, 10 or 20 seconds ahead. The alarm
 * broadcasts to Receiver with NAME, NUMBER, PHOTO and VIDEO extras, and the app then moves to the
 * background. A click made before the data response arrives passes null photo and video.
 */
package dev.kansas.freddyvideocallfivenight.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.ads.splash.SplashConfig;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import dev.kansas.freddyvideocallfivenight.Config;
import dev.kansas.freddyvideocallfivenight.R;
import dev.kansas.freddyvideocallfivenight.api.ApiClient;
import dev.kansas.freddyvideocallfivenight.model.Madsdata;
import dev.kansas.freddyvideocallfivenight.model.Malldata;
import dev.kansas.freddyvideocallfivenight.rest.RestApi;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * name and number come from string resources on each click, photo and video from initData's
     * response, and inters and banner from initAds' response.
     */
    private String name, number, photo, video, inters, banner;

    String[] permissions = new String[]{
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA
    };
    /**
     * Stays null until the ads response arrives and initInters creates it.
     */
    private InterstitialAd interstitialAd;

    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult.
     */
    public static final int MULTIPLE_PERMISSIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Button btnAlarm5 = findViewById(R.id.btn5);
        Button btnAlarm10 = findViewById(R.id.btn10);
        Button btnAlarm20 = findViewById(R.id.btn20);

        btnAlarm5.setOnClickListener(this);
        btnAlarm10.setOnClickListener(this);
        btnAlarm20.setOnClickListener(this);

        // Both network calls are queued here and return on the main thread after onCreate has
        // finished, so the fields they fill are still null during onCreate.
        checkPermissions();
        initData();
        initAds();

        StartAppSDK.init(this, Config.STARTAPP, true);
        StartAppAd.showSplash(this, savedInstanceState, SplashConfig.getDefaultSplashConfig());
    }

    private void initAds() {
        RestApi service_ad = ApiClient.getClient().create(RestApi.class);
        Call<Madsdata> call_ad = service_ad.getJSONAllads();
        call_ad.enqueue(new Callback<Madsdata>() {

            @Override
            public void onResponse(Call<Madsdata> call, Response<Madsdata> response) {
                // A non-success HTTP code goes to onFailure, which is empty for ads, so no ads are
                // set up in that case.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }

                banner = response.body().getAdsdata().getBanner();
                inters = response.body().getAdsdata().getInters();

                // Both init methods read the banner and inters fields, so those fields must be
                // assigned first.
                initBanner();
                initInters();
            }

            @Override
            public void onFailure(Call<Madsdata> call, Throwable t) {
            }
        });
    }

    private void initInters() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(inters);
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        // Shows the interstitial as soon as it finishes loading, rather than at some later moment.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstitialAd();
            }
        });
    }

    private void showInterstitialAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    private void initBanner() {
        // The cast requires the lineBanner view in the layout to be a RelativeLayout.
        View adContainer = findViewById(R.id.lineBanner);
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(banner);
        ((RelativeLayout) adContainer).addView(adView);
        AdRequest adRequestBanner = new AdRequest.Builder().build();
        adView.loadAd(adRequestBanner);
    }

    private void initData() {
        RestApi service = ApiClient.getClient().create(RestApi.class);
        Call<Malldata> call = service.getJSONAlldata();
        call.enqueue(new Callback<Malldata>() {

            @Override
            public void onResponse(Call<Malldata> call, Response<Malldata> response) {
                // HTTP errors reach the same "error load data" toast as network failures.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }

                // photo and video are assigned only here. Until this runs, any click schedules a
                // call with null PHOTO and VIDEO.
                photo = response.body().getAlldata().getDataphoto();
                video = response.body().getAlldata().getDatavideo();
            }

            @Override
            public void onFailure(Call<Malldata> call, Throwable t) {
                Toast.makeText(MainActivity.this, "error load data", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The parameters shadow the fields of the same names, so the alarm carries exactly the values
     * passed in by onClick.
     */
    private void setupAlarm(long selectedTimeInMilliseconds, String name, String number, String photo, String video) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, Receiver.class);

        intent.putExtra("NAME", name);
        intent.putExtra("NUMBER", number);
        intent.putExtra("PHOTO", photo);
        intent.putExtra("VIDEO", video);

        // Request code 0 with the same Receiver intent gives the same PendingIntent every time,
        // because extras do not count toward its identity. FLAG_CANCEL_CURRENT together with set()
        // therefore replaces any pending call, so only the latest click fires.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // RTC_WAKEUP uses wall-clock milliseconds and wakes the device when the alarm is due.
        alarmManager.set(AlarmManager.RTC_WAKEUP, selectedTimeInMilliseconds, pendingIntent);

        Toast.makeText(this, R.string.enable_videocall, Toast.LENGTH_SHORT).show();

    }

    /**
     * Collects every permission not yet granted. It returns true only when that list is empty;
     * otherwise it requests just those permissions and returns false.
     */
    private boolean checkPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Trigger time is now plus the button's delay. For example, btn10 pressed at t ms
        // schedules the call for t + 10000.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        name = getString(R.string.input_name);
        number = getString(R.string.input_number);

        switch (view.getId()) {
            case R.id.btn5:
                setupAlarm(calendar.getTimeInMillis() + 5000, name, number, photo, video);
                // Sends the whole task to the background so that Ring later appears over whatever
                // is on screen.
                moveTaskToBack(true);
                break;
            case R.id.btn10:
                setupAlarm(calendar.getTimeInMillis() + 10000, name, number, photo, video);
                moveTaskToBack(true);
                break;
            case R.id.btn20:
                setupAlarm(calendar.getTimeInMillis() + 20000, name, number, photo, video);
                moveTaskToBack(true);
                break;
        }

    }
}
