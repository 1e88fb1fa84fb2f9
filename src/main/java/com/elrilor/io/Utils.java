package com.elrilor.io;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

public class Utils {

	// The client the Net*Task family uses when it is given none.
	public static HttpClient getHTTPClient() {
		return HttpClients.createDefault();
	}
}
