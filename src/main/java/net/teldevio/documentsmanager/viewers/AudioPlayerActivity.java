/*
 * Shows and controls audio playback that runs in AudioPlayerService, mirroring the service's
 * callbacks in a seek bar, time labels, title, thumbnail and play/pause buttons. onStart starts
 * and binds the service. The connection callback then either hands the service the song list from
 * the launching intent or shows the song the service is already playing, registers this activity
 * as its listener, and removes the foreground notification. onStop restores that notification
 * while audio is playing, then unbinds. Repeat and shuffle choices are stored in the
 * "dm_preferences" shared preferences, and a pick made in PlaylistActivity comes back through
 * onActivityResult.
 */
package net.teldevio.documentsmanager.viewers;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.tagmanager.Container;
import com.google.tagmanager.ContainerOpener;
import com.google.tagmanager.TagManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.teldevio.documentsmanager.DMApplication;
import net.teldevio.documentsmanager.R;
import com.elrilor.front.SessionActivity;
import net.teldevio.documentsmanager.viewers.AudioPlayerService.AudioPlayerBinder;
import com.elrilor.front.CheckPasscodeActivity;
import net.teldevio.documentsmanager.views.Home;

public class AudioPlayerActivity extends SessionActivity implements AudioPlayerService.OnAudioValuesChangeListener,
		SeekBar.OnSeekBarChangeListener {

	/**
	 * Set from the binder in onServiceConnected and used by every button handler, so those
	 * handlers need a completed binding. Being static, it keeps the last bound service across
	 * activity instances.
	 */
	private static AudioPlayerService mService;
	private SeekBar seekBar;
	private TextView currentTime;
	private TextView duration;
	private ImageView play;
	private ImageView pause;
	/**
	 * True only between onStartTrackingTouch and onStopTrackingTouch, so progress set by
	 * onAudioProgress is not sent back to the service as a seek.
	 */
	private boolean isEditingSeekBar;
	private TextView songName;
	private TextView playlistName;
	private Song currentSong;
	private SimpleDateFormat timeFormat;
	private boolean isInShuffleMode;
	/**
	 * Cycles through 0, 1 and 2; updateRepeatModeButton shows repeat, repeat active and repeat-one
	 * active icons for these values.
	 */
	private int repeatMode;
	private static final int PLAYLIST_REQUEST_CODE = 1221;
	private ImageView repeatModeButton;
	private CheckBox shuffleModeButton;
	private SharedPreferences prefs;
	private TextView collectionNameTextView;
	private ImageView thumbImageView;
	private String collectionName;
	private List<Song> songs;
	private LinearLayout bannerView;
	private AdView adView;
	/**
	 * Recomputed in onCreate from the "from_remoteview" extra; when true, back opens Home instead
	 * of finishing.
	 */
	private boolean fromRemoteView = true;
	private ImageView castbox;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only a marker is stored, but it makes savedInstanceState non-null on recreation, so
		// onCreate skips the intent's song list and the connection shows the service's current
		// song instead of restarting playback.
		outState.putBoolean("isSet", true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Crittercism.initialize(getApplicationContext(), getResources().getString(R.string.crittercism_app_id));
		// Both layouts must supply the view ids looked up below; bannerView is null-checked in
		// onResume, so a layout may omit it.
		if (!DMApplication.isPremium()) {
			setContentView(R.layout.audio_player_activity);
		} else {
			setContentView(R.layout.audio_player_activity_premium);
		}
		prefs = getSharedPreferences("dm_preferences", 0);
		Intent intent = getIntent();
		// The list is read only on first creation and only when all three extras exist; "current"
		// is an index into "songs", so current=2 selects the third song.
		if (savedInstanceState == null && intent != null && intent.getExtras() != null && intent.getExtras().containsKey("songs")
				&& intent.getExtras().containsKey("current") && intent.getExtras().containsKey("collectionName")) {
			Bundle bundle = intent.getExtras();
			songs = (List<Song>) bundle.get("songs");
			currentSong = songs.get(bundle.getInt("current"));
			collectionName = intent.getExtras().getString("collectionName");
		}


		if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("from_remoteview")) {
			fromRemoteView = true;
		} else {
			fromRemoteView = false;
		}

		// Example: 95000 ms formats as "01:35".
		timeFormat = new SimpleDateFormat("mm:ss");
		// play times are formatted as offsets from the epoch, so no local offset
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		prefs = getSharedPreferences("dm_preferences", 0);
		// The modes are read before updateRepeatModeButton and updateShuffleModeButton run, so the
		// buttons show the stored state.
		repeatMode = prefs.getInt("audioplayer_repeat_mode_prefrences_name", 0);
		isInShuffleMode = prefs.getBoolean("shuffle_mode_prefrences_name", false);
		play = (ImageView) findViewById(R.id.play);
		pause = (ImageView) findViewById(R.id.pause);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		songName = (TextView) findViewById(R.id.songName);
		playlistName = (TextView) findViewById(R.id.playlistName);
		duration = (TextView) findViewById(R.id.duration);
		currentTime = (TextView) findViewById(R.id.currentTime);
		repeatModeButton = (ImageView) findViewById(R.id.repeatModeButton);
		shuffleModeButton = (CheckBox) findViewById(R.id.shuffleModeButton);
		collectionNameTextView = (TextView) findViewById(R.id.collectionNametextView);
		thumbImageView = (ImageView) findViewById(R.id.thumbImageView);
		bannerView = (LinearLayout) findViewById(R.id.bannerView);

		seekBar.setOnSeekBarChangeListener(this);
		updateRepeatModeButton();
		updateShuffleModeButton();

		castbox = (ImageView)findViewById( R.id.castbox_icon );
		// Hidden by default; it becomes visible only when the tag manager container's
		// "CASTBOX_ENABLED" value is "YES". Premium users also need the checked package to be
		// installed.
		castbox.setVisibility( View.GONE );
		castbox.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				EasyTracker easyTracker = EasyTracker.getInstance((DMApplication) getApplication());
				easyTracker.send( MapBuilder
						.createEvent( "downloads", "castbox_app", "click", 0L )
						.build() );
				// Logs an analytics event, then passes the current song's full path to
				// Home.showCastboxApp with the "music" type.
				Home.showCastboxApp( getApplicationContext(), currentSong.getFullPath(), "music" );
			}
		} );

		if ( !DMApplication.isPremium() ) {
			try {
				TagManager tagManager = TagManager.getInstance((DMApplication) getApplication());
				ContainerOpener.ContainerFuture containerFuture = ContainerOpener.openContainer(tagManager, "GTM-XXXXXX", ContainerOpener.OpenType.PREFER_NON_DEFAULT, null);
				// get() waits for the container before continuing. Any exception in this block is
				// only printed, and the icon stays hidden.
				Container container = containerFuture.get();
				if ( container != null )
				{
					String isEnabledStr = container.getString("CASTBOX_ENABLED");
					if ( isEnabledStr.length() > 0 && isEnabledStr.equals( "YES" ) ) {
						castbox.setVisibility( View.VISIBLE );
					}
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		} else {
			try {
				TagManager tagManager = TagManager.getInstance((DMApplication) getApplication());
				ContainerOpener.ContainerFuture containerFuture = ContainerOpener.openContainer(tagManager, "GTM-XXXXXX", ContainerOpener.OpenType.PREFER_NON_DEFAULT, null);
				Container container = containerFuture.get();
				if ( container != null ) {
					String isEnabledStr = container.getString("CASTBOX_ENABLED");
					if ( isEnabledStr.length() > 0 && isEnabledStr.equals( "YES" ) ) {
						// On premium, the flag alone is not enough: the package must also be
						// installed before the icon is shown.
						if ( Home.appInstalled( getApplicationContext(), "com.ixravel.castbox" ) ) {
							castbox.setVisibility( View.VISIBLE );
						}
					}
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		// The "passcodeLock" preference decides whether CheckPasscodeActivity is the login
		// activity; this is set before super.onResume runs.
		if (prefs.getBoolean("passcodeLock", false)) {
			setLoginActivity(new CheckPasscodeActivity());
		} else
			setLoginActivity(null);
		super.onResume();
		// Each non-premium resume destroys any earlier AdView and builds a fresh banner in
		// bannerView. Premium users get an emptied container.
		if ( !DMApplication.isPremium() && bannerView != null ) {
			if ( adView != null ) {
				adView.destroy();
			}
			adView = new AdView(this);
			adView.setAdSize( AdSize.BANNER );
			adView.setAdUnitId( getResources().getString( R.string.AD_UNIT_ID ) );
			bannerView.removeAllViews();
			bannerView.addView( adView );
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(getResources().getString(R.string.adMobTestDeviceID)).build();
			adView.loadAd(adRequest);
		} else if ( bannerView != null ) {
			bannerView.removeAllViews();
		}
	}

	/**
	 * The result returns to onActivityResult with PLAYLIST_REQUEST_CODE.
	 */
	public void showPplaylist(View view) {
		Intent intent = new Intent(this, PlaylistActivity.class);
		startActivityForResult(intent, PLAYLIST_REQUEST_CODE);

	}

	@Override
	public void onStart() {
		super.onStart();
		System.out.println("onStart");

		EasyTracker.getInstance(this).activityStart( this );
		Intent intent = new Intent(this, AudioPlayerService.class);
		// Starting the service before binding keeps it alive after unbindService in onStop. A
		// service that is only bound with BIND_AUTO_CREATE would end once its last client unbinds.
		startService(intent);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

	}

	@Override
	public void onStop() {
		super.onStop();
		System.out.println("onStop");
		EasyTracker.getInstance(this).activityStop(this);
		// Only acts when bound. If audio is still playing, the foreground notification is started
		// before unbinding so playback keeps a visible notification; onServiceConnected removes it
		// again.
		if (mBound) {
			if (!mService.isPaused())
				mService.startForgroundNotification();
			unbindService(mConnection);
			mBound = false;
		}
	}

	public void back(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		if (!fromRemoteView) {
			super.onBackPressed();
		} else {
			startActivity(new Intent(getApplicationContext(), Home.class));
		}
	}

	public void play(View view) {

		// The buttons are swapped at once rather than waiting for onPlaying or onFinishPlaying.
		play.setVisibility(View.GONE);
		pause.setVisibility(View.VISIBLE);
		mService.resume();
	}

	public void pause(View view) {

		pause.setVisibility(View.GONE);
		play.setVisibility(View.VISIBLE);
		mService.pause();
	}

	public void previous(View view) {

		mService.previous();
	}

	public void next(View view) {
		mService.next();
	}

	public void editRepeatMode(View view) {
		System.out.println("editRepeatMode");
		// Wraps after 2, for example 2 becomes 3 and then 3 % 3 = 0. commit() writes the
		// preference synchronously.
		repeatMode++;
		repeatMode %= 3;
		Editor editor = prefs.edit();
		editor.putInt("audioplayer_repeat_mode_prefrences_name", repeatMode);
		editor.commit();
		updateRepeatModeButton();
	}

	private void updateRepeatModeButton() {
		System.out.println("repeatMode=" + repeatMode);
		switch (repeatMode) {
			case 0:
				if ( !DMApplication.isPremium() ) {
					repeatModeButton.setImageResource( R.drawable.audioplayer_trackmode_repeat );
				} else {
					repeatModeButton.setImageResource( R.drawable.premium_audioplayer_trackmode_repeat );
				}
				break;
			case 1:
				if ( !DMApplication.isPremium() ) {
					repeatModeButton.setImageResource( R.drawable.audioplayer_trackmode_repeat_active );
				} else {
					repeatModeButton.setImageResource( R.drawable.premium_audioplayer_trackmode_repeat_active );
				}
				break;
			case 2:
				if ( !DMApplication.isPremium() ) {
					repeatModeButton.setImageResource( R.drawable.audioplayer_trackmode_repeatone_active );
				} else {
					repeatModeButton.setImageResource( R.drawable.premium_audioplayer_trackmode_repeatone_active );
				}
				break;
			default:
				break;
		}
	}

	public void editShuffleMode(View view) {
		System.out.println("editShuffleMode");
		// Flips the flag and stores it under the key onCreate reads, then syncs the checkbox.
		isInShuffleMode = !isInShuffleMode;
		Editor editor = prefs.edit();
		editor.putBoolean("shuffle_mode_prefrences_name", isInShuffleMode);
		editor.commit();
		updateShuffleModeButton();
	}

	private void updateShuffleModeButton() {
		shuffleModeButton.setChecked(isInShuffleMode);
	}

	@Override
	public void onAudioProgress(int percent, int currentTime) {
		// percent sets the seek bar directly, and currentTime is a millisecond position formatted
		// as mm:ss.
		seekBar.setProgress(percent);
		this.currentTime.setText(timeFormat.format(new Date(currentTime)));
	}

	@Override
	public void onAudioFileChange(Song song) {
		// A new song is treated as already playing, so pause is shown and progress resets to zero.
		pause.setVisibility(View.VISIBLE);
		play.setVisibility(View.GONE);
		seekBar.setProgress(0);
		currentSong = song;
		String name = currentSong.getTitle();
		if (name == null)
			name = getResources().getString(R.string.unknown);
		songName.setText(name);
		String artist = currentSong.getArtist();
		String album = currentSong.getAlbum();
		String playlistName;
		// Builds the subtitle from whatever is known. Artist "A" with album "B" gives "A-B", album
		// alone gives "B", artist alone gives "A", and neither gives the unknown string.
		if (album != null) {
			if (artist != null) {
				playlistName = artist + "-" + album;
			} else
				playlistName = album;
		} else if (artist != null)
			playlistName = artist;
		else
			playlistName = getResources().getString(R.string.unknown);
		this.playlistName.setText(playlistName);
		duration.setText(timeFormat.format(new Date(song.getDurationMilliSeconds())));
		currentTime.setText("00:00");
		System.out.println("onAudioFileChangeListener");
		// The thumbnail is replaced only when a path exists; an undecodable file falls back to the
		// default album art, and a null path leaves the previous image.
		if (currentSong != null && currentSong.getThumbPath() != null) {
			Bitmap bitmap = BitmapFactory.decodeFile(currentSong.getThumbPath());
			if (bitmap != null) {
				thumbImageView.setImageBitmap(bitmap);
			} else
				thumbImageView.setImageResource(R.drawable.audioplayer_default_album_art);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		// Tells the service the drag is over so its position updates resume; isEditingSeekBar
		// stops forwarding seeks.
		mService.stopEditingPlayingPosition();
		isEditingSeekBar = false;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

		// Tells the service a drag started, so it does not fight the user over the position.
		mService.startEditingPlayingPosition();
		isEditingSeekBar = true;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Seeks only during a user drag. The label is computed with integer maths, multiplying
		// before dividing: a 200000 ms song at progress 25 gives 5000000 / 100 = 50000 ms, shown
		// as "00:50".
		if (currentSong != null && isEditingSeekBar) {
			mService.setPlayingProgress(progress);
			this.currentTime.setText(timeFormat.format(new Date(currentSong.getDurationMilliSeconds() * progress / 100)));
		}
	}

	@Override
	public void onFinishPlaying() {
		pause.setVisibility(View.GONE);
		play.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPlaying() {
		play.setVisibility(View.GONE);
		pause.setVisibility(View.VISIBLE);
	}

	@Override
	public void onServiceStop() {
		// The service asks the screen to close when it stops.
		finish();
	}

	private boolean mBound = false;
	/**
	 * Runs after the asynchronous bind from onStart; every call below assumes mService is now set.
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			System.out.println("onServiceConnected");
			// Keep the player usable over the lock screen
			getWindow().addFlags( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			AudioPlayerBinder binder = (AudioPlayerBinder) service;
			mService = binder.getService();
			mBound = true;
			// The service is initialised with the intent's list only on a fresh launch, not after
			// a playlist pick. songs is then cleared, so a later rebind from onStart takes the
			// else branch and shows the current song instead of restarting.
			if (!comeFromPlayList && songs != null && currentSong != null && collectionName != null) {
				mService.init(songs);
				mService.setCollectionName(collectionName);
				// currentSong was taken from this same list, so indexOf finds its position.
				mService.play(songs.indexOf(currentSong));
				songs = null;
			} else {
				currentSong = mService.getCurrentPlayingSong();
				if ( currentSong != null )
					onAudioFileChange(currentSong);
				else {
					// With no song playing, Home is opened instead of an empty player.
					startActivity( new Intent( AudioPlayerActivity.this, Home.class ) );
				}
			}
			mService.setOnAudioValuesChangeListener(AudioPlayerActivity.this);
			if (collectionNameTextView != null) {
				collectionNameTextView.setText(mService.getCollectionName());
			}
			if (mService.isPaused()) {
				currentTime.setText(timeFormat.format(new Date(mService.getCurrentPlayingTimePosition())));
				// The position is turned into a percent in float, so a 30000 ms position in a
				// 120000 ms song gives 25.
				seekBar.setProgress((int) ((float) mService.getCurrentPlayingTimePosition() / (float) mService.getCurrentPlayingSongDuration() * 100));
				pause.setVisibility(View.GONE);
				play.setVisibility(View.VISIBLE);

			} else {
				if (mService.getCurrentPlayingSong() != null) {
					currentTime.setText(timeFormat.format(new Date(mService.getCurrentPlayingTimePosition())));
					seekBar.setProgress((int) ((float) mService.getCurrentPlayingTimePosition() / (float) mService.getCurrentPlayingSongDuration() * 100));
				}
				play.setVisibility(View.GONE);
				pause.setVisibility(View.VISIBLE);
			}
			if (currentSong != null && currentSong.getThumbPath() != null) {
				Bitmap bitmap = BitmapFactory.decodeFile(currentSong.getThumbPath());
				if (bitmap != null) {
					thumbImageView.setImageBitmap(bitmap);
				} else
					thumbImageView.setImageResource(R.drawable.audioplayer_default_album_art);
			}
			// While this screen is bound and visible, the notification is removed; onStop restores
			// it.
			mService.stopForgroundNotification();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBound = false;
			System.out.println("onServiceDisconnected");
		}
	};
	/**
	 * Set on any activity result and never reset here, so every later connection of this instance
	 * shows the service's current song.
	 */
	private boolean comeFromPlayList = false;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("onActivityResult");
		comeFromPlayList = true;
		// Any result that carries a "current" index plays that entry, whatever the request code
		// was.
		if (data != null && data.getExtras() != null && data.getExtras().containsKey("current")) {
			mService.play(data.getExtras().getInt("current"));
			play.setVisibility(View.GONE);
			pause.setVisibility(View.VISIBLE);
		}
	}

	public void setAsRingtone(View view) {
		String path = mService.getCurrentPlayingSong().getFullPath();
		File songFile = new File(path);
		ContentValues values = new ContentValues();
		// Describes the current file as a ringtone-only MediaStore row; the duration is stored in
		// seconds, so 185000 ms becomes 185.
		values.put(MediaStore.MediaColumns.DATA, songFile.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, currentSong.getName());
		values.put(MediaStore.MediaColumns.SIZE, songFile.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		values.put(MediaStore.Audio.Media.ARTIST, "ARTIST");
		values.put(MediaStore.Audio.Media.DURATION, currentSong.getDurationMilliSeconds() / 1000);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// insert file to database
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(songFile.getAbsolutePath());
		// Any existing row for the same path is deleted first, so the insert does not add a second
		// entry for the file.
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { songFile.getAbsolutePath() });
		Uri uri = getContentResolver().insert(contentUri, values);

		// check uri and set ringtone
		if (uri != null) {
			Log.e("Marlowe", "Ringtone set and newURI value is: " + uri.toString());
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
			Toast.makeText(this, getResources().getString(R.string.audio_player_ringtone_success), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onPause() {
		// Sets Home's static flags as the screen leaves the foreground, and pauses the banner.
		Home.isAdShowenNewLogic = true;
		Home.isInterruptionThirdLogic = true;
		if ( adView != null ) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if ( adView != null ) {
			// Releases the banner before the activity is torn down.
			adView.destroy();
		}
		super.onDestroy();
	}


}
