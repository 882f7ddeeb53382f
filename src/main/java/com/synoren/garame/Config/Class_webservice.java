/*
 * Wraps form-encoded POST calls to the base URL in the ws_link string resource, and the modal
 * dialogs that show their outcome. Request blocks on the network, so the screens run it in
 * AsyncTask.doInBackground. Then, on the main thread, they choose Error404, Error500 or Succes200
 * from its answer. Any transport failure or non-200 status is folded into the one string "404".
 */
package com.synoren.garame.Config;

import android.app.AlertDialog;
import android.content.Context;

import com.synoren.garame.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/** Calls the game's web service and shows its answers. */
public class Class_webservice {
    private Context context;

    public Class_webservice(Context context) {
        this.context = context;
    }

    /** POSTs the parameters form-encoded to the web service; the body on HTTP 200, else "404". */
    public String Request(String path, List<Class_params> Parameter) {
        try {
            StringBuilder form = new StringBuilder();
            for (Class_params p : Parameter) {
                // An ampersand goes only between pairs: name=a and pass=b become "name=a&pass=b".
                if (form.length() > 0) form.append('&');
                // A null value is sent as an empty field rather than as the text "null".
                form.append(URLEncoder.encode(p.name, "UTF-8")).append('=')
                        .append(URLEncoder.encode(p.value == null ? "" : p.value, "UTF-8"));
            }
            // The path is appended to the resource URL as it is, so it must begin with the
            // separator, as in "/payout.html".
            HttpURLConnection conn = (HttpURLConnection) new URL(context.getResources().getString(R.string.ws_link) + path).openConnection();
            // Timeouts are in milliseconds: 15 s to connect and 10 s between reads. A timeout
            // raises an IOException, which ends as "404".
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            os.write(form.toString().getBytes("UTF-8"));
            os.close();
            // Any other status, a server 500 included, gives the same value as a lost network.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "404";
            }
            InputStream input = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4 KB chunks until the end of the stream; n is how many bytes this read
            // filled.
            for (int n; (n = input.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            input.close();
            // Decoded as UTF-8, whatever charset the response declares.
            return body.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "404";
        }
    }

    public void Error404() {
        // The generic failure text comes from the error404 resource, so it follows the current
        // locale.
        show(context.getResources().getString(R.string.error404));
    }

    public void Error500(String message) {
        show(message);
    }

    public void Succes200(String message) {
        show(message);
    }

    /**
     * The dialog cannot be cancelled, and its Ok button only closes it. The screens pass
     * themselves as the context, which gives the dialog a window.
     */
    private void show(String message) {
        new AlertDialog.Builder(context).setMessage(message).setCancelable(false)
                .setPositiveButton("Ok", null).create().show();
    }
}
