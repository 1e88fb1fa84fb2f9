package net.teldevio.documentsmanager.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlCheckerTest {

	@Test
	public void addressesAreLoadedAndWordsAreSearched() {
		UrlChecker host = new UrlChecker("www.example.com/news?id=3");
		assertFalse(host.isSearch());
		assertEquals("http://www.example.com/news?id=3", host.getValidOrSearchUrl());
		assertEquals("www.example.com", host.getWebSiteAdress());

		UrlChecker secure = new UrlChecker("https://example.org/a");
		assertFalse(secure.isSearch());
		assertEquals("https://example.org/a", secure.getValidOrSearchUrl());
		assertEquals("ftp://example.org/f.zip", new UrlChecker("ftp://example.org/f.zip").getValidOrSearchUrl());

		// Spaces make this a search. The query is form-encoded: space as +, & as %26, + as %2B, #
		// as %23.
		UrlChecker words = new UrlChecker("salt & pepper c++ #1");
		assertTrue(words.isSearch());
		assertEquals("http://www.google.com/search?q=salt+%26+pepper+c%2B%2B+%231", words.getValidOrSearchUrl());
		// A single word with no dot is also searched.
		assertTrue(new UrlChecker("example").isSearch());
	}

	@Test
	public void siteAddressIsTheBareHostWhateverTheScheme() {
		// getWebSiteAdress drops both the scheme and the path.
		assertEquals("example.org", new UrlChecker("https://example.org/a").getWebSiteAdress());
		assertEquals("example.org", new UrlChecker("ftp://example.org/f.zip").getWebSiteAdress());
	}
}
