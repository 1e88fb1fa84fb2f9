/*
 * Fetches an HTTP response as text on a background thread and parses it into an org.json
 * JSONObject. sslType picks the execute call: NORMAL_SSL sends the request alone, while any other
 * value passes a host taken from the request URI. The body is gathered line by line, printed to
 * stdout with the request line, and then parsed. The result is kept in json for getJson and
 * returned so NetTask.onPostExecute can pass it to onSuccess. On failure the exception is stored,
 * ONFAILURE_CODE is published, and json keeps its earlier value, which is null on a first run.
 */
package com.elrilor.io;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class NetJSONTask extends NetTask {
	/**
	 * Values for sslType; they change only which execute overload doInBackground calls.
	 */
	public static final int NORMAL_SSL = 0;
	public static final int MUTUAL_SSL = 1;
	private int sslType = NORMAL_SSL;
	private JSONObject json;
	
	public NetJSONTask(OnProcessListener listener) {
		super(listener);
	}
	
	public NetJSONTask(OnProcessListener listener, int type) {
		super(listener);
		sslType = type;
	}
	
	public NetJSONTask(OnProcessListener listener, HttpClient client) {
		super(listener);
		this.client = client;
	}
	
	public NetJSONTask(OnProcessListener listener, HttpClient client, int type) {
		super(listener);
		this.client = client;
		sslType = type;
	}
	
	@Override
	protected JSONObject doInBackground(HttpRequest... params)
	{
		httpRequest = params[0];
		StringBuilder responseText = new StringBuilder();
		if(client == null) {
			client = Utils.getHTTPClient();
		}
		
		httpRequest.setHeader("User-Agent", 
				"Mozilla/5.0 (Linux; Android 4.1.1; Nexus 7 Build/JRO03D) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Safari/535.19");
		HttpResponse response;
		try
		{
			switch(sslType) {
				case NORMAL_SSL:
					response = client.execute((HttpUriRequest) httpRequest);
					break;
				case MUTUAL_SSL:
				// Any value other than NORMAL_SSL, MUTUAL_SSL included, takes the host-explicit
				// call.
				default:
					response = client.execute(URIUtils.extractHost(new URI(httpRequest.getRequestLine().getUri())),
							(HttpUriRequest) httpRequest);
					break;
			}
			entity = response.getEntity();
			totalLength = entity.getContentLength();

			BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
			this.publishProgress(new Integer[]{ONSTART_CODE});
			String content;
			while ((content = reader.readLine()) != null) {
				responseText.append(content + "\n");
				// Counts characters appended so far, including the added newlines, not bytes read.
				offset = responseText.length();
			}
			this.publishProgress(new Integer[]{100});

			reader.close();
			System.out.println(httpRequest.getRequestLine());
			System.out.println(responseText.toString());
			// A body that is not a JSON object, such as a top-level array or empty text, throws
			// JSONException and is handled as a failure.
			json = new JSONObject(responseText.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throwable = e;
			EntityUtils.consumeQuietly(entity); // closes the response a failed read left open
			this.publishProgress(new Integer[]{ONFAILURE_CODE});
		}
		// Returns the field, so a failed run hands back whatever an earlier successful run stored.
		return json;
	}

	public JSONObject getJson() {
		return json;
	}

}
