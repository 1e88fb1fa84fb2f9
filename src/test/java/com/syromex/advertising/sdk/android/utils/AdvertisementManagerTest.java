package com.syromex.advertising.sdk.android.utils;

import static org.junit.Assert.assertEquals;

import com.syromex.advertising.sdk.android.data.AdvertisementType;
import com.syromex.advertising.sdk.android.data.MotilityServiceAccessType;
import com.syromex.advertising.sdk.android.data.UserData;
import com.syromex.advertising.server.AdServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementManagerTest {

	@Test
	public void convertToServiceTypeMapsTypesAndSpecialKeys() {
		List<MotilityServiceAccessType> types = AdvertisementManager.convertToServiceType(
				Arrays.asList(AdvertisementType.DIALOGAD, AdvertisementType.VIDEOAD), Arrays.asList("bnfc-inapp-usage", "unknown"));
		assertEquals(Arrays.asList(MotilityServiceAccessType.DIALOGAD, MotilityServiceAccessType.VIDEOAD, MotilityServiceAccessType.BANNERNOTIFICATION), types);
		List<MotilityServiceAccessType> none = AdvertisementManager.convertToServiceType(null, null);
		// Null inputs give an empty list that must be mutable, since callers add to it.
		none.add(MotilityServiceAccessType.APPWALL); // the requesters fill an empty list
		assertEquals(1, none.size());
	}

	@Test
	public void createRequestDataHoldsTheRequestAndTheStoredIdsAndCustomFieldsLast() {
		// The stored adUserId must be read back into the request data.
		MotilityDBAdapter db = new MotilityDBAdapter(RuntimeEnvironment.getApplication()).open();
		db.writeObject("user-7", "adUserId");
		db.close();
		UserData user = new UserData();
		user.setYob(1980);
		List<NameValuePair> custom = Collections.<NameValuePair>singletonList(new BasicNameValuePair("mot_endpoint_url", "http://127.0.0.1:1/ad"));

		// The order is fixed: request fields first, then device fields and stored ids, and custom
		// fields last.
		String params = AdvertisementManager.createRequestData(Arrays.asList("a", "b"), Arrays.asList(MotilityServiceAccessType.BANNERSMALL),
				"page", user, true, "pub-1", RuntimeEnvironment.getApplication(), custom).toString();
		// osVersion=15 and deviceModel=robolectric come from the Robolectric device the tests run
		// on.
		assertEquals("[publisherId=pub-1, adTypes=banner, keywords=a,b, pageId=page, testmode=true, osVersion=15, deviceModel=robolectric, yob=1980, "
				+ "appId=net.teldevio.documentsmanager, adUserId=user-7, mot_endpoint_url=http://127.0.0.1:1/ad]", params);
		// With all nulls, publisherId stays with no value, along with testmode and the device
		// fields. adTypes, keywords, pageId, yob, appId and ids are left out.
		assertEquals("[publisherId, testmode=false, osVersion=15, deviceModel=robolectric]",
				AdvertisementManager.createRequestData(null, null, null, null, false, null, null, null).toString());
	}

	@Test
	public void endpointIsTheGivenUrlOtherwiseTheMotilityServer() {
		// A value that is not a level name is used as the URL itself. The level live maps to the
		// fixed server.
		assertEquals("http://127.0.0.1:1/ad", AdvertisementManager.getMotilityEndpointFromLevel("http://127.0.0.1:1/ad").toString());
		assertEquals("http://d.adserver.example/ad/get", AdvertisementManager.getMotilityEndpointFromLevel("live").toString());
	}

	@Test
	public void traceRedirectsFollowsToTheEndAndGivesUpAtItsDepth() throws Exception {
		AdServer server = AdServer.start(0);
		try {
			server.redirect("/a", server.url("/b"));
			// A relative Location must be resolved against the URL that sent it.
			server.redirect("/b", "/end"); // relative location
			server.redirect("/loop", "/loop");
			assertEquals(server.url("/end"), AdvertisementManager.traceRedirects(server.url("/a"), 0));
			// URLs that are not http are returned without being fetched.
			assertEquals("market://details?id=x", AdvertisementManager.traceRedirects("market://details?id=x", 0));
			assertEquals(server.url("/loop"), AdvertisementManager.traceRedirects(server.url("/loop"), 0));
			// A loop starting at depth 0 is fetched 11 times, then the last URL is returned as it
			// is.
			assertEquals(11, server.hits("/loop"));
		} finally {
			server.stop();
		}
	}
}
