// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.MapBuilder):
// builds the parameter map of a hit, with the SDK's parameter names.
package com.google.analytics.tracking.android;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> map = new HashMap<String, String>();

	public MapBuilder() {
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label)
				.set("&ev", value == null ? null : Long.toString(value));
	}

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public static MapBuilder createTransaction(String transactionId, String affiliation, Double revenue, Double tax,
			Double shipping, String currencyCode) {
		return new MapBuilder().set("&t", "transaction").set("&ti", transactionId).set("&ta", affiliation)
				.set("&tr", toString(revenue)).set("&tt", toString(tax)).set("&ts", toString(shipping))
				.set("&cu", currencyCode);
	}

	public static MapBuilder createItem(String transactionId, String name, String sku, String category, Double price,
			Long quantity, String currencyCode) {
		return new MapBuilder().set("&t", "item").set("&ti", transactionId).set("&in", name).set("&ic", sku)
				.set("&iv", category).set("&ip", toString(price)).set("&iq", toString(quantity))
				.set("&cu", currencyCode);
	}

	public MapBuilder set(String key, String value) {
		if (key != null)
			map.put(key, value);
		return this;
	}

	public MapBuilder setAll(Map<String, String> params) {
		if (params != null)
			map.putAll(params);
		return this;
	}

	// Reads the utm_* campaign parameters (and gclid) of a url's query into their hit parameters.
	public MapBuilder setCampaignParamsFromUrl(String url) {
		if (url == null)
			return this;
		int q = url.indexOf('?');
		String query = q < 0 ? url : url.substring(q + 1);
		int hash = query.indexOf('#');
		if (hash >= 0)
			query = query.substring(0, hash);
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0)
				continue;
			String name = pair.substring(0, eq);
			String value;
			try {
				value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				value = pair.substring(eq + 1);
			}
			if (name.equals("utm_source"))
				set("&cs", value);
			else if (name.equals("utm_medium"))
				set("&cm", value);
			else if (name.equals("utm_campaign"))
				set("&cn", value);
			else if (name.equals("utm_term"))
				set("&ck", value);
			else if (name.equals("utm_content"))
				set("&cc", value);
			else if (name.equals("utm_id"))
				set("&ci", value);
			else if (name.equals("gclid"))
				set("&gclid", value);
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}

	private static String toString(Object number) {
		return number == null ? null : number.toString();
	}
}
