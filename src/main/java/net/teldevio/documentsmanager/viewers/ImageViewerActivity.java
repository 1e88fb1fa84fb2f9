/*
 * Shows a swipeable full-size view of each entry in the parent folder of the FFile passed as the
 * "file" extra, with a thumbnail strip that stays in step with the pager. Both adapters read the
 * shared images array. currentImage holds the one index that the pager, strip, name label, share
 * and cast actions all use. Pager changes move the strip unless actionSource marks the change as
 * coming from a strip tap, so the two widgets don't drive each other. Tapping a full-size image
 * reaches this activity's onClick, which fades the strip, header and banner out or back in.
 */
package net.teldevio.documentsmanager.viewers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.tagmanager.Container;
import com.google.tagmanager.ContainerOpener;
import com.google.tagmanager.TagManager;

import java.util.ArrayList;

import net.teldevio.documentsmanager.DMApplication;
import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.filemanager.FFile;
import com.elrilor.front.SessionFragmentActivity;
import com.elrilor.front.CheckPasscodeActivity;
import net.teldevio.documentsmanager.views.Home;

public class ImageViewerActivity extends SessionFragmentActivity implements
        View.OnClickListener {

    /**
     * Marks which widget started a selection change; only PAGER_ACTION lets onPageSelected move
     * the gallery.
     */
    private static final int GALLERY_ACTION = 1;
    private static final int PAGER_ACTION = 2;

    private ViewPager pager;
    private PagerAdapter mPagerAdapter;
    /**
     * Filled once in onCreate from the folder listing; an index here is the same position in the
     * gallery and in the pager.
     */
    private Image[] images;
    private Gallery gallery;
    private ImageAdapter imageAdapter;
    /**
     * Single selected index written by both the page-change and gallery-click listeners and read
     * by the label, share and cast actions.
     */
    private int currentImage;
    private TextView imageName;
    private Context context;
    /**
     * One loader used by the thumbnail adapter and, through getImageLoader, by every
     * ImageFragment; its placeholder bitmap is set in onCreate.
     */
    private com.elrilor.graphics.ImageLoader imageLoader;
    private View header;
    /**
     * Defaults to PAGER_ACTION, so any page change made outside a gallery click also moves the
     * gallery.
     */
    private int actionSource = PAGER_ACTION;
    private SharedPreferences prefs;
    private LinearLayout bannerView;
    private AdView adView;
    private ImageView castbox;

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so analytics sees when this screen is visible.
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.activityStop(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is started before anything else in onCreate.
        Crittercism.initialize(getApplicationContext(), getResources()
                .getString(R.string.crittercism_app_id));
        // Premium and non-premium builds inflate different layouts; both must define the same view
        // ids looked up below.
        if (!net.teldevio.documentsmanager.DMApplication.isPremium()) {
            setContentView(R.layout.image_viewer_activity);
        } else {
            setContentView(R.layout.image_viewer_activity_premium);
        }

        context = getApplicationContext();
        imageLoader = new com.elrilor.graphics.ImageLoader(context,
                com.elrilor.graphics.ImageLoader.BitmapSource.LOCAL);
        // Thumbnails and full images show this bitmap until their own bitmap is loaded.
        imageLoader.setPlaceHolderBitmap(BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.background_download_fragment_2));
        // Read in onResume to decide whether a passcode screen guards this activity.
        prefs = getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
        gallery = (Gallery) findViewById(R.id.gallery);
        header = findViewById(R.id.header);
        imageName = (TextView) findViewById(R.id.imageName);
        pager = (ViewPager) super.findViewById(R.id.pager);
        bannerView = (LinearLayout) findViewById(R.id.bannerView);

        // Keeps one page on each side of the current one alive.
        pager.setOffscreenPageLimit(1);
        currentImage = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("file")) {
                FFile file = (FFile) extras.get("file");

                // The list is built only when the file has a parent; each listed entry becomes one
                // Image in listing order.
                if (file.getParent() != null) {
                    ArrayList<FFile> imagesList = file.getParent().ls(false,
                            false);
                    images = new Image[imagesList.size()];
                    int i = 0;
                    for (FFile f : imagesList) {
                        images[i] = new Image(f);
                        i++;
                    }
                    // Opens the viewer on the tapped file by using its position within the same
                    // listing that filled images.
                    currentImage = imagesList.indexOf(file);
                }

            }
        }

        imageName.setText(images[currentImage].getName());

        // Unselected thumbnails are drawn at 75% opacity so the selected one stands out.
        gallery.setUnselectedAlpha(0.75f);
        gallery.setDrawingCacheEnabled(false);

        imageAdapter = new ImageAdapter(this, images);
        gallery.setAdapter(imageAdapter);
        gallery.setSelection(currentImage);

        mPagerAdapter = new ImagesPagerAdapter(getSupportFragmentManager());

        // Gap of 30 dp between pages; on a screen with density 2.0 this is 60 px.
        pager.setPageMargin(convertDip2Pixels(this, 30));
        pager.setAdapter(mPagerAdapter);
        pager.setCurrentItem(currentImage, true);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // Runs for swipes and for programmatic setCurrentItem calls alike, so currentImage
                // always follows the pager.
                currentImage = position;
                // After a gallery tap the strip is already on the right item, so only pager-driven
                // changes move it.
                if (actionSource == PAGER_ACTION) {
                    gallery.setSelection(currentImage, true);
                }
                imageName.setText(images[currentImage].getName());
                Log.i("OnPageChangeListener", "currentImage=" + currentImage);
                Log.i("OnPageChangeListener",
                        "onPageSelected=" + pager.getCurrentItem());
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> gallery, View imageView,
                    final int position, long id) {
                currentImage = position;
                // The flag is set only while setCurrentItem runs, so a page-selected callback
                // fired inside that call leaves the gallery alone; it is restored to PAGER_ACTION
                // right after.
                actionSource = GALLERY_ACTION;
                pager.setCurrentItem(position, true);
                actionSource = PAGER_ACTION;
                imageName.setText(images[currentImage].getName());
                Log.i("OnItemClickListener", "currentImage=" + currentImage);
            }
        });

        castbox = (ImageView) findViewById(R.id.castbox_icon);
        // Hidden by default; the checks at the end of onCreate decide whether it becomes visible.
        castbox.setVisibility(View.GONE);
        castbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logs an analytics event, then passes the current image's path to
                // Home.showCastboxApp with the "photo" kind.
                EasyTracker easyTracker = EasyTracker
                        .getInstance((DMApplication) getApplication());
                easyTracker.send(MapBuilder
                        .createEvent("imageviewer", "castbox_app", "click", 0L)
                        .build());
                Home.showCastboxApp(getApplicationContext(),
                        images[currentImage].getPath(), "photo");
            }

        });

        // Both branches read CASTBOX_ENABLED from the tag manager container; the premium branch
        // also requires Home.appInstalled to report the app as installed.
        if (!net.teldevio.documentsmanager.DMApplication.isPremium()) {
            try {
                TagManager tagManager = TagManager
                        .getInstance((DMApplication) getApplication());

                ContainerOpener.ContainerFuture containerFuture = ContainerOpener
                        .openContainer(tagManager, "GTM-XXXXXX",
                                ContainerOpener.OpenType.PREFER_NON_DEFAULT,
                                null);

                // get() waits for the container before onCreate continues; a null container leaves
                // the icon hidden.
                Container container = containerFuture.get();
                if (container != null) {
                    // Only the exact value "YES" shows the icon; an empty or other value keeps it
                    // hidden.
                    if (container.getString("CASTBOX_ENABLED").length() > 0
                            && container.getString("CASTBOX_ENABLED")
                                    .equals("YES")) {
                        castbox.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                TagManager tagManager = TagManager
                        .getInstance((DMApplication) getApplication());

                ContainerOpener.ContainerFuture containerFuture = ContainerOpener
                        .openContainer(tagManager, "GTM-XXXXXX",
                                ContainerOpener.OpenType.PREFER_NON_DEFAULT,
                                null);

                Container container = containerFuture.get();
                if (container != null) {
                    if (container.getString("CASTBOX_ENABLED").length() > 0
                            && container.getString("CASTBOX_ENABLED")
                                    .equals("YES")
                            && Home.appInstalled(getApplicationContext(),
                                    "com.ixravel.castbox")) {
                        castbox.setVisibility(View.VISIBLE);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onResume() {
        // Set before super.onResume() so the choice is in place when the superclass's resume runs.
        if (prefs.getBoolean("passcodeLock", false))
            setLoginActivity(new CheckPasscodeActivity());
        else
            setLoginActivity(null);

        super.onResume();

        if (!net.teldevio.documentsmanager.DMApplication.isPremium()) {
            // A new AdView is built on every resume; clearing bannerView first keeps only one ad
            // view in the banner.
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(getResources().getString(R.string.AD_UNIT_ID));
            // Adds 5 dp of top padding, converted to pixels for this screen.
            adView.setPadding(0, convertDip2Pixels(this, 5), 0, 0);

            bannerView.removeAllViews();
            bannerView.addView(adView);

            // Registers the configured test device id with the request.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(
                            getResources().getString(R.string.adMobTestDeviceID))
                    .build();
            adView.loadAd(adRequest);
        } else {
            // Premium builds remove any ad view from the banner.
            bannerView.removeAllViews();
        }
    }

    public void back(View view) {
        onBackPressed();
    }

    /**
     * Converts dp to pixels and truncates toward zero, e.g. 5 dp at density 1.33 gives 6.65, so 6.
     */
    public static int convertDip2Pixels(Context context, int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip, context.getResources().getDisplayMetrics());
    }

    public void shareImage(View view) {
        Log.i("AA", "shareImage");
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder.createEvent("imageviewer", "share", "image",
                0L).build());
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM,
                Uri.parse("file://" + images[currentImage].getPath()));
        startActivity(Intent.createChooser(intent,
                getResources().getString(R.string.share_image)));
        lock = false;
    }

    /**
     * Feeds the thumbnail strip from the same array as the pager, so a strip position is a page
     * index.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context mContext;
        private Image[] images;

        public ImageAdapter(Context c, Image[] images) {
            this.mContext = c;
            this.images = images;
        }

        public ImageAdapter(Context c) {
            this.mContext = c;
        }

        @Override
        public int getCount() {

            return images.length;
        }

        @Override
        public Image getItem(int position) {
            return images[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView i;

            // New cells are 50 dp square with 1 dp padding, so the gallery_selector background
            // shows as a thin frame around the picture.
            if (convertView == null) {
                i = new ImageView(mContext);
                float size = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 50, context
                                .getResources().getDisplayMetrics());
                float p = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        1, context.getResources().getDisplayMetrics());
                i.setLayoutParams(new Gallery.LayoutParams((int) size,
                        (int) size));
                i.setPadding((int) p, (int) p, (int) p, (int) p);
                i.setScaleType(ImageView.ScaleType.FIT_XY);
                i.setBackgroundDrawable(mContext.getResources().getDrawable(
                        R.drawable.gallery_selector));
            } else {
                i = (ImageView) convertView;
            }

            // Runs for new and recycled cells alike, so a reused ImageView is always pointed at
            // the thumbnail for its new position.
            imageLoader.loadBitmap(images[position].getThumbnailPath(), i);

            return i;
        }

    }

    /**
     * Static and configured only through its arguments, so the state pager adapter can recreate it
     * from the "path" argument alone.
     */
    public static class ImageFragment extends Fragment {
        com.elrilor.graphics.ImageLoader imageLoader;
        String path;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The path comes from the "path" argument that ImagesPagerAdapter.getItem set.
            path = getArguments().getString("path");

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup collection,
                Bundle savedInstanceState) {

            Log.e("Kheiver", "Instantiate was called and position is ..."
                    + path);
            ImageView i = new ImageView(getActivity());
            i.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Casts the host to ImageViewerActivity to reuse its shared loader, so this fragment
            // works only inside that activity.
            imageLoader = ((ImageViewerActivity) getActivity())
                    .getImageLoader();
            // Loads the full image sized to the screen's width and height.
            imageLoader.loadBitmap(path, i, null,
                    DMApplication.getScreenWidth(),
                    DMApplication.getScreenHeight());
            // Routes taps to the activity's onClick, which shows or hides the surrounding
            // controls.
            i.setOnClickListener((View.OnClickListener) getActivity());
            return i;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

        }

    }

    @Override
    public void onClick(View view) {
        Log.i("ImageViewerActivity", "onClick");
        // Visible controls fade out and are set GONE when the fade ends; GONE controls are set
        // VISIBLE when the fade starts so the fade-in can be seen. Any other visibility does
        // nothing.
        if (gallery.getVisibility() == View.VISIBLE) {

            Animation fadeOutAnimation = AnimationUtils.loadAnimation(this,
                    R.anim.fade_out_anim);
            gallery.startAnimation(fadeOutAnimation);
            header.startAnimation(fadeOutAnimation);
            bannerView.startAnimation(fadeOutAnimation);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation arg0) {
                    gallery.setVisibility(View.GONE);
                    header.setVisibility(View.GONE);
                    bannerView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationStart(Animation arg0) {

                }

            });

        } else if (gallery.getVisibility() == View.GONE) {

            Animation fadeInAnimation = AnimationUtils.loadAnimation(this,
                    R.anim.fade_in_anim);
            gallery.startAnimation(fadeInAnimation);
            header.startAnimation(fadeInAnimation);
            bannerView.startAnimation(fadeInAnimation);
            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationStart(Animation arg0) {
                    gallery.setVisibility(View.VISIBLE);
                    header.setVisibility(View.VISIBLE);
                    bannerView.setVisibility(View.VISIBLE);
                }

            });

        }
    }

    public com.elrilor.graphics.ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Builds a fresh ImageFragment for each requested position, carrying only that image's path.
     */
    private class ImagesPagerAdapter extends FragmentStatePagerAdapter {

        public ImagesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            ImageFragment f = new ImageFragment();
            Bundle b = new Bundle();
            b.putString("path", images[position].getPath());
            f.setArguments(b);
            return f;
        }

        @Override
        public int getCount() {
            return images.length;
        }
    }

    @Override
    public void onPause() {
        // Sets Home's two static flags on every pause, then pauses the ad if one was created.
        Home.isAdShowenNewLogic = true;
        Home.isInterruptionThirdLogic = true;
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Only non-premium resumes create an AdView, so the null check covers premium builds.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

}
