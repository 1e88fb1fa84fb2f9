/*
 * Base for the HTTP tasks: an AsyncTask that takes an HttpRequest, publishes Integer progress and
 * yields an Object. Subclasses run the request in doInBackground and fill the shared fields
 * httpRequest, entity, client, totalLength, offset and throwable. Progress values double as
 * events. Non-negative numbers are percentages for OnProgressListener, while the negative codes
 * signal start, failure and cancel, and onProgressUpdate dispatches them on the UI thread. Each
 * listener is optional and is checked for null before use.
 */
package com.elrilor.io;

import android.os.AsyncTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;

public abstract class NetTask extends AsyncTask<HttpRequest, Integer, Object> {

	/**
	 * Negative so they cannot collide with 0–100 percentages; all three travel through
	 * publishProgress.
	 */
	public static final int ONFAILURE_CODE = -1;
	public static final int ONSTART_CODE = -2;
	public static final int ONCANCEL_CODE = -3;
	
	protected OnProcessListener onProcessListener;
	protected OnProgressListener onProgressListener;
	protected OnStartListener onStartListener;
	protected OnCancelListener onCancelListener;
	private OnPreExecuteListener onPreExecuteListener;
	/**
	 * Stays -1 until a subclass sets it from the entity's content length.
	 */
	protected long totalLength = -1;
	protected long offset;
	
	protected HttpRequest httpRequest; 
	protected HttpEntity entity;
	protected HttpClient client;
	/**
	 * Subclasses store the exception here before publishing ONFAILURE_CODE, so onFailure receives
	 * it.
	 */
	protected Throwable throwable;
	
	public NetTask(OnProcessListener listener) {
		this.onProcessListener = listener;
	}
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		if(onPreExecuteListener != null)
			onPreExecuteListener.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// Only the first value is read, since every subclass publish sends exactly one.
		int progress = values[0];
		// The branch order matters. A code whose listener is missing falls through to the last
		// branch, so ONSTART_CODE with no start listener reaches onProgress as -2, and
		// ONFAILURE_CODE with no process listener arrives there as -1.
		if(onStartListener != null && progress == ONSTART_CODE)
		{
			onStartListener.onStart();
		}
		else if(progress == ONFAILURE_CODE && onProcessListener != null)
		{
			onProcessListener.onFailure(throwable);
		}
		else if(progress == ONCANCEL_CODE && onCancelListener != null)
		{
			onCancelListener.onCancel();
		}
		else if(onProgressListener != null)
			onProgressListener.onProgress(progress);
	}
	
	@Override
	protected void onCancelled()
	{
		System.out.println("onCancelled 0");
		super.onCancelled();
		// AsyncTask calls this instead of onPostExecute once the task is cancelled, so a cancelled
		// task never reaches onSuccess.
		if(onCancelListener != null)
			onCancelListener.onCancel();
	}
	
	@Override
	protected void onPostExecute(Object result) {
		// Subclasses return null on failure, which skips the success callback here; the failure
		// was already reported through progress.
		if (result!=null && onProcessListener != null) 
			onProcessListener.onSuccess(result);
	}
	
	public interface OnPreExecuteListener {
		public void onPreExecute();
	}
	
	public interface OnProcessListener {
		public void onSuccess(Object data);
		public void onFailure(Throwable throwable);
	}
	
	public interface OnProgressListener {
		public void onProgress(int progress);
	}
	
	public interface OnStartListener {
		public void onStart();
	}
	
	public interface OnCancelListener {
		public void onCancel();
	}

	public OnProcessListener getOnProcessListener() {
		return onProcessListener;
	}

	public void setOnProcessListener(OnProcessListener onProcessListener) {
		this.onProcessListener = onProcessListener;
	}

	public OnProgressListener getOnProgressListener() {
		return onProgressListener;
	}

	public void setOnProgressListener(OnProgressListener onProgressListener) {
		this.onProgressListener = onProgressListener;
	}

	public OnStartListener getOnStartListener() {
		return onStartListener;
	}

	public void setOnStartListener(OnStartListener onStartListener) {
		this.onStartListener = onStartListener;
	}
	
	public OnCancelListener getOnCancelListener() {
		return onCancelListener;
	}
	
	public void setOnCancelListener(OnCancelListener onCancelListener) {
		this.onCancelListener = onCancelListener;
	}	
	
	/**
	 * Holds -1 until the response arrives, and stays -1 whenever the server gives no content
	 * length.
	 */
	public long getTotalLength() {
		return totalLength;
	}

	public void setTotalLength(int totalLength) {
		this.totalLength = totalLength;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public HttpRequest getHttpRequest() {
		return httpRequest;
	}

	public void setHttpRequest(HttpRequest httpRequest) {
		this.httpRequest = httpRequest;
	}

	public HttpEntity getEntity() {
		return entity;
	}

	public void setEntity(HttpEntity entity) {
		this.entity = entity;
	}

	public HttpClient getClient() {
		return client;
	}

	public void setClient(HttpClient client) {
		this.client = client;
	}
	
}
