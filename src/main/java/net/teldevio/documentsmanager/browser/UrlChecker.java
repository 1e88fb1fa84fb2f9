package net.teldevio.documentsmanager.browser;

import org.apache.commons.validator.UrlValidator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlChecker {

    public static final boolean ENABLED = true;

    private String requestedUrl;

    private String finalUrl;
    private String searchUrl = "http://www.google.com/search?q=%s";
    boolean search;

    /**
     * Creates a class to check urls and make search when is necessary
     *
     * @param requestedUrl
     */
    public UrlChecker(String requestedUrl) {

        this.requestedUrl = requestedUrl;
        search = false;
        computeFinalUrl();

    }

    public String getWebSiteAdress() {
        String host = finalUrl.substring(finalUrl.indexOf("://") + "://".length());
        if (host.indexOf("/") > 0) {
            host = host.substring(0, host.indexOf("/"));
        }
        return host;
    }

    public boolean isSearch() {
        return search;
    }

    private void computeFinalUrl() {
        finalUrl = requestedUrl;

        if (!requestedUrl.startsWith("http://") && !requestedUrl.startsWith("https://") && !requestedUrl.startsWith("ftp://")) {
            finalUrl = "http://" + requestedUrl;
        }
        // usar un validador de código y poder capturar cuando no es válido
        if (ENABLED) {
            UrlValidator urlValidator = new UrlValidator();
            if (!urlValidator.isValid(finalUrl)) {
                // realizar búsqueda (formatear)
                try {
                    finalUrl = String.format(searchUrl, URLEncoder.encode(requestedUrl, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                search = true;
            }
        }
    }

    public String getValidOrSearchUrl() {
        return finalUrl;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    public void setSearchUrl(String searchUrl) {
        this.searchUrl = searchUrl;
        computeFinalUrl();
    }
}
