package com.syromex.advertising.sdk.android.tasks;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.syromex.advertising.apps.android.baseutils.logging.Logger;
import com.syromex.advertising.sdk.android.data.Advertisement;
import com.syromex.advertising.sdk.android.data.MotilityServiceAccessType;
import com.syromex.advertising.sdk.android.utils.AdvertisementManager;
import com.syromex.advertising.sdk.android.utils.MotilityDBAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Motiliys asynchron task which retrieves the advertisement information and tries to get the banner.
 *
 */
public class RetrieveAdTask extends AsyncTask<NameValuePair, Void, Drawable>{

	/** this TAG scope will be used for logging in this class.*/
	private static final String TAG = RetrieveAdTask.class.getSimpleName();

	/** reference to current context.*/
	private Context context;
	
	/** reference to Android Resources.*/
	private Resources resource;
	
	/** drawable of advertisement.*/
	private Drawable banner = null;
	
	/** this flag decides if the image should be preloaded or not.*/
	private final boolean preloadImage;
	
	/** movie which get`s preloaded.*/
	private Movie movie = null;
	
	/** variable for retrieved ad*/
	private Advertisement retrievedAd = null;
	
	/**
	 * constructor which needs the Context as only parameter.
	 * 
	 * @param context
	 * 		this context will be used to get resources.
	 */
	public RetrieveAdTask(Context context) {
		// Context may be null. In that case resource also stays null and isAppOnForeground reports
		// false, so no request is ever made.
		this.context = context;
		if (context != null) {
			this.resource = context.getResources();
		}
		// Always true here, so every ad that needs a creative has its image downloaded during the
		// task.
		preloadImage = true;
	}

	/**
	 * getter for drawable.
	 * 
	 * @return
	 * 		drawable object of advertisement
	 */
	public Drawable getBanner() {
		return banner;
	}
	
	/**
	 * getter which get`s the retrieved ad.
	 * 
	 * @return
	 * 		advertsiement object which was requested
	 */
	public Advertisement getRetrievedAd() {
		return retrievedAd;
	}
	
	/**
	 * returns the downloaded movie.
	 * 
	 * @return
	 * 		downloaded movie or null if something fails
	 */
	public Movie getMovie() {
		return movie;
	}
	
	/**
	 * this method retrieves the advertisement, if we have sufficient data to call the service endpoint.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected Drawable doInBackground(NameValuePair... params) {
		final StringBuilder logoutput = new StringBuilder("Motility - start RetrieveAdTask to read advertisement creative.");
		
		// The ad server is only called while this app's process is in the foreground and the
		// keyguard is not restricting input. Otherwise the task returns null without any network
		// access.
		if (isAppOnForeground() == false) {
			Logger.i(TAG, logoutput.append(" Avoid calling motility adserver, because app is not in foreground!").toString());
		} else {
			retrievedAd = retrieveAdvertisement(params);
	
			if (retrievedAd != null) {
				// This runs before the creative download, so a new adUserId is stored even if the
				// image download later fails.
				checkAndUpdateAdUserId(retrievedAd.getAduserId());
				
				MotilityServiceAccessType adType = retrievedAd.getAdvertisementType();
				
				if (adType != null) {
					logoutput.append("Adtype is ").append(adType.name()).append(".");
					boolean noCreative = false;
					// Slider and wall ads carry no creative, so banner and movie stay null for
					// them.
					if (MotilityServiceAccessType.APPSLIDER.equals(adType) || MotilityServiceAccessType.APPWALL.equals(adType)) {
						noCreative = true;
					}
					
					boolean toBeCached = false;
					// Only full-size banners and video ads are put into the shared caches. Other
					// types are downloaded but not cached.
					if (MotilityServiceAccessType.BANNERFULLSIZE.equals(adType) || MotilityServiceAccessType.VIDEOAD.equals(adType)) {
						toBeCached = true;
					}
					
					if (noCreative) {
						logoutput.append(" No creative needed.");
					} else if (preloadImage) {
						String imagePath = retrievedAd.getImagePath();
						String srcUrl;
						// A path with no file extension is resolved through its redirects first.
						// The download and the cache key then both use the final URL, not the path
						// from the response.
						if (TextUtils.isEmpty(MimeTypeMap.getFileExtensionFromUrl(imagePath))) {
							logoutput.append(" Not able to get Image without redirects!");
							srcUrl = AdvertisementManager.traceRedirects(imagePath, 0);
						} else {
							srcUrl = imagePath;
						}
						URL toBeCalled = null;
						try {
							toBeCalled = new URL(srcUrl);
							// Animated GIFs are decoded as a Movie only on Honeycomb or later, and
							// only for an exact lowercase "gif" extension. The same URL is still
							// fetched a second time below as a still bitmap.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					            String extension = MimeTypeMap.getFileExtensionFromUrl(srcUrl);
					            if (extension != null && TextUtils.equals("gif", extension)) {
					            	movie = readGifAnimationStream(toBeCalled);
					            }
					        }
							banner = getDrawableByUrl(toBeCalled);
						} catch (MalformedURLException ex) {
							Logger.w(TAG, logoutput.append(" Could not retrieve a creative by calling service.").toString());
						}
						if (banner != null) {
							logoutput.append(" Download drawable stream completed.");
							// Cache entries are keyed by the resolved srcUrl, so lookups must use
							// the same resolved URL.
							if (toBeCached && srcUrl != null) {
								logoutput.append(" Write Image to Cache");
								AdvertisementManager.getDrawableCache().put(srcUrl, banner);
							}
						}
						if (movie != null) {
							logoutput.append(" Download animated gif stream completed.");
							if (toBeCached && srcUrl != null) {
								logoutput.append(" Write GifAnimation to Cache");
								AdvertisementManager.getGifCache().put(srcUrl, movie);
							}
						}
					}
				}
			}
			Logger.i(TAG, logoutput.toString());
		}
		// Returns null when the app is not in the foreground, the request or parsing fails, the ad
		// type needs no creative, or the image cannot be decoded.
		return banner;
	}
	
	/**
	 * this method check`s if we got a new AduserId from our response and triggers if necessary an update in database.
	 * 
	 * @param responceAdUserId
	 * 		this{link String} must be the AduserId which is retrieved from the responce.
	 */
	private void checkAndUpdateAdUserId(String responceAdUserId) {
		final String identifier = "adUserId";
		// An empty or missing id leaves the stored one untouched. A non-empty id is inserted on
		// first sight and overwrites the stored value afterwards.
		if (TextUtils.isEmpty(responceAdUserId) == false) {
			MotilityDBAdapter writeDbAccess = new MotilityDBAdapter(context);
			writeDbAccess.open();
			String adUserId = writeDbAccess.readString(identifier);
			if (adUserId == null) {
				// insert
				writeDbAccess.writeObject(responceAdUserId, identifier);
			} else {
				// update 
				writeDbAccess.updateObject(responceAdUserId, identifier);
			}
			writeDbAccess.close();
		}
	}
	
	/**
	 * this method check`s if the application is visible or not
	 * @return
	 * 		true if application is in foreground, currently shown on screen
	 */
	private boolean isAppOnForeground() {
		boolean returnValue = false;
		if (context != null) {
			final KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			// A missing KeyguardManager counts as unlocked. Only a missing context or
			// ActivityManager makes the result false.
			if (keyguardManager == null || keyguardManager.inKeyguardRestrictedInputMode() == false) {
				String packageName = context.getPackageName();
				ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				List<RunningAppProcessInfo> appProcesses = null;
				if (activityManager != null) {
					appProcesses = activityManager.getRunningAppProcesses();
				}
				if (packageName != null && appProcesses != null) {
					for (RunningAppProcessInfo appProcessInfo : appProcesses) {
						// A match needs the process name to equal the package name exactly, so
						// processes running under other names are not counted.
						if (appProcessInfo != null && packageName.equals(appProcessInfo.processName) && appProcessInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
							returnValue = true;
						}
					}
				}
			}
		}
		return returnValue;
	}
	
	/**
	 * this method starts the animation download by using {@link Movie#decodeByteArray(byte[], int, int)}
	 * @param src
	 * 		URL does need to start with stream
	 * @return
	 * 		Returns a movie if the byte array is decoded, or null if an error occurred
	 */
	private Movie readGifAnimationStream(URL src) {
		final StringBuilder logoutput = new StringBuilder("Motility - read stream for Animated Gif.");
		InputStream in = null;
		Movie movie = null;
		
		try {
			in = (InputStream) src.getContent();
			byte[] stream = streamToBytes(in);
			if (stream != null) {
				// decodeByteArray may return null for data that is not a valid GIF, which is
				// reported as FAILED below.
				movie = Movie.decodeByteArray(stream, 0, stream.length);
			}
		} catch (IOException ex) {
			Logger.e(TAG, logoutput.append(" Movie.decodeByteArray fails!").toString(), ex);
		} catch (NullPointerException ex) {
			Logger.e(TAG, logoutput.append(" Movie.decodeByteArray fails!").toString(), ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					Logger.e(TAG, logoutput.append(" Could not close input stream!").toString(), ex);
				}
			}
		}
		
		if (movie == null) {
			Logger.i(TAG, logoutput.append("FAILED").toString());
	    } else {
	    	Logger.i(TAG, logoutput.append("SUCCESS").toString());
	    }
	    
		return movie;
	}
	
	/**
	 * this method read stream into byte array
	 * 
	 * @param is
	 * 		this param must be the InputStream to read
	 * @return
	 * 		byte array of read stream or null if something fails
	 */
	private static byte[] streamToBytes(InputStream is) {
	    ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
	    byte[] buffer = new byte[1024];
	    int len;
	    try {
	        // read returns -1 only at end of stream. A zero-length read just repeats the loop.
	        while ((len = is.read(buffer)) >= 0) {
	            os.write(buffer, 0, len);
	        }
	    } catch (java.io.IOException e) {
	        Logger.e(TAG, "Stream not working");
	        // A partial read is discarded rather than returned, so callers see either the whole
	        // body or null.
	        return null;
	    }
	    return os.toByteArray();
	}
	
	/**
	 * this method calls the endpoint and tries to read the advertisement object.
	 * 
	 * @param params
	 * 		this {@link NameValuePair} arra must contain at least one item!
	 * 
	 * @return
	 * 		retrieved ad
	 */
	private Advertisement retrieveAdvertisement(NameValuePair... params) {
		return convertToAdvertisement(postRequestToGetAdJsonString(params));
	}
	
	/**
	 * this method tries to read the stream by calling the assigned stream.
	 * 
	 * @param urlToBeCalled
	 * 		the given URL must have the stream attached.
	 * 
	 * @return 
	 * 		the read drawable or null if we could not read from given stream.
	 */
    private Drawable getDrawableByUrl(URL urlToBeCalled) {
        InputStream in = null;
        Bitmap bitmap = null;
        try {
                // A collection is requested before decoding, since a full bitmap is allocated in
                // one step.
                System.gc();
                in = (InputStream) urlToBeCalled.getContent();
                bitmap = BitmapFactory.decodeStream(in);

        } catch (IOException ex) {
                Logger.e(TAG, "Motility - could not get Banner, because invalid Url", ex);
        } catch (NullPointerException ex) {
                Logger.e(TAG, "Motility - could not get Banner, because invalid Url", ex);
        } finally {
                if (in != null) {
                        try {
                                in.close();
                        } catch (IOException ex) {
                                Logger.e(TAG, "Motility - could not close drawable inputstream", ex);
                        }
                }
        }

        BitmapDrawable returnValue = null;
        if (bitmap != null) {
                // DENSITY_NONE stops the drawable from being scaled to the screen density, so it
                // keeps the image's pixel size.
                bitmap.setDensity(Bitmap.DENSITY_NONE);
                returnValue = new BitmapDrawable(resource, bitmap);
        } else {
                Logger.w(TAG, "Motility - could not get a valid drawable by calling: " + urlToBeCalled);
        }
        return returnValue;
    }
	
	/**
	 * this method Read Data from outer Webservice and returns it`s value as string
	 * 
	 * @param params
	 * 		params which will be attached as url encoded httppost request parameter.
	 * @return
	 * 		json string read from responce of http post request.
	 */
	private static String postRequestToGetAdJsonString(NameValuePair... params) {
		StringBuilder fileData = new StringBuilder("");
		// Resolved before the params check, so null or empty params still log the default
		// endpoint.
		final StringBuilder motEndpoint = new StringBuilder(findUrlInParams(params));
		final StringBuilder logoutput = new StringBuilder("Motility - Read Data by calling:" + motEndpoint);
		HttpResponse response = null;
		
		// With no params, no request is sent and the empty string is returned.
		// convertToAdvertisement then yields null.
		if (params != null && params.length > 0) {
			AndroidHttpClient httpclient = AndroidHttpClient.newInstance("Android");
			// Both the connect and the read timeouts are 10000 ms, which is 10 seconds each.
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), 10000);
			final HttpPost httppost = new HttpPost(motEndpoint.toString());
			
			try {
				httppost.setEntity(new UrlEncodedFormEntity(Arrays.asList(params), "UTF-8"));
				response = httpclient.execute(httppost);
				if (response != null) {
					logoutput.append(" responce is:" + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
					// The body is read whatever the status code, so an error page reaches the JSON
					// parser and fails there.
					fileData = fileData.append(EntityUtils.toString(response.getEntity(), "utf-8"));
				} else {
					Logger.e(TAG, logoutput.append(" Could not get responce for http post request!").toString());
				}
			} catch (Exception ex) {
				Logger.e(TAG, logoutput.append(" Could not read Advertisement Data!").toString(), ex);
			} finally {
				// The client is closed on every path, including failures, because each call
				// creates a new one.
				httpclient.close();
			}
		}
		Logger.d(TAG, logoutput.append(" data is:").append(fileData.toString()).toString());
	    
		return fileData.toString();
	}
	
	/**
	 * this method extract the attached value of mot_endpoint_url identifier from parameter.
	 * 
	 * @param params
	 * 		this {@link NameValuePair} array must not contain any null objects. 
	 * @return
	 * 		calling Url or default endpoint, if parameters does not werk 
	 */
	private static String findUrlInParams(NameValuePair[] params) {
		String returnValue = "http://d.adserver.example/ad/get";
		
		if (params != null && params.length > 0) {
			for (NameValuePair pair : params) {
				// Names are compared ignoring case. If several pairs match, the last one wins. A
				// null pair throws.
				if ("mot_endpoint_url".equalsIgnoreCase(pair.getName())) {
					returnValue = AdvertisementManager.getMotilityEndpointFromLevel(pair.getValue()).toString();
				}
			}
		}
		
		return returnValue;
	}
	
	/**
	 * this method convert json string to advertisement 
	 * 
	 * @param jsonString
	 * 		json string read from the ad server
	 * @return
	 * 		retrieved advertisement.
	 */
	static Advertisement convertToAdvertisement(String jsonString) {
		
		Advertisement returnValue = null;
		final StringBuilder logoutput = new StringBuilder("Motility - call convertToAdvertisement.");
		
		// Null or empty input, including the empty result of a failed request, yields null instead
		// of an Advertisement.
		if (TextUtils.isEmpty(jsonString)) {
			Logger.e(TAG, logoutput.append(" Fails - No data for convertion!").toString());
		} else {
			JSONObject obj = null;
			try {
				obj = new JSONObject(jsonString);
			} catch (JSONException ex) {
				Logger.e(TAG, logoutput.append(" Fails - Not able to parse:").append(jsonString).toString(), ex);
			}
			
			if (obj == null) {
				Logger.e(TAG, logoutput.append(" Fails - No json object for convertion to advertisement").toString());
			} else {
				returnValue = new Advertisement();
				// optString gives "" for a missing key and the text "null" for a JSON null.
				// getValue maps only the latter to null, so missing fields stay "".
				returnValue.setId(getValue(obj.optString("id")));
				returnValue.setClickUrl(getValue(obj.optString("clickUrl")));
				returnValue.setAdText(getValue(obj.optString("adText")));
				returnValue.setAdvertisementType(MotilityServiceAccessType.getAdType(getValue(obj.optString("type"))));
				returnValue.setImagePath(getValue(obj.optString("image")));
				returnValue.setIconLabel(getValue(obj.optString("iconLabel")));
				returnValue.setVideoPath(getValue(obj.optString("videoLink")));
				returnValue.setAduserId(getValue(obj.optString("adUserId")));
				
				JSONArray beacons = null;
				try {
					// A missing or non-array "beacons" entry is not an error. The ad is still
					// returned, with null beacons.
					beacons = obj.getJSONArray("beacons");
				} catch (JSONException ex) {
					logoutput.append(" Not able to read beacons!");
				}
				returnValue.setBeacons(createBeaconUrls(beacons));
				
				Logger.d(TAG, logoutput.append(" Result is:").append(returnValue).toString());
			}
		}
		
		return returnValue;
	}
	
	/**
	 * this method converts the json array entries to and uri list
	 * @param beacons
	 * 		json array which contains the informations to the beacons that we have to call
	 * @return
	 * 		list of beacons uri links that must be called
	 */
	private static List<URI> createBeaconUrls(JSONArray beacons) {
		List<URI> returnValue = null;

		// Null or empty input gives null, not an empty list, so callers must check for null.
		if (beacons != null && beacons.length() > 0) {
			returnValue = new ArrayList<URI>(beacons.length());
			for (int i = 0; i < beacons.length(); i++) {
				// Each entry is handled on its own, so a bad entry is logged and skipped while the
				// rest are still added.
				try {
					String beacon = beacons.getString(i);
					if (TextUtils.isEmpty(beacon) == false) {
						URL beaconUrl = new URL(beacon);
						returnValue.add(beaconUrl.toURI());
					}
				} catch (JSONException ex) {
					Logger.e(TAG, "Motility - Not able to read index from JsonArray", ex);
				} catch (MalformedURLException ex) {
					Logger.e(TAG, "Motility - Not able to parse URL" , ex);
				} catch (URISyntaxException ex) {
					Logger.e(TAG, "Motility - Not able to convert URL to URI", ex);
				} 
			}
		}
		
		return returnValue;
	}
	
	/**
	 * this method returns the attached value, if available and not equals to identifier {@link String} <b>null</b>.
	 * 
	 * @param toBeChecked
	 * 		fetched data which must be null, empty or the identifier
	 * @return
	 * 		the attached value or null, if there is non
	 */
	private static String getValue(String toBeChecked) {
		String retValue = toBeChecked;
		// Only the literal "null", in any case, becomes null. For example, "NULL" gives null,
		// while "" is returned unchanged.
		if (TextUtils.isEmpty(toBeChecked) == false && toBeChecked.equalsIgnoreCase("null")) {
			retValue = null;
		}
		return retValue;
	}
}
