/*
 * Lists the songs held by a running AudioPlayerService and returns the tapped position to the
 * caller. onStart starts and binds the service. The title, adapter and click handler are set only
 * once onServiceConnected fires, and onStop unbinds when bound. The activity registers itself as
 * the service's listener, so a file change or the end of playback redraws the rows. A tap finishes
 * with RESULT_OK and the index in the "current" extra; back finishes without setting a result.
 */
package net.teldevio.documentsmanager.viewers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import net.teldevio.documentsmanager.DMApplication;
import net.teldevio.documentsmanager.R;
import com.elrilor.front.SessionActivity;
import com.elrilor.front.CheckPasscodeActivity;

public class PlaylistActivity extends SessionActivity implements
        AudioPlayerService.OnAudioValuesChangeListener {

    private SharedPreferences prefs;
    private SongsAdapter songsAdapter;
    private ListView playlist;
    private List<Song> files = new ArrayList<Song>();

    private TextView collectionNameTextView;

    /**
     * Set on connect and cleared on disconnect or unbind, so onStop calls unbindService only when
     * a binding exists.
     */
    private boolean mBound = false;
    private static AudioPlayerService mService;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            System.out.println("onServiceConnected");
            AudioPlayerService.AudioPlayerBinder binder = (AudioPlayerService.AudioPlayerBinder) service;
            mService = binder.getService();
            mBound = true;
            // The title, list contents and row layout all wait for the service, so the list is
            // empty until this callback runs.
            collectionNameTextView.setText(mService.getCollectionName());

            // The adapter is built on the service's own list, and the notify calls in the listener
            // methods redraw it from that list.
            files = mService.getSongs();
            if (!net.teldevio.documentsmanager.DMApplication.isPremium()) {
                songsAdapter = new SongsAdapter(PlaylistActivity.this,
                        R.layout.audio_playlist_item, files);
            } else {
                songsAdapter = new SongsAdapter(PlaylistActivity.this,
                        R.layout.audio_playlist_item_premium, files);
            }
            // Registered after songsAdapter exists, because onAudioFileChange and onFinishPlaying
            // call notifyDataSetChanged on it.
            mService.setOnAudioValuesChangeListener(PlaylistActivity.this);
            playlist.setAdapter(songsAdapter);
            playlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    Intent i = new Intent();
                    // The position is an index into the service's song list, and the caller reads
                    // it from the "current" extra.
                    i.putExtra("current", position);
                    setResult(Activity.RESULT_OK, i);
                    finish();
                }

            });

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
            System.out.println("onServiceDisconnected");
        }
    };

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
        // Bind to AudioPlayerService
        Intent intent = new Intent(this, AudioPlayerService.class);
        // Starting as well as binding keeps the service running after onStop unbinds.
        startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
        // Unbind from the service
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crittercism.initialize(getApplicationContext(), getResources()
                .getString(R.string.crittercism_app_id));
        if (!net.teldevio.documentsmanager.DMApplication.isPremium()) {
            setContentView(R.layout.playlist_activity);
        } else {
            setContentView(R.layout.playlist_activity_premium);
        }
        prefs = getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
        playlist = (ListView) findViewById(R.id.playlist);
        collectionNameTextView = (TextView) findViewById(R.id.collectionNametextView);
        /**
         * Animation for playlist
         */
        AnimationSet set = new AnimationSet(true);

        // Each row fades in over 50 ms while sliding down from one row height above over 100 ms;
        // the 0.5 delay starts each row half an animation length after the one before.
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        set.addAnimation(animation);

        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(100);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(
                set, 0.5f);
        playlist.setLayoutAnimation(controller);

    }

    @Override
    protected void onResume() {
        // A passcode screen guards this activity only when the "passcodeLock" preference is true,
        // chosen before super.onResume() runs.
        if (prefs.getBoolean("passcodeLock", false))
            setLoginActivity(new CheckPasscodeActivity());
        else
            setLoginActivity(null);

        super.onResume();
    }

    public void back(View view) {
        onBackPressed();
    }

    @Override
    public void onAudioProgress(int percent, int currentTimeMilliSecond) {

    }

    @Override
    public void onAudioFileChange(Song song) {
        // A file change can move the playing flag to another song, so every row is redrawn.
        songsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFinishPlaying() {
        songsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onServiceStop() {

    }

    @Override
    public void onPlaying() {

    }

    /**
     * Returns to the player simply by finishing this activity.
     */
    public void showPlayer(View view) {
        onBackPressed();
    }

}
