package net.teldevio.documentsmanager.browser;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.tagmanager.Container;
import com.google.tagmanager.ContainerOpener;
import com.google.tagmanager.TagManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.teldevio.documentsmanager.DMApplication;

public class History {
    public static final String TAG = History.class.getSimpleName();

    private Browser browser;
    private LinkedList<HistoryItem> history;
    private DBHelper dbHelper;
    private int currentPosition;
    private static long initTime = System.currentTimeMillis();// for the last adress checking
    private static long exitTime = 3600000;
    private static int limit = 150;
    private volatile boolean tempMode; // ref temp
    private LinkedList<HistoryItem> temp;
    private SharedPreferences prefs;

    History(Browser browser) {
        this.browser = browser;
        dbHelper = new DBHelper();
        dbHelper.getWritableDatabase();
        currentPosition = 0;
        final long init = new Date().getTime();
        tempMode = true;
        temp = new LinkedList<HistoryItem>();
        new Thread(new Runnable() {

            @Override
            public void run() {
                history = getHistoryFromDb(limit);
                tempMode = false;
                transferTempList();
                if(History.this.browser != null && browser.getCurrentUrl()==null) {
                    prefs = History.this.browser.getContext().getSharedPreferences(
                            "dm_preferences", Context.MODE_PRIVATE);

                    // only move if it is necessary, otherwise go to the standart start page
                    if(prefs.getBoolean("saveLastVisitedDomaines", false)){
                        History.this.browser.loadUrl(getLastVisitedUrl(History.this.browser.isPrivate()));
                    }
                    else {
                        if(!DMApplication.isPremium()){
                            String appsListFinal = "";

                            try {
                                TagManager tagManager = TagManager.getInstance(History.this.browser.getContext());
                                ContainerOpener.ContainerFuture future =
                                        ContainerOpener.openContainer(
                                                tagManager,
                                                "GTM-XXXXXX",          // Your Container ID.
                                                ContainerOpener.OpenType.PREFER_NON_DEFAULT,
                                                null);
                                Container container = future.get();
                                if (container != null) {
                                    // get the name of the apps
                                    if((container.getString("USE_HOMEPAGE_SETTINGS").length() > 0)
                                            && container.getString("USE_HOMEPAGE_SETTINGS").equals("YES")){
                                        // get the apps
                                        if(container.getString("INSTALLED_APPS").length() > 0){
                                            // split the string
                                            String[] appsList = container.getString("INSTALLED_APPS").split(";");
                                            for(int i = 0; i < appsList.length; i++){
                                                // compare the names of apps
                                                if(appInstalled(appsList[i])){
                                                    appsListFinal += appsList[i] + ";";
                                                }
                                            }
                                            // remove the last separator
                                            if(appsListFinal.length() > 0){
                                                appsListFinal = appsListFinal.substring(0, appsListFinal.length() - 1);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // check if there is list of apps
                            Log.d(TAG, "apps installed: " + appsListFinal);

                            if(appsListFinal.length() > 0){
                                try {
                                    appsListFinal = URLEncoder.encode(appsListFinal, "utf-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                History.this.browser.loadUrl("https://m.homepage.example/dpb?installed=" + appsListFinal);
                            }
                            else{
                                History.this.browser.loadUrl("http://m.homepage.example/dpb");
                            }
                        }
                        else{
                            // check the home page of the premium version
                            boolean home_page = false;

                            try {
                                TagManager tagManager = TagManager.getInstance(History.this.browser.getContext());
                                ContainerOpener.ContainerFuture future =
                                        ContainerOpener.openContainer(
                                                tagManager,
                                                "GTM-XXXXXX",          // Your Container ID.
                                                ContainerOpener.OpenType.PREFER_NON_DEFAULT,
                                                null);
                                Container container = future.get();
                                if (container != null) {
                                    // check what page should show
                                    if((container.getString("USE_HOMEPAGE_SETTINGS").length() > 0)
                                            && container.getString("USE_HOMEPAGE_SETTINGS").equals("YES")){

                                        if((container.getString("PREMIUM_HOMEPAGE").length() > 0)){
                                            home_page = true;
                                            History.this.browser.loadUrl(container.getString("PREMIUM_HOMEPAGE"));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if(!home_page){
                                History.this.browser.loadUrl("about:blank");
                            }
                        }
                    }
                }

                Log.d(TAG, String.format("History loaded in %d millis and size is %s ...", (new Date().getTime() - init), history.size()));
            }
        }).start();
    }

    History() {
        currentPosition = 0;
    }

    private boolean appInstalled(String packageName)
    {
        PackageManager pm = browser.getContext().getPackageManager();
        boolean app_installed = false;
        try
        {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }
        return app_installed ;
    }

    boolean isInTempMode() {
        return tempMode;
    }

    void refresh() {
        history = getHistoryFromDb(limit);
        currentPosition = 0;
    }

    synchronized HistoryItem addOrUpdate(String title, String url, Bitmap favicon, boolean isPrivate) {
        HistoryItem i = null;
        if (tempMode) {
            i = new HistoryItem(title, url, favicon, isPrivate);
            temp.add(i);

        }
        else {
            if ((url != null && title != null) && !url.equalsIgnoreCase("about:blank")) {
                if (history.size() > 0 && history.peek().getUrl().equalsIgnoreCase(url)) {
                    return null;
                }
                else if ((i = findByUrl(url)) != null) {
                    i.update(title, favicon, isPrivate);
                }
                else {
                    i = new HistoryItem(title, url, favicon, isPrivate).create();
                }
            }
        }
        return i;
    }

    private synchronized void transferTempList() {
        if (temp.size() > 0) {
            for (HistoryItem i : temp) {
                addOrUpdate(i.title, i.url, i.favicon, i.isPrivate);
            }
        }
        temp.clear();
    }

    public LinkedList< LinkedList<HistoryItem> > createGroups(int[] days) {
        Date[] dates = new Date[days.length];
        int i;
        for (i = 0 ; i < days.length; i++) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.DATE, -days[i]);
            dates[i] = cal.getTime();
        }
        LinkedList<LinkedList<HistoryItem> > groups = new LinkedList<LinkedList<HistoryItem> >();
        for (i = 0 ; i < days.length + 1; i++) {
            groups.add(new LinkedList<HistoryItem>());
        }
        if (history != null) {
            boolean notAdded;
            for (HistoryItem current : history) {
                notAdded = true;
                for (int count = 0 ; count < days.length; count++) {
                    if (current.dateVisited.compareTo(dates[count]) > 0) {
                        groups.get(count).add(current);
                        notAdded = false;
                        break;
                    }
                }
                if (notAdded) {
                    groups.getLast().add(current);
                }
            }

        }
        groups.add(getMostVisited());
        return groups;
    }

    private LinkedList<HistoryItem> getMostVisited() {
        Comparator<HistoryItem> c = new Comparator<HistoryItem>() {

            @Override
            public int compare(HistoryItem x, HistoryItem y) {
                return y.visits.compareTo(x.visits);
            }

        };
        LinkedList<HistoryItem> sortedlist = new LinkedList<HistoryItem>();
        if (history != null) {
            sortedlist = (LinkedList<HistoryItem>) history.clone();
            Collections.sort(sortedlist, c);
        }
        return sortedlist;

    }

    LinkedList<HistoryItem> getHistoryFromDb(int max) {
        LinkedList<HistoryItem> history = new LinkedList<HistoryItem>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String orderBy = BrowserDB.VISITED.toString() + " DESC" + " LIMIT " + max;
        String where = BrowserDB.PRIVATE.toString() + " > -1";
        if (!browser.isPrivate()) {
            where = BrowserDB.PRIVATE.toString() + " = 0";
        }
        Cursor c = db.query(BrowserDB.H_TABLE.toString(), null, where, null, null, null, orderBy);
        HistoryItem i;
        if (c.getCount() == 0) {
            c.close();
            return history;
        }
        boolean isPrivate;
        c.moveToFirst();
        while (!c.isAfterLast()) {
            isPrivate = c.getInt(c.getColumnIndex(BrowserDB.PRIVATE.toString())) == 1 ? true : false;
            if (browser.isPrivate() || !isPrivate) {
                i = new HistoryItem(c.getInt(c.getColumnIndex(BrowserDB.ID.toString())),
                                    c.getString(c.getColumnIndex(BrowserDB.TITLE.toString())),
                                    c.getString(c.getColumnIndex(BrowserDB.URL.toString())),
                                    new Date(c.getLong(c.getColumnIndex(BrowserDB.VISITED.toString()))),
                                    c.getInt(c.getColumnIndex(BrowserDB.VISITS.toString())),
                                    null, isPrivate);
                history.add(i);
                try {
                    browser.webIndex.add(i, browser.indexAttributes);
                } catch (SecurityException e) {
                } catch (IllegalArgumentException e) {
                } catch (NoSuchFieldException e) {
                } catch (IllegalAccessException e) {
                }
            }
            c.moveToNext();
        }
        c.close();
        return history;

    }

    public HistoryItem findById(Integer id) {
        HistoryItem i;
        for (Iterator<HistoryItem> iterator = history.iterator(); iterator.hasNext();) {
            i = iterator.next();
            if (i.getId() == id) {
                return i;
            }
        }
        return null;
    }

    public HistoryItem findByUrl(String url) {
        HistoryItem i;
        for (Iterator<HistoryItem> iterator = history.iterator(); iterator.hasNext();) {
            i = iterator.next();
            if (i.getUrl().equalsIgnoreCase(url)) {
                return i;
            }
        }
        return null;
    }

    public HistoryItem findByPosition(int position) {
        return history.get(position);
    }

    public Enumeration<HistoryItem> enumeration() {
        return Collections.enumeration(history);
    }

    public boolean clear() {
        boolean cleared = false;
        if (clearFromDb()) {
            history.clear();
            currentPosition = 0;
            cleared = true;
        }
        return cleared;
    }

    public int size() {
        return history != null ? history.size() : 0;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int max) {
        limit = max;
    }

    public String getBackUrl() {
        HistoryItem item = getBackItem();
        return item == null ? null : item.getUrl();
    }

    public String getBackUrlTimeDiff() {
        HistoryItem item = getBackItem();
        return item != null && (initTime - item.getDateVisited().getTime() <= exitTime) ? item.getUrl() : null;
    }

    public String getForwardUrl() {
        HistoryItem item = getForwardItem();
        return item == null ? null : item.getUrl();
    }

    private HistoryItem getBackItem() {
        return (!isEmpty() && currentPosition != size() - 1) ? history.get(++currentPosition) : null;
    }

    private HistoryItem getForwardItem() {
        return (!isEmpty() && currentPosition != 0) ? history.get(--currentPosition) : null;
    }

    public void setExitTimeDiff(long x) {
        exitTime = x;
    }

    public long getExitTimeDiff() {
        return exitTime;
    }

    public String getLastVisitedUrl(boolean isPrivate) {
        if (history == null || history.size() == 0) {
            return null;
        }
        String s = null;
        if (isPrivate) {
            s = history.get(0).getUrl();
        }
        else {
            for (HistoryItem i: history) {
                if (!i.isPrivate) {
                    s = i.getUrl();
                    break;
                }
            }
        }
        return s;

    }

    private boolean clearFromDb() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = db.delete(BrowserDB.H_TABLE.toString(), null, null);
        return count > 0;
    }

    private class DBHelper extends SQLiteOpenHelper {
        private static final int DB_VERSION = 2;
        private static final String DB_NAME = "history.db";

        public DBHelper() {
            super(History.this.browser.getContext(), DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String q = BrowserDB.getHistoryCreateDatabaseSql();
            db.execSQL(q);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion == 1) {
                db.execSQL("UPDATE " + BrowserDB.H_TABLE.toString() + " SET " + BrowserDB.PRIVATE + "=0;");

            }
        }
    }

    public class HistoryItem extends WebPageItem {
        private Integer id;
        private Integer visits;
        private Date dateVisited;
        private Bitmap favicon;
        private boolean isPrivate;
        private HistoryItem(final String title, final String url, final Bitmap favicon, final boolean isPrivate) {
            this.url = url;
            this.title = title;
            this.dateVisited = new Date();
            this.favicon = favicon;
            this.isPrivate = isPrivate;
            this.visits = 1;
        }

        private HistoryItem create() {
            id = insertInDb();
            if (id != null) {
                if (currentPosition == 0) {
                    history.add(0, this);
                }
                else {
                    history.add(currentPosition, this);
                    List<HistoryItem> sublist = history.subList(0, currentPosition);
                    if (sublist.size() > 0) {
                        for (HistoryItem x: sublist) {
                            if ((x.isPrivate && browser.isPrivate() ) || !browser.isPrivate()) {
                                removeFromDb(x.getId());
                            }
                        }
                         sublist.clear();
                    }
                    currentPosition = 0;
                }
            }
            try {
                browser.webIndex.add(this, browser.indexAttributes);
            } catch (SecurityException e) {
            } catch (IllegalArgumentException e) {
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            }
            return this;
        }

        private HistoryItem(final int id, final String title, final String url, final Date dateVisited, final int visits, final Bitmap favicon, final boolean isPrivate) {
            this.id = id;
            this.url = url;
            this.title = title;
            this.visits = visits;
            this.dateVisited = dateVisited;
            this.favicon = favicon;
            this.isPrivate = isPrivate;
        }

        private boolean update(final String title, final Bitmap icon, final boolean isPrivate) {
            dateVisited = new Date();
            visits++;
            history.remove(this);
            history.add(0, this);
            this.favicon = icon;
            if (this.isPrivate && !isPrivate) {
                this.isPrivate = isPrivate;
            }
            boolean updated = false;
            if (updateInDb()) {
                currentPosition = 0;
                updated = true;
            }
            return updated;
        }

        public Date getDateVisited() {
            return dateVisited;
        }

        public int getId() {
            return id;
        }

        public int getVisits() {
            return visits;
        }

        public Bitmap getFavicon() {
            return favicon;
        }

        private Integer insertInDb() {
            Integer rowId = -1;
            if (url != null && title != null) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues v = new ContentValues();
                v.put(BrowserDB.URL.toString(), url);
                v.put(BrowserDB.TITLE.toString(), title);
                v.put(BrowserDB.VISITS.toString(), visits);
                v.put(BrowserDB.VISITED.toString(), dateVisited.getTime());
                v.put(BrowserDB.PRIVATE.toString(), isPrivate ? 1 : 0);
                rowId = (int) db.insert(BrowserDB.H_TABLE.toString(), null, v);
            }
            return rowId;
        }

        private boolean removeFromDb(int id) {
            SQLiteDatabase db = History.this.dbHelper.getWritableDatabase();
            StringBuilder builder = new StringBuilder(BrowserDB.ID.toString()).append("=?");
            int count = db.delete(BrowserDB.H_TABLE.toString(), builder.toString(), new String[] {
                    Integer.toString(id)});
            return count > 0;
        }


        public boolean isPrivate() {
            return isPrivate;
        }

        private boolean updateInDb() {
            boolean updated = false;
            if (url != null && title != null) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues v = new ContentValues();
                v.put(BrowserDB.PRIVATE.toString(), isPrivate ? 1 : 0);
                v.put(BrowserDB.VISITS.toString(), visits);
                v.put(BrowserDB.VISITED.toString(), dateVisited.getTime());
                String where = String.format("%s = %d", BrowserDB.ID.toString(), id);
                Integer count = db.update(BrowserDB.H_TABLE.toString(), v, where, null);
                updated = count > 0;

            }
            return updated;
        }


    }

}
