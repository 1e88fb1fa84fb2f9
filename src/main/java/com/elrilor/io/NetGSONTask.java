/*
 * Fetches an HTTP response as text on a background thread and turns it into an object with Gson.
 * The body is read line by line, with "\n" appended after each line, and is then parsed. When
 * jsonDeserializer is set, the text goes into deserializeToClass through a Gson built with that
 * adapter; otherwise it goes into toClass. The object is returned for NetTask.onPostExecute to
 * pass to onSuccess. On any exception the failure is published and null is returned.
 */
package com.elrilor.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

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

public class NetGSONTask extends NetTask {

	/**
	 * Target type for plain Gson parsing, used only while jsonDeserializer is null.
	 */
	private Class<?> toClass;
	/**
	 * Paired with jsonDeserializer: when the adapter is non-null, the text is parsed into this
	 * type instead of toClass.
	 */
	private Class<?> deserializeToClass;
	private JsonDeserializer<?> jsonDeserializer;
	
	public NetGSONTask(Class<?> toClass, OnProcessListener listener, HttpClient client) {
		super(listener);
		this.toClass = toClass;
		this.client = client;
	}
	
	@Override
	protected Object doInBackground(HttpRequest... params)
	{
		httpRequest = params[0];
		StringBuilder responseText = new StringBuilder();
		Object object = null;
		if(client == null) {
			client = Utils.getHTTPClient();
		}
		
		// Replaces any User-Agent already on the request with a fixed mobile browser string.
		httpRequest.setHeader("User-Agent", 
				"Mozilla/5.0 (Linux; Android 4.1.1; Nexus 7 Build/JRO03D) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Safari/535.19");
		try
		{
			HttpResponse response = client.execute(URIUtils.extractHost(new URI(httpRequest.getRequestLine().getUri())), (HttpUriRequest) httpRequest);
			entity = response.getEntity();
			// The entity's byte count, or -1 when unknown; offset below counts characters of the
			// rebuilt text, so the two need not match.
			totalLength = entity.getContentLength();

			BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
			this.publishProgress(new Integer[]{ONSTART_CODE});
			String content;
			while ((content = reader.readLine()) != null) {
				responseText.append(content + "\n");
				offset = responseText.length();
			}
			
			// Only start and 100 are published, with no intermediate percentages between them.
			this.publishProgress(new Integer[]{100});

			reader.close();
			content = responseText.toString();
			Gson gson = new Gson();
			if(jsonDeserializer != null)
			{
				GsonBuilder gsonBuilderModels = new GsonBuilder(); 
				gsonBuilderModels.registerTypeAdapter(deserializeToClass, jsonDeserializer); 
				Gson gsonModels = gsonBuilderModels.create();
				object = gsonModels.fromJson(content, deserializeToClass);
			}
			else
			{
				// An empty body makes Gson return null, which onPostExecute treats as no result.
				object = gson.fromJson(content, toClass);
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throwable = e;
			EntityUtils.consumeQuietly(entity); // closes the response a failed read left open
			this.publishProgress(new Integer[]{ONFAILURE_CODE});
		}
		return object;
	}
	
}
