/*
 * STAND-IN for the set-top box SDK's portal request, which is not available here: a real HTTP GET.
 */
package portal;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * GETs the portal URL and hands the answer to the listener on the UI thread: the server's
 * address, the HTTP status and the body. When no reply came, the status is negative and the
 * address and body are empty.
 */
public class PortalRequestTask extends AsyncTask<String, Void, String[]> {
    public interface ResponseListener {
        void onResponse(String serverAddress, int statusCode, String result);
    }

    private final ResponseListener listener;

    public PortalRequestTask(ResponseListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        try {
            URL url = new URL(urls[0]);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(12000);
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            conn.disconnect();
            return new String[] { url.getHost(), Integer.toString(status), body.toString(StandardCharsets.UTF_8.name()) };
        } catch (Exception e) {
            Log.e("wtg-PortalRequestTask", "no reply from the portal", e);
            return new String[] { "", "-1", "" };
        }
    }

    @Override
    protected void onPostExecute(String[] reply) {
        listener.onResponse(reply[0], Integer.parseInt(reply[1]), reply[2]);
    }
}
