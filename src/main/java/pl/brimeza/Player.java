/*
 * Runs the player screen for one radio station, picked by the "position" intent extra. onCreate
 * binds and starts PlayingService, and the layout is built only after onServiceConnected obtains
 * the service and calls create(). From then on a 250 ms handler loop polls the service's state and
 * timers into the buttons. updateUI copies the service's show, host, track and icon into the
 * views, and a settings observer keeps the volume bar in step with the music stream. The static
 * mThis and the service reference are shared with the menu handlers and callbacks, and onDestroy
 * stops the loop, unbinds and removes the observer.
 */
package pl.brimeza;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.lang.reflect.Method;

public class Player extends SuperActiviy implements View.OnClickListener, ServiceConnection, SeekBar.OnSeekBarChangeListener {
    /**
     * Live instance, set in onCreate and cleared in onDestroy; the exit dialog's negative handler
     * finishes the activity through it.
     */
    static Player mThis;
    /**
     * Assigned in onServiceConnected and nulled in onServiceDisconnected, so the UI code checks it
     * before use.
     */
    PlayingService service;
    /**
     * Index into U.stations(); it is also sent to the service with ACTION_CHANGE_CHANNEL.
     */
    int position;
    Station station;
    ConnectivityManager connectivityManager;
    ContentResolver contentResolver;
    AudioManager audioManager;
    CustomTabsIntent customTabsIntent;
    ImageView kanal_image;
    TextView nadaje, audycja, utwor;
    SeekBar volume;
    Button ramowka, pozdrowienia, czat, lista, button, nagrywaj;
    /**
     * Created with the activity on the main thread, so the polling runnable touches views on that
     * thread.
     */
    final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mThis = this;

        // A missing extra falls back to the first station, index 0.
        position = getIntent().getIntExtra("position", 0);
        station = U.stations()[position];
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        contentResolver = getApplicationContext().getContentResolver();

        customTabsIntent = new CustomTabsIntent.Builder()
                .setToolbarColor(getResources().getColor(R.color.primary2))
                .setStartAnimations(this, R.anim.fade_in, R.anim.fade_out)
                .setExitAnimations(this, R.anim.fade_in, R.anim.fade_out)
                .build();

        // Hardware volume keys then change the music stream, the same stream the seek bar and
        // observer use.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Intent intent = new Intent(this, PlayingService.class);
        // Binding delivers the service to onServiceConnected, and starting it keeps the service
        // running after this activity unbinds.
        bindService(intent, this, BIND_AUTO_CREATE);
        startService(intent);

        // Set before create() calls setContentView, so the inflated views take the station's
        // theme.
        setTheme(station.theme);
        setTitle(station.name);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedValue typedValue = new TypedValue();
            // Reads colorPrimary from the station theme just applied and uses it as the recents
            // header colour.
            getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            setTaskDescription(new ActivityManager.TaskDescription(station.name, bitmap, typedValue.data));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.info) {
            new MaterialDialog.Builder(this)
                    .title(R.string.about_title)
                    .content(getText(R.string.about_message))
                    .positiveText(android.R.string.ok)
                    .show();
        } else if (id == R.id.recordings) {
            File[] files = U.recordings_dir().listFiles();
            // listFiles returns null when the directory is missing or cannot be read, and that
            // case shows the toast like an empty folder.
            if (files != null && files.length > 0) {
                startActivity(new Intent(this, Nagrania.class));
            } else
                Toast.makeText(this, "Brak zapisanych nagrań", Toast.LENGTH_SHORT).show();
        } else if (id == R.id.website) {
            customTabsIntent.launchUrl(this, Uri.parse("http://radio.example"));
        } else if (id == R.id.fb) {
            try {
                // Throws when the Facebook app is absent; the catch then opens the web page
                // instead.
                getPackageManager().getPackageInfo("com.facebook.katana", 0);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/FACEBOOK_PAGE_ID")));
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/radiostation")));
            }
        } else if (id == R.id.yt) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/YOUTUBE_CHANNEL_ID")));
        } else if (id == R.id.exit) {
            new MaterialDialog.Builder(this)
                    .title(R.string.confirm_exit_title)
                    .content(R.string.confirm_exit_message)
                    .negativeText(R.string.hide)
                    .neutralText(android.R.string.cancel)
                    .positiveText(R.string.exit)
                    .onPositive((dialog, which) -> {
                        // Prefers the running service's exit(); with no service only this screen
                        // is finished.
                        if (PlayingService.mThis != null)
                            PlayingService.mThis.exit();
                        else
                            finish();
                    })
                    .onNegative((dialog, which) -> {
                        // Finishes each open activity it can reach but does not call the service's
                        // exit().
                        if (Main.mThis != null) Main.mThis.finish();
                        if (mThis != null) mThis.finish();
                        if (Browser.mThis != null) Browser.mThis.finish();
                    })
                    .show();
        } else if (id == R.id.share) {
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text)), getString(R.string.share)));
        }
        // Every branch, handled or not, still returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        mThis = null;
        // Without this the runnable would keep reposting itself and holding the activity after it
        // is destroyed.
        handler.removeCallbacks(runnable);
        unbindService(this);
        contentResolver.unregisterContentObserver(settingsContentObserver);
        super.onDestroy();
    }

    /**
     * Runs only from onServiceConnected, so every view field is null until the service has been
     * obtained.
     */
    public void create() {
        setContentView(R.layout.main);
        kanal_image = findViewById(R.id.kanal_image);

        nadaje = findViewById(R.id.prezenter);
        // The selected state lets a marquee-ellipsized TextView scroll text that does not fit.
        nadaje.setSelected(true);
        audycja = findViewById(R.id.audycja);
        audycja.setSelected(true);
        utwor = findViewById(R.id.utwor);
        utwor.setSelected(true);
        volume = findViewById(R.id.volume);
        volume.setOnSeekBarChangeListener(this);
        // The bar's range equals the stream's index range, so progress maps directly to a volume
        // step.
        volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        ramowka = findViewById(R.id.ramowka);
        ramowka.setOnClickListener(this);
        pozdrowienia = findViewById(R.id.pozdrowienia);
        pozdrowienia.setOnClickListener(this);
        czat = findViewById(R.id.czat);
        czat.setOnClickListener(this);
        lista = findViewById(R.id.lista);
        lista.setOnClickListener(this);
        nagrywaj = findViewById(R.id.nagrywaj);
        nagrywaj.setOnClickListener(this);
        button = findViewById(R.id.play);
        button.setOnClickListener(this);

        // Starts the polling loop immediately; it then reposts itself every 250 ms.
        handler.post(runnable);

        // Watching Settings.System with descendants lets volume changes made elsewhere, such as
        // the hardware keys, reach the seek bar.
        contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, settingsContentObserver);

        // The station choice reaches the service as a broadcast carrying the same index.
        sendBroadcast(new Intent(PlayingService.ACTION_CHANGE_CHANNEL)
                .putExtra("position", position));

        // With no network, any dismissal of the dialog, by button or otherwise, stops the service
        // and closes the screen.
        if (!U.isConnected(this)) {
            new MaterialDialog.Builder(this)
                    .title(R.string.network_error_title)
                    .content(R.string.network_error_message)
                    .negativeText(R.string.exit)
                    .dismissListener(di -> {
                        if (service != null)
                            service.exit();
                        finish();
                    })
                    .show();
        } else if (service != null) {
            updateUI();
        }
    }

    /**
     * Its Handler is created with the activity on the main thread, so onChange can update the seek
     * bar directly.
     */
    final ContentObserver settingsContentObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // This setProgress passes fromUser as false, so onProgressChanged does not write the
            // volume back.
            volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    };

    /**
     * A null service field leaves that view's previous text in place. The icon bypasses Glide's
     * disk and memory caches so each call fetches the current image, and the old drawable serves
     * as the placeholder to avoid a blank frame.
     */
    public void updateUI() {
        if (service != null) {
            if (service.nadaje != null)
                nadaje.setText("Nadaje: " + service.nadaje);
            if (service.audycja != null)
                audycja.setText(service.audycja);
            if (service.utwor != null)
                utwor.setText("Utwór: " + service.utwor);
            if (position >= 0 && service.icon_urls[position] != null)
                Glide.with(getApplicationContext())
                        .load(service.icon_urls[station.i])
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .dontAnimate()
                        .placeholder(kanal_image.getDrawable())
                        .into(kanal_image);
        }
    }

    /**
     * Polls the service rather than being notified, so the button labels lag real state by at most
     * about 250 ms.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            if (service != null) {
                // While playing the button shows the elapsed play time; any other state picks its
                // title from PlayingService.titles by index.
                button.setText(service.state == PlayingService.PLAYING ? service.timer.getElapsedTimeString() : getString(PlayingService.titles[service.state]));
                // Shows the recording timer only while the recording task is RUNNING; a finished
                // or absent task shows the fixed label.
                nagrywaj.setText(service.recording != null && service.recording.getStatus() == AsyncTask.Status.RUNNING ? service.recording.timer.getElapsedTimeString() : "Nagrywaj");
            }
            // Reposts whether or not a service is bound, so the loop keeps running until onDestroy
            // removes it.
            handler.postDelayed(this, 250L);
        }
    };

    @Override
    public void onServiceConnected(ComponentName n, IBinder b) {
        try {
            // The binder hands out the service through its getService(Player) method
            Method getService = b.getClass().getMethod("getService", Player.class);
            // The activity is passed so the service gets a reference to it. Any failure is
            // swallowed, and then create() never runs and the layout stays unset.
            service = (PlayingService) getService.invoke(b, this);
            create();
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName n) {
        // Clears the service's back-reference to this activity before dropping the service.
        service.player = null;
        service = null;
    }

    @Override
    public void onClick(View v) {
        try {
            // Each branch opens one of the station's URLs. Uri.parse throws on a null address and
            // launchUrl throws when no app can open it, and either case ends in the catch.
            if (v == ramowka)
                customTabsIntent.launchUrl(this, Uri.parse(station.ramowka));
            else if (v == pozdrowienia)
                customTabsIntent.launchUrl(this, Uri.parse(station.pozdrowienia));
            else if (v == czat)
                customTabsIntent.launchUrl(this, Uri.parse(station.czat));
            else if (v == lista)
                customTabsIntent.launchUrl(this, Uri.parse(station.lista));
            else if (v == nagrywaj)
                sendBroadcast(new Intent(PlayingService.ACTION_START_STOP_RECORDING));
            else if (v == button && service != null)
                service.startStop();
        } catch (Exception e) {
            // Shown for any exception raised by the branches above.
            Toast.makeText(this, "Brak adresu dla tego kanału", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onProgressChanged(SeekBar volume, int progress, boolean fromUser) {
        // Only drags by the user change the stream; programmatic updates from create and the
        // observer are ignored, which prevents a feedback loop.
        if (fromUser) {
            // Flags of 0 mean no system volume panel and no feedback sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar volume) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar volume) {
    }
}
