/*
 * Downloads an HTTP response body into a local file on a background thread, resuming from the
 * file's current length with a Range header. doInBackground sets timeouts, sends the request, and
 * appends at the old length only when the server answers 206; any other success status truncates
 * the file and writes from byte 0. Progress is published as a percentage of totalLength, and
 * NetTask's negative codes mark start, cancel and failure. The file is returned on success and
 * null on failure.
 */
package com.elrilor.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetFileTask extends NetTask {

	/**
	 * Download target; its length on disk decides the resume offset.
	 */
	protected File file;
	
	public NetFileTask(File file, OnProcessListener listener) {
		super(listener);
		this.file = file;
	}
	
	public NetFileTask(File file, OnProcessListener listener, HttpClient client) {
		super(listener);
		this.file = file;
		this.client = client;
	}
	
	/**
	 * Creates an empty file when none exists at the path; an IOException from createNewFile
	 * reaches the caller.
	 */
	public NetFileTask(String filePathName, OnProcessListener listener, HttpClient client) throws IOException {
		super(listener);
		file = new File(filePathName);
		if(!file.exists()) //创建文件 
			file.createNewFile();
		this.client = client;
	}
	
	@Override
	protected File doInBackground(HttpRequest... params) {
		httpRequest = params[0];
		// Falls back to the client from Utils when none was given; the field keeps it for
		// getClient.
		if(client==null)
		{
			client = Utils.getHTTPClient();
		}
		// These fresh params replace any the caller set on the request: a 10 s connect timeout and
		// a 20 s socket read timeout.
		HttpParams httpParams = new BasicHttpParams();			
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);	//设置连接超时时间			
		HttpConnectionParams.setSoTimeout(httpParams, 20000); //响应超时时间
		httpRequest.setParams(httpParams);
		HttpResponse response;
		InputStream ips = null;
		RandomAccessFile outs = null;
		
		try{
			// resume from the bytes already on disk
			offset = file.length();
			if(offset>0)
				httpRequest.setHeader("Range", "bytes=" + offset + "-");
			// The cast requires an HttpUriRequest; any other request type fails here and is
			// handled by the catch below.
			response = client.execute(URIUtils.extractHost(new URI(httpRequest.getRequestLine().getUri())), (HttpUriRequest) httpRequest);
			entity = response.getEntity();
			int code = response.getStatusLine().getStatusCode();
			System.out.println("getStatusCode" + code);
			// Every 4xx or 5xx status becomes ExpiredLinkException, which the catch turns into an
			// ONFAILURE_CODE progress and a null result.
			if(code >= 400)
			{
				throw new ExpiredLinkException();
			}
			if(code != HttpStatus.SC_PARTIAL_CONTENT) // the server sent the whole file: write it from the start
				offset = 0;
			ips = entity.getContent();
			outs = new RandomAccessFile(file.getAbsoluteFile().getAbsolutePath(), "rw");
			// Truncating to offset drops any old tail bytes, and drops all of them when offset is
			// 0, so a full resend cannot leave stale data behind.
			outs.setLength(offset);
			outs.seek(offset);
			// The content length counts only the bytes still to come. For example, 300 bytes on
			// disk plus a 700-byte partial body gives a totalLength of 1000.
			totalLength = entity.getContentLength() + offset;
			this.publishProgress(new Integer[]{ONSTART_CODE});
			byte[] b = new byte[1024];
			int len = 0;
			while((len = ips.read(b))!=-1 && !isCancelled()){
				outs.write(b, 0, len);
				offset += len;
				// Published once per chunk of up to 1024 bytes; at offset 650 of 1000 the value is
				// 65.
				this.publishProgress(new Integer[]{(int)(offset * 100 / totalLength)});
			}
			// Cancellation leaves the bytes written so far on disk, so a later run resumes from
			// there.
			if(isCancelled()){
				this.publishProgress(new Integer[]{ONCANCEL_CODE});
			}
		}catch (Exception e) {
			throwable = e;
			this.publishProgress(new Integer[]{ONFAILURE_CODE});
			return null;
		}finally{
			if(outs != null){
				try{
					outs.close();
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if(ips != null){
				try{
					ips.close();
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}

	public File getFile() {
		return file;
	}
	
}
