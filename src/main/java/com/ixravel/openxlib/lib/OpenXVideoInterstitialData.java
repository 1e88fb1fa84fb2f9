/*
 * Downloads and parses the ad description for a video zone inside the constructor, blocking the
 * calling thread until the request ends, so the video view builds it on a worker thread. Each
 * public field starts at an empty string or zero and keeps that default when the request or
 * parsing fails, since errors are only logged. Callers detect a missing ad by an empty
 * vastVideoUrl.
 */
package com.ixravel.openxlib.lib;

import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class OpenXVideoInterstitialData {
    private String OpenXAdScript_stage = "http://stage.m.ads.example/adserver/www/delivery/ax.php";
    // ads shown in production mode
    private String OpenXAdScript_production = "http://m.ads.example/adserver/www/delivery/ax.php";

    /**
     * Fields copied from the ad server's XML; bannerId and the two durations must parse as
     * integers.
     */
    public int zoneId;
    public String html;
    public int duration;
    public int durationBeforeSkip;
    public String clickUrl;  // where to call the redirect url
    public String logUrl;  // where to call the impression url
    public int bannerId;
    public String vastVideoUrl;


    /**
     * useStageAdServer must be non-null because the URL choice unboxes it.
     */
    public OpenXVideoInterstitialData(int zoneId, Boolean useStageAdServer) {
        this.zoneId = zoneId;
        html = "";
        bannerId = 0;
        duration = 0;
        durationBeforeSkip = 0;
        clickUrl = "";
        logUrl = "";
        vastVideoUrl = "";

        // Sets the calling thread's StrictMode policy to permit all operations, including the
        // network request that follows.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
        final int alphabetLen = alphabet.length();
        final Random random = new Random();
        final StringBuilder cacheBuster = new StringBuilder();
        // Eight random symbols from the 36-character alphabet keep each request URL distinct.
        for(int i=0; i<8; i++) { cacheBuster.append(alphabet.charAt(random.nextInt(alphabetLen))); }

        // Unlike the web interstitial request, this query has no ad_type parameter.
        final String url =  (useStageAdServer ? OpenXAdScript_stage : OpenXAdScript_production) + "?zoneid=" + Integer.toString(zoneId) +
                "&target=_top&block=1&cb=" + cacheBuster + "&charset=UTF-8";

        try {

            HttpClient httpclient = new DefaultHttpClient();

            HttpGet httpget = new HttpGet(url);
            httpget.addHeader("User-Agent", System.getProperty("http.agent"));

            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            InputStream instream = entity.getContent();
            try {
                // convert the response to a utf-8 encoded string
                BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "utf-8"), 8);
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator, so content split across lines is glued
                    // end to end.
                    total.append(line);
                }

                // interpret the xml result
                OpenXDataXmlParser inXML = new OpenXDataXmlParser(total.toString());
                // Fields are set in this order, so a failed integer parse skips the rest: if
                // vast_video_duration is not a number, bannerId and html are filled but clickUrl,
                // logUrl and vastVideoUrl stay empty.
                this.bannerId = Integer.parseInt(inXML.getElement("bannerid"));
                this.html = inXML.getElement("html");
                this.duration = Integer.parseInt(inXML.getElement("vast_video_duration"));
                this.durationBeforeSkip = Integer.parseInt(inXML.getElement("vast_video_duration_before_skip"));
                this.clickUrl = inXML.getElement("clickUrl");
                this.logUrl = inXML.getElement("logUrl");
                this.vastVideoUrl = inXML.getElement("vast_video_outgoing_filename");

                // close the stream
                instream.close();
            } catch(Exception e) {
                // Only logged; the object still builds with whatever fields were set before the
                // failure.
                Log.e("Error in conversion: ", e.toString());
            }
        }
        catch(Exception e)
        {
            Log.e("Error in connection: ", e.toString());
        }
    }
}
