/*
 * Holds the start and fail URLs of a launch and the portal address read from the response fetched
 * from the start URL. The URLs come either from a launch URI through parseLaunchUrl, which also
 * saves them, or from preferences through loadSavedUrls. parseResponseXml then fetches the start
 * URL with fetchDocument and fills in either the error code or the portal IP, port and token. The
 * getters return null or 0 until the matching step has succeeded.
 */
package com.ralrerio.gcclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class PortalConfig extends HttpTools {
    private SharedPreferences prefs;

    private String scheme;
    private String startUrl;
    private String failUrl;
    private String errorCode;

    private String portalIp;
    private int portalPort;
    private String portalToken;

    public PortalConfig(SharedPreferences preferences) {
        prefs = preferences;
        startUrl = null;
        failUrl = null;
        portalIp = null;
        portalPort = 0;
        portalToken = null;
        errorCode = null;
    }

    public static void clearSavedUrls(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        // Putting null for a key removes it, so hasSavedStartUrl returns false afterwards.
        editor.putString("mStartUrl", null);
        editor.putString("mFailUrl", null);
        editor.commit();
    }

    static boolean hasSavedStartUrl(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        return sharedPref.getString("mStartUrl", null) != null;
    }

    public boolean loadSavedUrls() {
        if (prefs == null) {
            return false;
        }
        // Missing keys read as "", so this returns true only when both URLs are stored and
        // non-empty.
        startUrl = prefs.getString("mStartUrl", "");
        failUrl = prefs.getString("mFailUrl", "");
        return startUrl.length() != 0 && failUrl.length() != 0;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getFailUrl() {
        return failUrl;
    }

    public String getPortalIp() {
        return portalIp;
    }

    public int getPortalPort() {
        return portalPort;
    }

    public String getPortalToken() {
        return portalToken;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public boolean parseLaunchUrl(String uri) {
        if (uri == null) {
            return false;
        }

        try {
            // URLDecoder also turns '+' into a space.
            uri = URLDecoder.decode(uri, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 should always be supported
            return false;
        }

        String[] parts = uri.split("   http");
        if (parts.length != 2) {
            return false;
        }
        startUrl = parts[0].replaceFirst("^" + scheme + "://", "");
        // Restores the colon after http or https when the start URL arrives as "http//" or
        // "https//".
        if (startUrl.startsWith("http//")) {
            startUrl = startUrl.replaceFirst("^http//", "http://");
        } else if (startUrl.startsWith("https//")) {
            startUrl = startUrl.replaceFirst("^https//", "https://");
        }
        failUrl = "http" + parts[1];

        if (prefs != null) {
            // store them in settings
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("mStartUrl", startUrl);
            editor.putString("mFailUrl", failUrl);
            editor.commit();
        }

        return true;
    }

    public boolean parseResponseXml() {
        if (startUrl == null) {
            return false;
        }

        Document doc = fetchDocument(startUrl);
        if (doc == null) {
            return false;
        }

        // Any errorString or faultString element marks failure even without a code. errorCode is
        // taken from the first errorCode element, or else from the first faultCode element, and
        // may stay null.
        boolean failed = doc.getElementsByTagName("errorString").getLength() > 0;
        failed = failed || doc.getElementsByTagName("faultString").getLength() > 0;

        NodeList nodes = doc.getElementsByTagName("errorCode");
        if (nodes.getLength() > 0) {
            errorCode = nodes.item(0).getTextContent();
            failed = true;
        } else {
            nodes = doc.getElementsByTagName("faultCode");
            if (nodes.getLength() > 0) {
                errorCode = nodes.item(0).getTextContent();
                failed = true;
            }
        }

        if (failed) {
            return false;
        }

        // Success needs portalIp, an integer portalPort and portalToken. A missing element or a
        // non-numeric port returns false, which the caller treats like an error response.
        nodes = doc.getElementsByTagName("portalIp");
        if (nodes.getLength() == 0) {
            return false;
        }
        portalIp = nodes.item(0).getTextContent();

        nodes = doc.getElementsByTagName("portalPort");
        if (nodes.getLength() == 0) {
            return false;
        }
        String strPort = nodes.item(0).getTextContent();
        try {
            portalPort = Integer.parseInt(strPort);
        } catch (NumberFormatException ex) {
            return false;
        }

        nodes = doc.getElementsByTagName("portalToken");
        if (nodes.getLength() == 0) {
            return false;
        }
        portalToken = nodes.item(0).getTextContent();

        return true;
    }
}
