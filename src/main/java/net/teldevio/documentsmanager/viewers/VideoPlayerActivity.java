/*
 * Plays a video from a local file or network address on a SurfaceView, with overlay controls that
 * fade out on a timer. The player is built in the surface callback once the surface exists, using
 * a path taken from the launching intent's extras. The prepared callback restores position and
 * play state and starts a background thread that reports progress once a second. That thread and
 * the delayed hide threads never touch views; they post messages to two handlers, which update the
 * time label and seek bar or start the fade-out. Shared flags (isEditingSeekBar, isPlaying,
 * isPrepared and the progress thread's paused flag) decide when updates, seeks and fades take
 * effect, while lifecycle callbacks keep lastPosition and saved state for resuming.
 */
package net.teldevio.documentsmanager.viewers;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.tagmanager.Container;
import com.google.tagmanager.ContainerOpener;
import com.google.tagmanager.TagManager;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;

import net.teldevio.documentsmanager.DMApplication;
import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.download.DownloadingFile;
import net.teldevio.documentsmanager.filemanager.FFile;
import com.elrilor.front.SessionActivity;
import com.elrilor.front.CheckPasscodeActivity;
import net.teldevio.documentsmanager.views.Home;

/**
 * Extends SessionActivity; onResume hands it either a CheckPasscodeActivity or null, depending on
 * a stored preference.
 */
public class VideoPlayerActivity extends SessionActivity {
    private SurfaceView surfaceView;
    private Intent intent;
    private MediaPlayer mediaPlayer;
    static final String TAG = "SurfaceViewVideoViewActivity";
    /**
     * Length of the video in milliseconds, read in the prepared callback; the seek listener and
     * the progress thread both scale by it, and it stays 0 until then.
     */
    private int duration;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
    private View playImageButton;
    private View pauseImageButton;
    private View topBarRelativeLayout;
    private View bottomBarRelativeLayout;
    private SeekBar seekBar;
    /**
     * True only while the user drags the seek bar; it blocks handler updates and the fade-out, and
     * it lets onProgressChanged seek, so the handler's own setProgress calls never cause a seek.
     */
    private boolean isEditingSeekBar;
    private TextView durationTextView;
    private TextView currentPositionTimeTextView;
    /**
     * Replaced with a fresh instance in the prepared callback when this one is no longer alive,
     * since a Thread object can be started only once.
     */
    private VideoProgressThread videoProgressThread = new VideoProgressThread();
    /**
     * Set once the prepared callback runs; play and pause do nothing before that.
     */
    private boolean isPrepared;
    /**
     * -1 means no stored position; onPause and pause overwrite it, and the prepared callback seeks
     * to it when it is set.
     */
    private int lastPosition = -1;
    private SharedPreferences prefs;
    /**
     * Each animation instance is started on the pause button and both bars together; its listeners
     * switch the controls and the surface between the shown and hidden states.
     */
    private Animation fadeOutAnimation;
    private Animation fadeInAnimation;

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
    
    private ImageView castbox;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crittercism.initialize(getApplicationContext(), getResources().getString(R.string.crittercism_app_id));
        // On a device reporting Build.DEVICE "cdma_shadow", the orientation is locked to landscape
        // before any layout is set.
        if ("cdma_shadow".equals(Build.DEVICE)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Mode 0 is the private mode; onResume reads the passcodeLock flag from these preferences.
        prefs = getSharedPreferences("dm_preferences", 0);

        // Both layouts must supply every view id looked up below, because each result is cast and
        // used without a null check.
        if (!DMApplication.isPremium()) {
            setContentView(R.layout.video_player_activity);
        } else {
            setContentView(R.layout.video_player_activity_premium);
        }

        intent = getIntent();
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceView.setKeepScreenOn(true);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        currentPositionTimeTextView = (TextView) findViewById(R.id.currentPositionTimeTextView);
        durationTextView = (TextView) findViewById(R.id.durationTextView);
        bottomBarRelativeLayout = findViewById(R.id.bottomBarRelativeLayout);
        topBarRelativeLayout = findViewById(R.id.topBarRelativeLayout);
        playImageButton = findViewById(R.id.playImageButton);
        pauseImageButton = findViewById(R.id.pauseImageButton);
        final TextView videoName = (TextView) findViewById(R.id.videoName);

        // The listener is a field set up by the instance initialiser, so it already exists when
        // onCreate runs.
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        final SurfaceHolder holder = surfaceView.getHolder();

        // setType is deprecated since Honeycomb
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The display size gives a first surface size before the video's own size is known;
        // setSurfaceViewLayoutParams replaces it once the player is prepared.
        Display display = getWindowManager().getDefaultDisplay();
        final int width = display.getWidth();
        final int height = display.getHeight();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            holder.setFixedSize(width, height);
            surfaceView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        } else {
            // In portrait the display width and height are swapped and the height becomes width /
            // 1.77: for a 720 by 1280 display the surface is 1280 by 406 (720 / 1.77 = 406.8,
            // truncated).
            holder.setFixedSize(height, (int) (width / 1.77));
            surfaceView.setLayoutParams(new LinearLayout.LayoutParams(height, (int) (width / 1.77)));
        }

        // The player is created only once the surface exists, because setDisplay needs a live
        // holder, and it is released when the surface is destroyed.
        holder.addCallback(new SurfaceHolder.Callback() {
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            public void surfaceCreated(SurfaceHolder holder) {
                // Extras are checked in a fixed order: a "file" FFile gives its full path, then a
                // "downloadingFile" gives its URL, then "videoPath" with "videoName", which must
                // both be present; with none of them videoPath stays null.
                String videoPath = null;
                if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("file")) {
                    FFile file = (FFile) intent.getExtras().get("file");
                    videoPath = file.getFullPath();

                    videoName.setText(file.getName());
                } else if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("downloadingFile")) {
                    DownloadingFile file = (DownloadingFile) intent.getExtras().get("downloadingFile");
                    videoPath = file.getUrl();
                    videoName.setText(file.getName());
                } else if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("videoPath") && intent.getExtras().containsKey("videoName")) {
                    videoPath = intent.getExtras().getString("videoPath");
                    videoName.setText(intent.getExtras().getString("videoName"));
                }

                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDisplay(holder);
                    // Network URLs go to the player as strings; anything else is opened as a local
                    // file and handed over as a descriptor covering the whole file, from offset 0
                    // to its length.
                    if (URLUtil.isNetworkUrl(videoPath)) {
                        mediaPlayer.setDataSource(videoPath);
                    } else {
                        File mediafile = new File(videoPath);
                        FileInputStream fin = new FileInputStream(mediafile);
                        mediaPlayer.setDataSource(fin.getFD(), 0, mediafile.length());
                        // the player keeps its own copy of the descriptor
                        fin.close();
                    }
                    // prepare() is the blocking form, so the source has been read by the time it
                    // returns; any exception from player creation up to here is only printed.
                    mediaPlayer.prepare();

                    // The prepared callback sizes the surface to the video, shows the duration and
                    // restores the position: lastPosition first, then the saved-state position,
                    // which wins because it seeks later.
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mp) {
                            isPrepared = true;

                            duration = mediaPlayer.getDuration();
                            setSurfaceViewLayoutParams();
                            durationTextView.setText(formatTime(duration));

                            if (lastPosition != -1) {
                                mediaPlayer.seekTo(lastPosition);
                            }
                            // Both keys are needed; they come from onSaveInstanceState, and the
                            // saved isPlaying replaces the current value.
                            if (savedInstanceState != null && savedInstanceState.containsKey("currentPosition") && savedInstanceState.containsKey("isPlaying")) {
                                isPlaying = savedInstanceState.getBoolean("isPlaying");

                                mediaPlayer.seekTo(savedInstanceState.getInt("currentPosition"));
                                currentPositionTimeTextView.setText(formatTime(savedInstanceState.getInt("currentPosition")));
                            }

                            // isPlaying starts true, so playback begins on its own unless saved
                            // state or an earlier pause cleared it; when paused, the play button
                            // and both bars stay visible.
                            if (isPlaying) {
                                mediaPlayer.start();
                            } else {
                                pauseImageButton.setVisibility(View.GONE);
                                playImageButton.setVisibility(View.VISIBLE);
                                topBarRelativeLayout.setVisibility(View.VISIBLE);
                                bottomBarRelativeLayout.setVisibility(View.VISIBLE);
                            }

                            // Starts progress reporting only if no reporter thread is running,
                            // using a new object because a finished thread cannot be restarted.
                            if (!videoProgressThread.isAlive()) {
                                videoProgressThread = new VideoProgressThread();
                                try {
                                    videoProgressThread.start();
                                } catch (Exception e) {
                                }
                            }

                        }
                    });

                    // When the video ends, the activity closes.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            VideoPlayerActivity.this.finish();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The player is released together with the surface; surfaceCreated builds a new one if
            // the surface comes back.
            public void surfaceDestroyed(SurfaceHolder holder) {
                mediaPlayer.release();
            }
        });

        // During the fade-out the pause button and seek bar are disabled; when it ends the
        // controls are gone and the surface becomes clickable, so a tap can bring them back.
        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_anim);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                pauseImageButton.setClickable(false);
                seekBar.setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                pauseImageButton.setVisibility(View.GONE);
                topBarRelativeLayout.setVisibility(View.GONE);
                bottomBarRelativeLayout.setVisibility(View.GONE);
                surfaceView.setClickable(true);
                surfaceView.setEnabled(true);
            }
        });

        // Schedules the first automatic hide 1.5 seconds after creation; it only takes effect if
        // the video is playing at that moment.
        new WaitThread(1500).start();

        // The fade-in shows the controls at its start but re-enables them only at its end, when
        // the surface stops taking clicks until the next fade-out.
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_anim);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                pauseImageButton.setVisibility(View.VISIBLE);
                topBarRelativeLayout.setVisibility(View.VISIBLE);
                bottomBarRelativeLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                pauseImageButton.setClickable(true);
                seekBar.setEnabled(true);
                surfaceView.setClickable(false);
                surfaceView.setEnabled(false);
            }
        });

        // Returning false leaves the touch unconsumed, so the surface's normal click handling
        // still reaches the click listener below.
        surfaceView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // A tap fades the controls in and schedules a hide in 2 seconds; making the surface
        // unclickable stops repeat taps until the fade-out ends.
        surfaceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pauseImageButton.startAnimation(fadeInAnimation);
                topBarRelativeLayout.startAnimation(fadeInAnimation);
                bottomBarRelativeLayout.startAnimation(fadeInAnimation);
                new WaitThread(2000).start();
                v.setClickable(false);
            }
        });

        // Ask the audio player to pause while a video is playing
        Intent pauseAudioIntent = new Intent("com.app.downloadmanager.pauseaudioplayer");
        this.sendBroadcast(pauseAudioIntent);

        // The castbox icon starts hidden and is shown only by the tag container check below.
        castbox = (ImageView) findViewById(R.id.castbox_icon);
        castbox.setVisibility(View.GONE);
        castbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resolves the path with the same extra order as surfaceCreated but falls back to
                // an empty string rather than null; the click is sent as an analytics event before
                // Home.showCastboxApp is called.
                String videoPath = "";
                if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("file")) {
                    FFile file = (FFile) intent.getExtras().get("file");
                    videoPath = file.getFullPath();
                } else if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("downloadingFile")) {
                    DownloadingFile file = (DownloadingFile) intent.getExtras().get("downloadingFile");
                    videoPath = file.getUrl();
                } else if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("videoPath") && intent.getExtras().containsKey("videoName")) {
                    videoPath = intent.getExtras().getString("videoPath");
                }

                EasyTracker.getInstance((DMApplication) getApplication()).send(MapBuilder.createEvent("videoplayer", "castbox_app", "click", (long) 0).build());
                Home.showCastboxApp(getApplicationContext(), videoPath, "video");
            }
        });
        
        // For non-premium users the icon is shown when the container's CASTBOX_ENABLED value is
        // "YES"; premium users also need Home.appInstalled to report the package. Any exception
        // leaves the icon hidden.
        if (!DMApplication.isPremium()) {
          try {
              TagManager tagManager = TagManager.getInstance((DMApplication) getApplication());
              ContainerOpener.ContainerFuture cFuture;
              cFuture = ContainerOpener.openContainer(tagManager, "GTM-XXXXXX", ContainerOpener.OpenType.PREFER_NON_DEFAULT, null);
              // The container is fetched inside onCreate; a null result leaves the icon hidden.
              Container container = cFuture.get();
              if (container != null && container.getString("CASTBOX_ENABLED").length() > 0 && container.getString("CASTBOX_ENABLED").equals("YES")) {
                  castbox.setVisibility(View.VISIBLE);
              }
          } catch (Exception e) {
              e.printStackTrace();
          }
      } else {
          try {
              TagManager tagManager = TagManager.getInstance((DMApplication) getApplication());
              ContainerOpener.ContainerFuture cFuture;
              cFuture = ContainerOpener.openContainer(tagManager, "GTM-XXXXXX", ContainerOpener.OpenType.PREFER_NON_DEFAULT, null);
              Container container = cFuture.get();
              if (container != null && container.getString("CASTBOX_ENABLED").length() > 0 && container.getString("CASTBOX_ENABLED").equals("YES")) {
                  if (Home.appInstalled(getApplicationContext(), "com.ixravel.castbox")) {
                      castbox.setVisibility(View.VISIBLE);
                  }
              }
          } catch (Exception e) {
              e.printStackTrace();
          }
      }
        
        // The window flag keeps the screen on, alongside the surface's own keep-screen-on setting.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Formats milliseconds as mm:ss, or hh:mm:ss when there is at least one whole hour, padding
     * each part to two digits. For 75000 ms this gives 15 seconds and 1 minute, so "1:15" and then
     * "01:15". For 3725000 ms it gives 5 seconds, 2 minutes and 1 hour, so "02:05" and then
     * "01:02:05". Hours wrap at 24, so 25 hours shows as 01.
     */
    public String formatTime(int duration) {
        int countSeconds = duration / 1000 % 60;
        int countMinutes = duration / (60 * 1000) % 60;
        int countHours = duration / (60 * 60 * 1000) % 24;

        String kDuration;
        // A single-digit part gets a leading zero: seconds are padded while the string is built,
        // minutes by prefixing the whole string.
        if (String.valueOf(countSeconds).length() == 1) {
            kDuration = countMinutes + ":0" + countSeconds;
        } else {
            kDuration = countMinutes + ":" + countSeconds;
        }

        if (String.valueOf(countMinutes).length() == 1) {
            kDuration = "0" + kDuration;
        }

        if (countHours > 0) {
            if (String.valueOf(countHours).length() == 1) {
                kDuration = "0" + countHours + ":" + kDuration;
            } else {
                kDuration = countHours + ":" + kDuration;
            }
        }

        return kDuration;
    }

    /**
     * Progress is treated as a percentage of the duration, both here and in the progress thread.
     */
    private final SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Ending a drag lets handler updates through again and schedules a hide after one second.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isEditingSeekBar = false;
            new WaitThread(1000).start();
        }

        // Starting a drag cancels any running fade so the bars cannot vanish mid-drag, then shows
        // the bars with whichever button matches the player's state.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isEditingSeekBar = true;
            pauseImageButton.clearAnimation();
            topBarRelativeLayout.clearAnimation();
            bottomBarRelativeLayout.clearAnimation();
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    playImageButton.setVisibility(View.GONE);
                    pauseImageButton.setVisibility(View.VISIBLE);
                } else {
                    pauseImageButton.setVisibility(View.GONE);
                    playImageButton.setVisibility(View.VISIBLE);
                }
                topBarRelativeLayout.setVisibility(View.VISIBLE);
                bottomBarRelativeLayout.setVisibility(View.VISIBLE);

            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Seeks only during a user drag. Progress maps to milliseconds as duration * progress
            // / 100, so 25 on a 200000 ms video seeks to 50000 ms.
            if (isEditingSeekBar) {
                try {
                    mediaPlayer.seekTo((int) (duration * progress / 100.));
                    currentPositionTimeTextView.setText(formatTime(mediaPlayer.getCurrentPosition()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Created while the activity is being constructed, so it handles the progress thread's
     * messages on that thread; it moves the time label and seek bar only while the video plays and
     * no drag is in progress.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                if (mediaPlayer != null && !isEditingSeekBar) {
                    if (mediaPlayer.isPlaying()) {
                        currentPositionTimeTextView.setText(formatTime(mediaPlayer.getCurrentPosition()));
                        // arg1 carries the percentage computed by VideoProgressThread.
                        seekBar.setProgress(msg.arg1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Posts the playback progress (in percent) to the handler once a second
    class VideoProgressThread extends Thread {
        /**
         * Once this is set, the loop below ends and the thread finishes, and clearing it again
         * does not revive that thread. WaitThread also reads it, so no hide is requested while the
         * activity is paused.
         */
        boolean paused = false;

        @Override
        public void run() {
            super.run();
            while (!paused) {
                try {
                    Thread.sleep(1000);
                    if (!paused) {
                        Message message = handler.obtainMessage();
                        // Position over duration as a percentage, truncated: 50000 of 200000 ms
                        // gives 25.
                        message.arg1 = (int) (((float) mediaPlayer.getCurrentPosition() / duration) * 100);
                        handler.sendMessage(message);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Hides the controls after the given delay
    class WaitThread extends Thread {

        private int waitTime;

        /**
         * waitTime is the delay in milliseconds before the hide message is sent.
         */
        public WaitThread(int waitTime) {
            this.waitTime = waitTime;
        }

        @Override
        public void run() {
            super.run();
            try {
                sleep(waitTime);
                // waitHandler does not read the 12; any message triggers its check.
                if (!videoProgressThread.paused) {
                    waitHandler.sendEmptyMessage(12);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the fade-out only if the video is still playing and no drag is in progress, so a pause
     * or drag during the delay keeps the controls shown.
     */
    @SuppressLint("HandlerLeak")
    private final Handler waitHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                if (mediaPlayer.isPlaying() && !isEditingSeekBar) {
                    pauseImageButton.startAnimation(fadeOutAnimation);
                    topBarRelativeLayout.startAnimation(fadeOutAnimation);
                    bottomBarRelativeLayout.startAnimation(fadeOutAnimation);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Only writes "refresh" to standard output.
     */
    public void intercept(View v) {
        System.out.println("refresh");
    }

    @Override
    public void onPause() {
        try {
            // The position is kept for the prepared callback to seek to if the player is rebuilt;
            // a released or missing player leaves the old value in place.
            lastPosition = mediaPlayer.getCurrentPosition();
        } catch (Exception e) {

        }
        // Stops progress reporting and blocks pending hides; the two Home flags are static and are
        // set on every pause.
        videoProgressThread.paused = true;
        Home.isAdShowenNewLogic = true;
        Home.isInterruptionThirdLogic = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        // The passcodeLock preference decides whether SessionActivity is given a
        // CheckPasscodeActivity or null.
        if (prefs.getBoolean("passcodeLock", false)) {
            setLoginActivity(new CheckPasscodeActivity());
        } else {
            setLoginActivity(null);
        }
        // Clearing the flag lets hides through again; progress reporting resumes only when the
        // prepared callback starts a new thread.
        videoProgressThread.paused = false;
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Position and isPlaying are read back in the prepared callback; with no usable player
        // nothing is saved.
        try {
            outState.putInt("currentPosition", mediaPlayer.getCurrentPosition());
            outState.putBoolean("isPlaying", isPlaying);
        } catch (Exception e) {
        }
    }

    /**
     * Defaults to true, so the video starts as soon as it is prepared.
     */
    private boolean isPlaying = true;

    /**
     * Starts playback, shows the pause button and both bars, and queues a hide after 100 ms so the
     * controls fade out almost at once while playing.
     */
    public void play(View view) {
        if (mediaPlayer != null && isPrepared) {
            mediaPlayer.start();
            isPlaying = true;

            pauseImageButton.clearAnimation();
            topBarRelativeLayout.clearAnimation();
            bottomBarRelativeLayout.clearAnimation();
            playImageButton.setVisibility(View.GONE);
            pauseImageButton.setVisibility(View.VISIBLE);
            topBarRelativeLayout.setVisibility(View.VISIBLE);
            bottomBarRelativeLayout.setVisibility(View.VISIBLE);

            new WaitThread(100).start();
        }
    }

    /**
     * Pauses, stores the position in lastPosition for a later rebuild and leaves the controls
     * shown; no hide is scheduled, and waitHandler would skip one anyway while the player is not
     * playing.
     */
    public void pause(View view) {
        if (mediaPlayer != null && isPrepared) {
            mediaPlayer.pause();
            try {
                lastPosition = mediaPlayer.getCurrentPosition();
            } catch (Exception e) {

            }
            isPlaying = false;

            pauseImageButton.clearAnimation();
            topBarRelativeLayout.clearAnimation();
            bottomBarRelativeLayout.clearAnimation();
            pauseImageButton.setVisibility(View.GONE);
            playImageButton.setVisibility(View.VISIBLE);
            topBarRelativeLayout.setVisibility(View.VISIBLE);
            bottomBarRelativeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Delegates to the activity's normal back handling.
     */
    public void back(View view) {
        onBackPressed();
    }

    /**
     * Resizes the surface to the video's aspect ratio within the screen. Portrait uses the
     * DMApplication screen sizes as given, and landscape swaps the two values. Zero video sizes,
     * or an unavailable player, leave the layout unchanged.
     */
    private void setSurfaceViewLayoutParams() {
        int videoWidth = 0;
        int videoHeight = 0;
        if (mediaPlayer != null) {

            try {
                videoWidth = mediaPlayer.getVideoWidth();
                videoHeight = mediaPlayer.getVideoHeight();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            if (videoWidth != 0 && videoHeight != 0) {
                int currentWidth;
                int currentHeight;

                LinearLayout.LayoutParams lp;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    currentWidth = DMApplication.getScreenWidth();
                    currentHeight = DMApplication.getScreenHeight();
                } else {
                    currentWidth = DMApplication.getScreenHeight();
                    currentHeight = DMApplication.getScreenWidth();
                }

                // A video larger than the screen on either side is shrunk by the ratio on the
                // screen's shorter side. For 1920 by 1080 on 720 by 1280, the width is the shorter
                // side, so the ratio is 1920 / 720 = 2.667, giving 720 by 405.
                if (videoHeight > currentHeight || videoWidth > currentWidth) {
                    float percentTemp;
                    if (currentWidth > currentHeight) {
                        percentTemp = (float) videoHeight / currentHeight;
                    } else {
                        percentTemp = (float) videoWidth / currentWidth;
                    }

                    lp = new LinearLayout.LayoutParams((int) (videoWidth / percentTemp), (int) (videoHeight / percentTemp));
                } else if (videoHeight < currentHeight || videoWidth < currentWidth) {
                    float percentTemp;
                    if (videoHeight > videoWidth) {
                        percentTemp = (float) currentHeight / videoHeight;
                    } else {
                        percentTemp = (float) currentWidth / videoWidth;
                    }

                    lp = new LinearLayout.LayoutParams((int) (videoWidth * percentTemp), (int) (videoHeight * percentTemp));
                } else {
                    lp = new LinearLayout.LayoutParams(videoWidth, videoHeight);
                }

                surfaceView.setLayoutParams(lp);
            }
        }
    }

    /**
     * Recomputes the surface size for the new orientation whenever the configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setSurfaceViewLayoutParams();
    }
}
