/*
 * Connects in two HTTP steps using fetchDocument from HttpTools. One XML request yields an access
 * token, which is appended to a connect URL, and the document from that URL is returned. The
 * connect URL is stored encrypted in SecurePrefs under pairingCodeConnectUrl, so reconnectSaved
 * can fetch it again without a new token. Failed checks return null.
 */
package com.ralrerio.gcclient;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class PairingConnector extends HttpTools {
    /**
     * Returns a token only when the first returncode element reads exactly "0" and the first
     * accessToken element is non-empty. For example, returncode 0 with accessToken abc gives abc,
     * while returncode 1 or a missing element gives null.
     */
    private String parseAccessToken(String url) {
        String accessToken;
        Document doc = fetchDocument(url);
        if (doc == null) {
            return null;
        }
        NodeList rcNodes = doc.getElementsByTagName("returncode");

        int len = rcNodes.getLength();
        if (len < 1) {
            return null;
        }
        if (!rcNodes.item(0).getTextContent().equals("0")) {
            return null;
        }
        NodeList atNodes = doc.getElementsByTagName("accessToken");
        len = atNodes.getLength();
        if (len < 1) {
            return null;
        }
        accessToken = atNodes.item(0).getTextContent();
        len = accessToken.length();
        if (len <= 0) {
            return null;
        }
        return accessToken;
    }

    public static void clearSavedUrl(Context context) {
        SecurePrefs prefs = SecurePrefs.getInstance(context.getApplicationContext());
        prefs.removeKey("pairingCodeConnectUrl");
    }

    /**
     * A value whose MAC check or decryption fails also reads as null here, so it counts as not
     * saved.
     */
    static boolean hasSavedUrl(Context context) {
        SecurePrefs prefs = SecurePrefs.getInstance(context.getApplicationContext());
        return prefs.getString("pairingCodeConnectUrl", null) != null;
    }

    private void saveUrl(Context context, String url) {
        SecurePrefs prefs = SecurePrefs.getInstance(context.getApplicationContext());
        prefs.putString("pairingCodeConnectUrl", url);
    }

    public Document connectByCode(Context context, String pairingCode, int serviceId) {
        if (pairingCode == null) {
            return null;
        }
        int len = pairingCode.length();
        if (len == 0) {
            return null;
        }
        // Cleared before the attempt, so if the attempt fails nothing is left saved and a later
        // reconnectSaved returns null.
        clearSavedUrl(context);
        String requestUrl = ConnectUrls.getTokenUrl(serviceId);
        if (requestUrl != null) {
            requestUrl += pairingCode;
        }
        String accessToken = parseAccessToken(requestUrl);
        if (accessToken == null) {
            return null;
        }
        String connectUrl = ConnectUrls.getConnectUrl(serviceId);
        // The token is appended without encoding, so the configured prefix must end where the
        // token value belongs.
        if (connectUrl != null) {
            connectUrl += accessToken;
            connectUrl += "&clientProfile=android";
        }
        // Saved before the fetch, so the URL is kept even if this request fails.
        saveUrl(context, connectUrl);
        return fetchDocument(connectUrl);
    }

    public Document connectByToken(Context context, String tokenUrl, String connectUrlPattern) {
        clearSavedUrl(context);
        String accessToken = parseAccessToken(tokenUrl);
        if (accessToken == null) {
            return null;
        }
        String connectUrl = new String(connectUrlPattern);
        connectUrl += accessToken;
        connectUrl += "&clientProfile=android";
        saveUrl(context, connectUrl);
        return fetchDocument(connectUrl);
    }

    public Document reconnectSaved(Context context) {
        SecurePrefs prefs = SecurePrefs.getInstance(context.getApplicationContext());
        String connectUrl = prefs.getString("pairingCodeConnectUrl", null);
        if (connectUrl == null) {
            return null;
        }
        return fetchDocument(connectUrl);
    }
}
