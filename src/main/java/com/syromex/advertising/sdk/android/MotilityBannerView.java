package com.syromex.advertising.sdk.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.syromex.advertising.apps.android.baseutils.ResourceUtils;
import com.syromex.advertising.apps.android.baseutils.logging.Logger;
import com.syromex.advertising.sdk.android.api.IMotilityAdvertisementListener;
import com.syromex.advertising.sdk.android.api.IMotilityBannerView;
import com.syromex.advertising.sdk.android.data.Advertisement;
import com.syromex.advertising.sdk.android.data.MotilityException;
import com.syromex.advertising.sdk.android.data.MotilityServiceAccessType;
import com.syromex.advertising.sdk.android.data.UserData;
import com.syromex.advertising.sdk.android.tasks.RetrieveAdTask;
import com.syromex.advertising.sdk.android.tasks.TriggerClickTracking;
import com.syromex.advertising.sdk.android.tasks.TriggerMediationNotification;
import com.syromex.advertising.sdk.android.utils.AdvertisementManager;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;

/**
 * extended {@link ImageView} to simplify rotation and display of small banner
 * {@link Advertisement}s.
 */
public class MotilityBannerView extends ImageView implements IMotilityBannerView {

	private final static String TAG = MotilityBannerView.class.getSimpleName();

	/** The callback listener. */
	private IMotilityAdvertisementListener callbackListener;

	/** The time in milliseconds between two advertisement connections. */
	private static final long PERIOD = 30000;

	/** The delay until the first scheduled run. */
	private static final long ROTATE_DELAY = PERIOD;

	/** Needed for rotated advertisements. */
	private Handler rotatingBannerHandler;

	/** Needed for rotated advertisements. */
	final Runnable updateRotatingBanner = new Runnable() {
		public void run() {
			Logger.d(TAG, "Motility - banner rotation call requested");
			requestAd(keywords, adTypes, pageIdentifier, customFields, testmode);
		}
	};

	/** The task to retrieve the banner. */
	private RetrieveAdTask retrieveAdTask;

	/** The userdata. */
	private UserData userdata;

	/**
	 * Creates the view from XML.
	 * 
	 * @param context
	 *            the context the ImageView is running in. see also {@link View}
	 * @param attrs
	 *            the attributes of the XML tag that is inflating the view.
	 */
	public MotilityBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Creates the view.
	 * 
	 * @param context
	 *            the context the ImageView is running in. see also {@link View}
	 */
	public MotilityBannerView(Context context) {
		super(context);
	}

	public MotilityBannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Initializes the advertisement manager with the given callback listener.
	 * 
	 * @param callbackListener
	 *            the callback listener
	 */
	@Override
	public void initialize(IMotilityAdvertisementListener callbackListener) {
		this.callbackListener = callbackListener;
	}

	/**
	 * Initializing this will result in sharing user data with the advertisement
	 * service.
	 * 
	 * @param userdata
	 *            the userdata
	 */
	@Override
	public void initializeUserData(UserData userdata) {
		this.userdata = userdata;
	}

	/** The testmode. */
	private boolean testmode = false;

	/**
	 * Enables the test mode. Requests to the advertisement network will be made
	 * with this parameter. Enabling this, will also enable getting more
	 * detailed status information in the LogCat.
	 */
	@Override
	public void enableTestMode() {
		testmode = true;
	}

	/** Needed for rotating banner, see {@link #requestRotatingBanners(List, String)} */
	private RotationTimerTask myTimerTask;
	private Timer myTimer;
	private ImageView view;

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Logger.d(TAG, "Motility - banner rotation stopped by call onDetachedFromWindow");
		if (myTimerTask != null) {
			myTimerTask.cancel();
			// A cancelled Timer cannot be reused, which is why each start creates a new one.
			// Nulling the task allows a restart.
			myTimer.cancel();
			myTimerTask = null;
			adTypes.clear();
		}
	}

	@Override
	public void requestSingleBanner(List<String> keywords, String pageIdentifier) {
		// A local list is used, so a single request leaves the rotation's fields untouched.
		List<MotilityServiceAccessType> adTypes = new ArrayList<MotilityServiceAccessType>();
		adTypes.add(MotilityServiceAccessType.BANNERSMALL);
		requestAd(keywords, adTypes, pageIdentifier, customFields, testmode);
	}

	@Override
	public void requestRotatingBanners(List<String> keywords, final String pageIdentifier) {
		// While rotation is active, later calls are ignored and the first call's keywords and page
		// identifier stay in use.
		if (myTimerTask == null) {
			// adTypes is a shared field, and the detach handler empties it so a restart does not
			// add BANNERSMALL twice.
			adTypes.add(MotilityServiceAccessType.BANNERSMALL);
			this.keywords = keywords;
			this.pageIdentifier = pageIdentifier;
			// The handler is bound to the calling thread's Looper, so rotation must be started
			// from a thread that has one.
			rotatingBannerHandler = new Handler();
			view = this;
			myTimerTask = new RotationTimerTask();
			myTimer = new Timer();
			// The first banner is requested at once. The timer then repeats every 30 s after an
			// initial 30 s delay.
			requestAd(keywords, adTypes, pageIdentifier, customFields, testmode);
			myTimer.scheduleAtFixedRate(myTimerTask, ROTATE_DELAY, PERIOD);
			Logger.d(TAG, "Motility - banner rotation is initialized");
		} else {
			Logger.w(TAG, "Motility - banner rotation requested twice has no effect");
		}
	}

	/**
	 * Needed for rotated advertisements. Posts the request for a
	 * ‚BANNERSMALL‘ advertisement to the handler while the view is shown.
	 */
	private class RotationTimerTask extends TimerTask {
		public void run() {
			// The view is assigned before the timer is scheduled. Each tick is skipped while the
			// view is not shown, but the timer keeps running.
			if (view != null && !view.isShown()) {
				Logger.d(TAG, "Motility - banner rotation call prevented because view is gone");
			} else {
				// The timer runs on its own thread; the handler moves the request to the thread
				// that started the rotation.
				rotatingBannerHandler.post(updateRotatingBanner);
			}
		}
	}

	private float mLeft;
	private float mTop;
	private float mScaleW = 1;
	private float mScaleH = 1;

	/** Needed for rotated advertisements. */
	private List<String> keywords;

	/** Needed for rotated advertisements. */
	private List<MotilityServiceAccessType> adTypes = new ArrayList<MotilityServiceAccessType>();

	/** The page identifier. */
	private String pageIdentifier;

	/** The customFields */
	private List<NameValuePair> customFields;

	@Override
	public void setCustomFields(List<NameValuePair> customFields) {
		this.customFields = customFields;

	}

	/**
	 * Initiates a request for different types of advertisement or only banner
	 * advertisements.
	 * 
	 * @param keywords
	 *            the keywords of the request
	 * @param ADs
	 *            the types of advertisement wanted/needed
	 * @param pageIdentifier
	 *            the page identifier
	 * @param customFields
	 *            the custom fields sent with the request
	 * @param testmode
	 *            whether the request is made in test mode
	 */
	private final void requestAd(List<String> keywords, List<MotilityServiceAccessType> ADs, String pageIdentifier, List<NameValuePair> customFields, Boolean testmode) {
		StringBuilder commonLoggingData = new StringBuilder("Motility - Advertisement Request for ");
		String publisherIdMetaData = ResourceUtils.readMetaData(getContext(), "syromex_api_key");
		// Without the API key no request is made and the listener gets onAdFailed.
		if (TextUtils.isEmpty(publisherIdMetaData)) {
			Logger.e(TAG, "Motility - PublisherId not configured - missing value for meta-data \"syromex_api_key\"");
			provideCallback(false);
		} else {
			List<NameValuePair> requestAdData = AdvertisementManager.createRequestData(keywords, ADs, pageIdentifier, userdata, testmode, publisherIdMetaData, getContext(), customFields);
			try {
				commonLoggingData.append(requestAdData);
				createAdvertisement(requestAdData);
				commonLoggingData.append(" was send to SyroMex Service.");
			} catch (MalformedURLException e) {
				commonLoggingData.append(" was not send to SyroMex Service.");
				provideCallback(false);
			}
			// In test mode logging is switched on for this request. It is switched off afterwards
			// unless the page identifier is the debug one.
			if (testmode && !Logger.isLocalLoggingEnabled()) {
				Logger.startLogging();
			}
			Logger.i(TAG, commonLoggingData.toString());
			if (testmode) {
				// keep logging only for the debug mode page identifier
				if (TextUtils.isEmpty(pageIdentifier) || !pageIdentifier.equals("Motility-TestApp-Debugmode")) {
					Logger.stopLogging();
				}
			}
		}
	}

	/**
	 * Tells the {@link RetrieveAdTask} to execute in the
	 * {@link AsyncTask#THREAD_POOL_EXECUTOR} or to the default
	 * {@link AsyncTask#execute(Object[])} with the desired
	 * {@link Advertisement} parameter and their values.
	 * 
	 * @param params
	 *            the parameter of an intended {@link Advertisement}.
	 * @throws MalformedURLException
	 *             the malformed url exception
	 */
	private void createAdvertisement(List<NameValuePair> params) throws MalformedURLException {
		// retrieves main part of advertisement in an async task in background
		retrieveAdTask = new RetrieveAdTask(getContext()) {
			@Override
			protected void onPostExecute(Drawable result) {
				super.onPostExecute(result);
				// and finally the created advertisement is shown
				showAdvertisement(this.getRetrievedAd(), this.getBanner(), getMovie());
			}
		};
		// The array is sized to the list so toArray fills it in place.
		NameValuePair[] nameValuePairs = new NameValuePair[params.size()];
		// From Honeycomb the thread pool lets this task run alongside other AsyncTasks rather than
		// queue behind them.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			retrieveAdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params.toArray(nameValuePairs));
		} else {
			retrieveAdTask.execute(params.toArray(nameValuePairs));
		}
	}

	/**
	 * Shows the retrieved advertisement as small banner and triggers its beacon
	 * calls.
	 * 
	 * @param myAdToShow
	 *            the advertisement objects containing the showable data
	 * @param banner
	 *            the banner image
	 * @param movie
	 *            the animated banner, if any
	 */
	private void showAdvertisement(final Advertisement myAdToShow, Drawable banner, Movie movie) {
		if (myAdToShow == null || myAdToShow.getAdvertisementType() == null) {
			Logger.e(TAG, "Motility - no advertisement found");
			provideCallback(false);
		} else {
			try {
				Logger.i(TAG, "Motility - create BANNERSMALL");
				createBannerSmall(myAdToShow, banner, movie);

				// Beacons fire only after the banner was set. A MotilityException skips them and
				// reports failure.
				List<URI> beacons = myAdToShow.getBeacons();
				if (beacons != null && !beacons.isEmpty()) {
					TriggerMediationNotification task = new TriggerMediationNotification();

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, beacons.toArray(new URI[beacons.size()]));
					} else {
						task.execute(beacons.toArray(new URI[beacons.size()]));
					}
				}

				provideCallback(true);
			} catch (MotilityException ex) {
				Logger.w(TAG, ex.getMessage());
				provideCallback(false);
			}
		}
	}

	/**
	 * Creates a banner advertisement for the given {@link Advertisement} and
	 * the containing {@link Drawable}.
	 * 
	 * @param myAdToShow
	 *            the advertisement objects containing the showable data
	 * @param banner
	 *            the banner image
	 * @param movie
	 *            the animated banner, if any
	 * @throws MotilityException
	 */
	private void createBannerSmall(Advertisement myAdToShow, Drawable banner, Movie movie) throws MotilityException {
		// A null banner fails this check even when a movie is present.
		if (myAdToShow != null && banner instanceof Drawable) {
			if (movie != null) {
				playMovie(movie);
			} else {
				this.setImageDrawable(banner);
			}
			final String bannerTarget = myAdToShow.getClickUrl();
			// The image is already set here, so an ad without a click URL stays displayed while
			// the listener gets onAdFailed.
			if (!TextUtils.isEmpty(bannerTarget)) {
				this.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A click first runs click tracking on the target, then opens the redirect
						// URL that the task returns.
						TriggerClickTracking task = new TriggerClickTracking() {
							@Override
							protected void onPostExecute(String result) {
								super.onPostExecute(result);
								AdvertisementManager.triggerClickIntent(getRedirectUrl(), MotilityBannerView.this.getContext());
							}
						};
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { bannerTarget });
						} else {
							task.execute(new String[] { bannerTarget });
						}
					}
				});
			} else {
				// was maybe only the image call notification
				throw new MotilityException("Motility - could not click advertisement target link.");
			}
		} else {
			throw new MotilityException("Motility - could not create banner advertisement.");
		}
	}

	public void playMovie(Movie movie) {
		// Pay attention to #onDraw(Canvas) -- we don't do bitmap drawing in
		// that case.
		setImageBitmap(null);
		setImageDrawable(null);

		// the movie is drawn on a software layer
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// setLayerType exists only from Honeycomb, so older versions skip it.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// These must be set after the two calls above, because the overridden setters clear the
		// flag and the movie.
		animatedGifImage = true;
		mMovie = movie;
		paint = new Paint();
	}

	private void provideCallback(boolean succeed) {
		// Without a listener the outcome is only logged.
		if (callbackListener != null) {
			if (succeed) {
				callbackListener.onAdLoaded();
			} else {
				callbackListener.onAdFailed();
			}
		} else {
			String status = (succeed ? "onAdLoaded" : "onAdFailed");
			Logger.i(TAG, "Motility - IMotilityAdvertisementListener is not initialized, no callbacks (" + status + ") usable.");
		}
	}

	private Movie mMovie = null;
	private long mMovieStart = 0;
	Paint paint;

	// just make sure that the imageview doesn't use image behind gif to draw
	public void setImageResource(int resId) {
		animatedGifImage = false;
		mMovie = null;
		super.setImageResource(resId);
	}

	public void setImageURI(Uri uri) {
		animatedGifImage = false;
		mMovie = null;
		super.setImageURI(uri);
	}

	/**
	 * playMovie also calls this with null, which is why it sets its own state afterwards.
	 */
	public void setImageDrawable(Drawable drawable) {
		animatedGifImage = false;
		mMovie = null;
		super.setImageDrawable(drawable);
	}

	private boolean animatedGifImage = false;
	private int mMeasuredMovieWidth;
	private int mMeasuredMovieHeight;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// For static images the measurement from ImageView is kept unchanged.
		if (animatedGifImage) {
			if (mMovie != null) {
				float scaleW = 1;
				float scaleH = 1;
				int movieWidth = mMovie.width();
				int movieHeight = mMovie.height();

				int measureModeWidth = MeasureSpec.getMode(widthMeasureSpec);

				// With an UNSPECIFIED mode this axis keeps a factor of 1, so only the other axis
				// limits the size.
				if (measureModeWidth != MeasureSpec.UNSPECIFIED) {
					int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
					scaleW = (float) maximumWidth / (float) movieWidth;
				}

				int measureModeHeight = MeasureSpec.getMode(heightMeasureSpec);

				if (measureModeHeight != MeasureSpec.UNSPECIFIED) {
					int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
					scaleH = (float) maximumHeight / (float) movieHeight;
				}

				// Both axes use the smaller factor so the movie keeps its aspect ratio and fits.
				// For example, a 320x100 movie in a 320x50 spec gives 1 and 0.5, so 0.5 is used
				// and the view measures 160x25.
				mScaleH = mScaleW = Math.min(scaleH, scaleW);

				mMeasuredMovieWidth = (int) (movieWidth * mScaleW);
				mMeasuredMovieHeight = (int) (movieHeight * mScaleH);

				setMeasuredDimension(mMeasuredMovieWidth, mMeasuredMovieHeight);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Centres the movie in the view. For example, a width of 320 with a movie width of 160
		// gives a left offset of 80.
		mLeft = (((float) getWidth()) / 2) - (((float) mMeasuredMovieWidth) / 2);
		mTop = (((float) getHeight()) / 2) - (((float) mMeasuredMovieHeight) / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (animatedGifImage && mMovie != null) {
			long now = android.os.SystemClock.uptimeMillis();

			// The start is taken from the first drawn frame only, and playMovie does not reset it.
			if (mMovieStart == 0) {
				mMovieStart = now;
			}

			if (mMovie != null) {
				paint.setAntiAlias(true);
				int dur = mMovie.duration();

				// A duration of 0 would make the modulo below divide by zero, so a one-second
				// cycle is used instead.
				if (dur == 0) {
					dur = 1000;
				}

				// Elapsed time is wrapped into the movie's length so playback loops. For example,
				// with a duration of 1200 ms and 3500 ms elapsed, the frame at 1100 ms is shown.
				int relTime = (int) ((now - mMovieStart) % dur);
				mMovie.setTime(relTime);
				canvas.save(Canvas.MATRIX_SAVE_FLAG);
				canvas.scale(mScaleW, mScaleH);
				// The canvas is already scaled, so the offset is divided back into movie units.
				// For example, mLeft 80 with scale 0.5 becomes 160 and lands at 80 on screen.
				mMovie.draw(canvas, (mLeft / mScaleW), (mTop / mScaleH));
				canvas.restore();
				// Requests another draw at once, so frames keep advancing for as long as a movie
				// is set.
				invalidate();
			}
		}
	}

}
