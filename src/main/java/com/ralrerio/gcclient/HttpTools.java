/*
 * Fetches a URL over HTTP and parses the body as an XML DOM. It returns null instead of throwing
 * on a connection error, a non-200 status or a parse error. The User-Agent header sent with each
 * request can be replaced through setUserAgent.
 */
package com.ralrerio.gcclient;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public abstract class HttpTools {
  
  private String userAgent = "Example Android Client";
  
  private Context context = null;
  
  private final Document parseDocument(InputStream entity) {
    Document document = null;
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Coalescing merges CDATA sections into the adjacent text, so each run of text reads as a
    // single node.
    factory.setCoalescing(true);
    try {
      javax.xml.parsers.DocumentBuilder documentBuilder = factory.newDocumentBuilder();
      document = documentBuilder.parse(entity);
    } catch (ParserConfigurationException | SAXException | IOException e) {
      Log.e("gcclient-GCClientHTTPTools", "getDocumentFromEntity " + e.getMessage());
    } 
    return document;
  }
  
  public Document fetchDocument(String url) {
    Document d = null;
    try {
      URL obj = new URL(url);
      HttpURLConnection conn = (HttpURLConnection)obj.openConnection();
      conn.setRequestProperty("User-Agent", userAgent);
      conn.setRequestProperty("Connection", "close");
      // Both connecting and reading give up after 12 seconds. A timeout is caught below and yields
      // null.
      conn.setConnectTimeout(12000);
      conn.setReadTimeout(12000);
      conn.connect();
      // Any status other than 200 returns null without parsing the body.
      if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
        d = parseDocument(conn.getInputStream());
      }
    } catch (Exception e) {
      Log.e("gcclient-GCClientHTTPTools","getHttpDocument " + e.getMessage());
    }
    return d;
  }
  
  public void setContext(Context context) {
    this.context = context;
  }

  public final void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

}
