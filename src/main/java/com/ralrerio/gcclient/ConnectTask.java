/*
 * Runs one connection attempt through PairingConnector on whatever thread calls run, then passes
 * the resulting Document to the listener, even when that Document is null. The setters pick the
 * path. setPairingCode and setRequestUrl each clear the other's fields, so the last one called
 * wins. With neither set, run reconnects from the saved URL.
 */
package com.ralrerio.gcclient;

import android.content.Context;

import org.w3c.dom.Document;

public class ConnectTask implements Runnable {
    private ResultListener listener;
    private Context context;
    private String pairingCode;
    private String userAgent;
    private String requestUrl;
    private String baseUrl;
    private int pairingMode;

    ConnectTask(Context context) {
        this.context = context;
        pairingCode = null;
        pairingMode = -1;
        listener = null;
        // Built once here, so every run sends the same user agent string.
        userAgent = context.getResources().getString(R.string.app_name) + " " + UserAgent.getAppInfo(context) + "; " + UserAgent.getSystemInfo();
    }
    public interface ResultListener {
        void onResult(Document document);
    }

    public final void setListener(ResultListener listener) {
        this.listener = listener;
    }
    public void setPairingCode(String pairingCode, int pairingMode) {
        this.pairingCode = pairingCode;
        this.pairingMode = pairingMode;
        requestUrl = null;
        baseUrl = null;
    }
    public void setRequestUrl(String requestUrl, String baseUrl) {
        this.pairingCode = null;
        this.pairingMode = -1;
        this.requestUrl = requestUrl;
        this.baseUrl = baseUrl;
    }
    public void run() {
        Document result;
        PairingConnector connector = new PairingConnector();
        connector.setUserAgent(userAgent);
        connector.setContext(context);
        // pairingMode must be above zero. After setPairingCode("1234", 0) this branch is skipped,
        // and requestUrl is null because that setter cleared it, so run falls through to
        // reconnectSaved.
        if (pairingCode != null && pairingMode > 0) {
            result = connector.connectByCode(context, pairingCode, pairingMode);
        } else if (requestUrl != null && baseUrl != null) {
            result = connector.connectByToken(context, requestUrl, baseUrl);
        } else {
            result = connector.reconnectSaved(context);
        }
        if (listener != null)
            listener.onResult(result);
    }
}
