/*
 * Lists the downloads kept by DownloadService, and for non-premium users shows upgrade and
 * subscribe buttons. onStart binds the service, and mConnection stores the AIDL proxy in the
 * static mService and builds the list adapter from it. While refresh is true, handler polls once a
 * second: it refreshes the list, shows the clear button when needed and rebinds if the service is
 * lost. Button visibility follows the "upgrade_choices_mode" preference, both when the view is
 * built and on later preference changes. onAttach must run before onCreate, because onCreate and
 * every later callback use home.
 */
package net.teldevio.documentsmanager.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.tagmanager.Container;
import com.google.tagmanager.ContainerOpener;
import com.google.tagmanager.TagManager;

import java.util.List;

import net.teldevio.documentsmanager.DMApplication;
import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.billing.util.BillingActivity;
import net.teldevio.documentsmanager.download.DownloadService;
import net.teldevio.documentsmanager.download.DownloadingFile;
import net.teldevio.documentsmanager.download.DownloadingFileAdapter;
import net.teldevio.documentsmanager.download.IDownloadService;
import net.teldevio.documentsmanager.filemanager.FFile;
import net.teldevio.documentsmanager.filemanager.FFile.Manager;
import net.teldevio.documentsmanager.filemanager.FFileType;
import net.teldevio.documentsmanager.utils.ToastUtils;

public class FragmentDownloads extends Fragment implements OnClickListener, OnSharedPreferenceChangeListener {

	/**
	 * getInstance creates this on its first call and returns the same object on every later call.
	 */
	private static FragmentDownloads instance;
	private DownloadingFileAdapter downloadingFileAdapter;
	private ListView listView;
	private RelativeLayout mainLayout;
	private TextView clear;
	private View contentView;
	private Home home;

	/**
	 * Gates the polling loop in handler; it starts false, so nothing polls until
	 * setRefreshable(true) is called.
	 */
	private boolean refresh = false;

	/**
	 * Static, so it is shared by every instance; it is set in onServiceConnected and cleared in
	 * onServiceDisconnected. enqueueUrl and clearDownloaded use it without a null check, so they
	 * need a live connection first.
	 */
	public static IDownloadService mService;

	public static FragmentDownloads getInstance() {
		if (instance == null)
			instance = new FragmentDownloads();
		return instance;
	}

	private TextView mBuyButton;
	private TextView mSubscribeButton;

	private ViewGroup mBuyLayout;
	private RelativeLayout cleanerButton;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must be a Home, or this cast throws ClassCastException.
		home = (Home) activity;
	}

	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Mode 0 is MODE_PRIVATE; registering this fragment routes later preference edits to
		// onSharedPreferenceChanged.
		prefs = home.getSharedPreferences("dm_preferences", 0);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (!DMApplication.isPremium())
			contentView = inflater.inflate(R.layout.download_manager_list_fragment, container, false);
		else
			contentView = inflater.inflate(R.layout.download_manager_list_fragment_premium, container, false);
		mainLayout = (RelativeLayout) contentView.findViewById(R.id.mainlayout);
		listView = (ListView) contentView.findViewById(R.id.dowloadsList);
		mBuyButton = (TextView) contentView.findViewById(R.id.buy_button);
		mSubscribeButton = (TextView) contentView.findViewById(R.id.subs_button);
		mBuyLayout = (ViewGroup) contentView.findViewById(R.id.buy_layout);
		cleanerButton = (RelativeLayout) contentView.findViewById(R.id.cleaner);
		// Hidden by default; only the Tag Manager callback below can show it, and only on the
		// non-premium path.
		cleanerButton.setVisibility(View.GONE);
		clear = (TextView) contentView.findViewById(R.id.clear);
		clear.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Polling is paused while the service clears its list; turning it back on posts a
				// fresh message that restarts the loop.
				setRefreshable(false);
				clearDownloaded();
				setRefreshable(true);
				EasyTracker.getInstance(home).send(MapBuilder.createEvent("downloads", 
					"clear", "clear", 0l).build());
			}
		});
		
		// Gives Home this fragment's tag so Home can look the fragment up later.
		home.setfDownloadsTag(this.getTag());

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		int margin;
		// Premium users reserve only the bottom-menu height; free users also reserve the ad
		// height. For example, menu 50 plus ad 60 gives a 110 px bottom margin.
		if(DMApplication.isPremium())
			margin=DMApplication.getBottomMenuMargin();
		else
		    margin=DMApplication.getBottomMenuMargin()+DMApplication.getAdMargin();
		lp.setMargins(0, 0, 0, margin);
		mainLayout.setLayoutParams(lp);
		contentView.findViewById(R.id.goback_to_browser).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				home.goToBrowser();
			}
		});
		
		if (!DMApplication.isPremium()) {
			cleanerButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					EasyTracker.getInstance(home).send(MapBuilder.createEvent("downloads", 
							"cleaner_app", "click", 0l).build());
					Home.showCleanerApp(home, "downloads");
					}
				});
			try {
				TagManager tagManager = TagManager.getInstance(home);
				// The container opens asynchronously, so the view is returned first; the callback
				// hops to the UI thread before it touches views.
				ContainerOpener.openContainer(tagManager, "GTM-XXXXXX",
						ContainerOpener.OpenType.PREFER_NON_DEFAULT, null, new ContainerOpener.Notifier() {
				// the view is shown at once; the button follows when the container is at hand
				@Override
				public void containerAvailable(final Container gtmContainer) {
				home.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				if (gtmContainer != null) {
					
					// The button appears only when this value is exactly "YES"; a null or any
					// other value leaves it hidden.
					if ((gtmContainer.getString("CLEANER_SHOW_IN_DOWNLOADS_VIEW") != null) && 
							(gtmContainer.getString("CLEANER_SHOW_IN_DOWNLOADS_VIEW").equals("YES"))) {
						cleanerButton.setVisibility(View.VISIBLE);
					}
					// A null or empty value keeps the label from the layout.
					if ((gtmContainer.getString("CLEANER_BUTTON_TEXT") != null) && 
							(gtmContainer.getString("CLEANER_BUTTON_TEXT").length() > 0)) { 
						final TextView cleanerText = (TextView) cleanerButton.findViewById(R.id.cleaner_text);
						cleanerText.setText(gtmContainer.getString("CLEANER_BUTTON_TEXT"));
					}
				}
				}
				});
				}
				});
			} catch (Exception e) {
				// Any failure is only printed, and the cleaner button stays hidden.
				e.printStackTrace();
			}
			
			mBuyLayout.setVisibility(View.VISIBLE);
			mBuyButton.setEnabled(true);
			mBuyButton.setOnClickListener(this);
			mSubscribeButton.setEnabled(true);
			mSubscribeButton.setOnClickListener(this);
			// The free-offer label is used only when both Home flags equal "YES"; otherwise the
			// normal upgrade label is shown.
			if ((Home.adColonyShowFreeOffer != null) && Home.adColonyShowFreeOffer.equals("YES")
					&& (Home.adColonyShowInDownloadsView != null) && Home.adColonyShowInDownloadsView.equals("YES")) {
				// Allow free upgrade through AdColony
				
				mBuyButton.setText(home.getResources().getString(R.string.adcolony_upgrade_for_free));
			}
			else
				mBuyButton.setText(home.getResources().getString(R.string.product_type_upgrade));
			mSubscribeButton.setText(home.getResources().getString(R.string.product_type_subscribe));
			
			// If the key is missing, the buy-only mode applies. A value matching no case leaves
			// both buttons as the layout declared them.
			int mode = prefs.getInt("upgrade_choices_mode", BillingActivity.PROTUCT_SHOW_BUY_PREMIUM);
			
			switch (mode)
			{
			case BillingActivity.PROTUCT_SHOW_BUY_PREMIUM:
				mSubscribeButton.setVisibility(View.GONE);
				mBuyButton.setVisibility(View.VISIBLE);
				break;
			case BillingActivity.PROTUCT_SHOW_SUBS:
				mSubscribeButton.setVisibility(View.VISIBLE);
				mBuyButton.setVisibility(View.GONE);
				break;
			case BillingActivity.PROTUCT_SHOW_BOTH:
				mSubscribeButton.setVisibility(View.VISIBLE);
				mBuyButton.setVisibility(View.VISIBLE);					
				break;
			}			
		}
		else {
			mBuyLayout.setVisibility(View.GONE);
		}
		
		return contentView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binding happens on every start and is undone in onStop, so the connection lives only
		// while the fragment is started.
		bindDownloadService();
	}

	private void bindDownloadService() {
		Intent intent = new Intent(getActivity().getApplicationContext(), DownloadService.class);
		// Starting the service before binding keeps it running after onStop unbinds, so downloads
		// go on with no client bound.
		getActivity().startService(intent);
		getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// This only does work if refresh is already true; otherwise handleMessage ignores the
		// message and the loop stays stopped.
		handler.sendMessage(handler.obtainMessage());
	}
	
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		    super.onActivityResult(requestCode, resultCode, data);
		    // A purchase screen that returns OK re-runs the same Home purchase path, with the
		    // free-offer flag cleared first.
		    if (requestCode == Home.BUY_PREMIUM_REQ_CODE) {
			    if (resultCode == Activity.RESULT_OK) {
			    	// After the AdColony screen returns OK call upgradeButttonClicked again
			    	Home.adColonyIsButtonUsed = false;
			    	home.upgradeButttonClicked();
			    }
		    }
		    else if (requestCode == Home.SUBSCRIBE_TO_PREMIUM_REQ_CODE) {
		    	if (resultCode == Activity.RESULT_OK) {
			    	home.subscribeButttonClicked();
			    }			    
		    }
		    // Reset the ad flags
		    Home.isAdShowenNewLogic = true;
		    Home.isInterruptionThirdLogic = true;		   
	}

	private int retryCount = 0;

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// When refresh is false nothing is re-posted, so the chain of delayed messages ends
			// here.
			if (refresh) {
				if (downloadingFileAdapter != null) {
					downloadingFileAdapter.notifyDataSetChanged();
					if (mService != null) {
						try {
							// The clear button shows if at least one file has status 2, 4 or 6;
							// with an empty list it is hidden.
							boolean showButton = false;
							List<DownloadingFile> files = mService.getAllFile();
							for(DownloadingFile df : files) {
								int status = df.getStatus();
								if(status == 6 || status == 2 || status == 4)
									showButton = true;
							}
							clear.setVisibility(showButton ? View.VISIBLE : View.GONE); 
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						// A working connection resets the retry budget, so a later disconnect gets
						// three fresh rebind attempts.
						retryCount = 0;
					} else {
						// At most three rebinds per outage; after that the loop keeps polling
						// without rebinding. This branch is reached only after an adapter exists,
						// that is, after a first connection.
						if (retryCount < 3) {
							bindDownloadService();
							retryCount++;
						}
					}
				}
				// Reschedules itself every 1000 ms, even when the adapter is still null, until
				// refresh turns false.
				handler.sendEmptyMessageDelayed(1, 1000);
			}
		};
	};

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. We are communicating with our
			// service through an IDL interface, so get a client-side
			// representation of that from the raw service object.
			mService = IDownloadService.Stub.asInterface(service);
			// Every new connection builds a new adapter from the service's current file list.
			if (mService != null)
				initDownloadsList(mService);
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mService = null;
		}
	};

	public void onStop() {
		super.onStop();
		// Pairs with the bind in onStart; without it the activity would keep holding the
		// connection.
		getActivity().unbindService(mConnection);
	}

	/**
	 * Requires mService to be connected; a remote failure is only logged and the download is not
	 * queued.
	 */
	public void enqueueUrl(String url, String contentType) {
		try {
			mService.downloadWithContentType(url, contentType);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void enqueueUrl(String url, String fileName, String contentType) {
	    try {
            mService.downloadWithNameAndContentType(url, fileName, contentType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
	}

	/**
	 * Asks the service to drop its entries; the handler's next poll then hides the clear button if
	 * nothing with status 2, 4 or 6 is left.
	 */
	public void clearDownloaded() {
		try {
			mService.clear();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean isRefreshable() {
		return refresh;
	}

	/**
	 * Turning refresh on posts a message at once, so polling starts without waiting a second.
	 */
	public void setRefreshable(boolean refresh) {
		this.refresh = refresh;
		if (this.refresh)
			handler.sendMessage(handler.obtainMessage());
	}

	@Override
	public void onClick(View v) {
		// Both branches store purchase_source "download" before handing off to Home, so the
		// purchase flow can tell where it came from.
		if (v.getId() == mBuyButton.getId()) { 
			EasyTracker.getInstance(home).send(MapBuilder.createEvent("ads", 
					"go_premium_download", "click", 0l).build());
			Editor editor = prefs.edit();
			editor.putString("purchase_source", "download");
			// commit writes synchronously, so the value is stored before Home's purchase flow
			// starts.
			editor.commit();
			// The same two-flag test that chose the button label decides whether Home treats this
			// as the free-offer path.
			if ((Home.adColonyShowFreeOffer != null) && Home.adColonyShowFreeOffer.equals("YES") &&
				(Home.adColonyShowInDownloadsView != null) && Home.adColonyShowInDownloadsView.equals("YES"))
				// Allow free upgrade through AdColony
				Home.adColonyIsButtonUsed = true;
			else
				Home.adColonyIsButtonUsed = false;
			home.upgradeButttonClicked();
		}
		else if (v.getId() == mSubscribeButton.getId()) {
			EasyTracker.getInstance(home).send(MapBuilder.createEvent("ads", 
					"go_subscription_download", "click", 0l).build());
			Editor editor = prefs.edit();
			editor.putString("purchase_source", "download");
			editor.commit();
			home.subscribeButttonClicked();
		}
	}

	/**
	 * Does nothing if the fragment is not attached to a Home. The file list is read from the
	 * service once and handed to the adapter.
	 */
	public void initDownloadsList(IDownloadService service) {
		if (home != null) {
			try {
				if (!DMApplication.isPremium())
					downloadingFileAdapter = new DownloadingFileAdapter(home, R.layout.downloads_list_item, service.getAllFile());
				else
					downloadingFileAdapter = new DownloadingFileAdapter(home, R.layout.downloads_list_item_premium, service.getAllFile());
				listView.setAdapter(downloadingFileAdapter);
				listView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						final DownloadingFile downloadingFile = downloadingFileAdapter.getItem(position);
						// Only items with status 2 react to a tap; all other statuses are ignored.
						if (downloadingFile.getStatus() == 2) {
							final Home homeActivity = (Home) FragmentDownloads.this.getActivity();
							// The last path segment of the URL is read as a numeric file id; for
							// example ".../files/42" gives 42. A non-numeric segment makes
							// parseInt throw NumberFormatException.
							String destFilePath = downloadingFile.getUrl();
							int index = destFilePath.lastIndexOf("/");
							int fileId = Integer.parseInt(destFilePath.substring(index + 1));
							FFile f = Manager.getInstance(homeActivity).findFileById(fileId);
							if (f != null) {
								// For an archive, its parent is played rather than the file
								// itself.
								if (f.getType().value() == FFileType.ARCHIVE.value())
									homeActivity.getFragFiles().playFile(f.getParent());
								else
									homeActivity.getFragFiles().playFile(f);
							} else {
								// Shown when no file with that id is found.
								ToastUtils.display(getActivity(), getResources().getString(R.string.download_manager_file_not_available));
							}
						}
					}
				});
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	    // Preference changes that arrive before onCreateView has found the buttons are ignored.
	    if ((mBuyButton != null) && (mSubscribeButton != null)) {
			    // A new product name restores the standard upgrade label.
			    if (key.equals("product_name")) {
			    		mBuyButton.setText(home.getResources().getString(R.string.product_type_upgrade));
			    }
			    else if (key.equals("subscription_name_prefs_name")) {
			    		mSubscribeButton.setText(home.getResources().getString(R.string.product_type_subscribe));
			    }
			    else if (key.equals("upgrade_choices_mode")) {
			    		// Re-applies the same mode-to-visibility mapping as onCreateView, so a
			    		// change to the mode takes effect while the view is shown.
			    		int mode = sharedPreferences.getInt("upgrade_choices_mode", BillingActivity.PROTUCT_SHOW_BUY_PREMIUM);
			    		
			    		switch (mode)
			    		{
			    		case BillingActivity.PROTUCT_SHOW_BUY_PREMIUM:
			    			mSubscribeButton.setVisibility(View.GONE);
			    			mBuyButton.setVisibility(View.VISIBLE);
			    			break;
			    		case BillingActivity.PROTUCT_SHOW_SUBS:
			    			mSubscribeButton.setVisibility(View.VISIBLE);
			    			mBuyButton.setVisibility(View.GONE);
			    			break;
			    		case BillingActivity.PROTUCT_SHOW_BOTH:
			    			mSubscribeButton.setVisibility(View.VISIBLE);
			    			mBuyButton.setVisibility(View.VISIBLE);					
			    			break;
			    		}			
			    }    
	    }
	}		
}
