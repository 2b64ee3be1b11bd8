/*
 * Opens an HTTPS connection to AppConfig.serverUrl plus the given path, with a Basic Authorization
 * header built from AppConfig.loginCredential. It uses GET when the request code is 1 and POST for
 * any other value. requestJson sends an optional JSON body and passes the status and parsed reply
 * to a ResponseCallback, while request sends an optional string body and returns the reply text or
 * throws. get and post call request with a 5000 ms timeout, and on API level 20 and below each
 * connection uses TlsSocketFactory.
 */
package app.net;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import app.core.AppConfig;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends HTTPS requests to AppConfig.serverUrl plus a path, with basic auth built from
 * AppConfig.loginCredential.
 */
public class HttpRequester {

    /**
     * Runs on the caller's thread and calls back once, but only if nothing threw first. Statuses
     * outside 200 to 401 give a null object, so a 404 arrives as (404, null), and a reply body
     * that is not JSON throws JSONException before the callback.
     */
    public void requestJson(String urlString, int timeout, int request, JSONObject toPost, ResponseCallback callback) throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
        Log.i( "URL", AppConfig.serverUrl + urlString);
        URL url = new URL(AppConfig.serverUrl + urlString);
        String credential = AppConfig.loginCredential;
        HttpsURLConnection conn;
        // NO_WRAP keeps the Base64 text on one line, since a line break inside the header value
        // would break the header.
        String authHeader = "Basic " + new String(Base64.encode(credential.getBytes(), Base64.NO_WRAP));
        conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestProperty ("Authorization", authHeader);
        // request type 1 means GET, anything else POST
        conn.setRequestMethod(request == 1 ? "GET" : "POST");

        conn.setRequestProperty("ENCTYPE", "multipart/form-data");

        conn.setConnectTimeout(timeout); //set the response timeout
        conn.setReadTimeout(timeout); //set the read timeout time
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
            conn.setSSLSocketFactory(new TlsSocketFactory());
        // setDoOutput must come before getOutputStream, and opening that stream already connects,
        // so the later connect call is then ignored.
        if (toPost != null) {
            System.out.println("Setting Param");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            DataOutputStream writer = new DataOutputStream(os);
            // Sent as UTF-8, so characters beyond Latin-1 arrive intact.
            writer.write(toPost.toString().getBytes(Charset.forName("UTF-8")));
            writer.flush();
            writer.close();
            os.close();
        }


        conn.connect();
        int responseCode = conn.getResponseCode();
        JSONObject json = null;
        if(responseCode >= 200 && responseCode <= 401){
            // Statuses 200 to 399 are read from the normal stream, while 400 and 401 carry their
            // body on the error stream instead.
            BufferedReader reader = new BufferedReader(new InputStreamReader((responseCode < 400)? conn.getInputStream() : conn.getErrorStream()));
            StringBuilder result = new StringBuilder();
            String line;
            // readLine drops line endings, so lines are rejoined with single newlines and no
            // trailing one.
            while ((line = reader.readLine()) != null) {
                if (result.length() != 0) {
                    result.append('\n');
                }
                result.append(line);
            }
            reader.close();
            System.out.println("reply: " + result);
            json = new JSONObject(result.toString());
        }
        callback.onResponse(responseCode, json);
    }

    public String get(String urlString, int request) throws Exception {
        // Passes no body, so request never opens an output stream, and 5000 ms applies to both
        // connect and read.
        return request(urlString, 5000, request, null);
    }

    public String request(String urlString,  int timeout, int request, String toPost) throws Exception {
        Log.i( "URL", AppConfig.serverUrl + urlString);
        URL url = new URL(AppConfig.serverUrl + urlString);
        String credential = AppConfig.loginCredential;
        HttpsURLConnection conn;
        String authHeader = "Basic " + new String(Base64.encode(credential.getBytes(), Base64.NO_WRAP));
        conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestProperty ("Authorization", authHeader);
        // request type 1 means GET, anything else POST
        conn.setRequestMethod(request == 1 ? "GET" : "POST");

        conn.setRequestProperty("ENCTYPE", "multipart/form-data");

        conn.setConnectTimeout(timeout); //set the response timeout
        conn.setReadTimeout(timeout); //set the read timeout time
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
            conn.setSSLSocketFactory(new TlsSocketFactory());
        // An empty string counts as no body, just like null.
        if (toPost != null && !toPost.isEmpty()) {
            System.out.println("Setting Param");
            byte[] data = toPost.getBytes(Charset.forName("UTF-8"));
            // The length counts UTF-8 bytes, not characters: "é" is one character but two bytes,
            // giving 2.
            conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            conn.setDoOutput(true);
            DataOutputStream writer = new DataOutputStream(conn.getOutputStream());
            writer.write(data);
            writer.flush();
            writer.close();
        }


        conn.connect();
        int responseCode = conn.getResponseCode();
        // Only 200 and 201 return text, and any other status, including 204, falls through to the
        // throw below.
        if(responseCode == 200 || responseCode == 201) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (result.length() != 0) {
                    result.append('\n');
                }
                result.append(line);
            }
            reader.close();
            System.out.println("reply: " + result);
            return result.toString();
        }else{
            System.out.println("url: " + urlString);
            System.out.println("Error with code " + responseCode);
        }

        // The exception carries no message, so the status is only seen in the printed output
        // above.
        throw new Exception();
    }

    public String post(String urlString, int request, String toPost) throws Exception {
        // The method still comes from the request code, not from the name post.
        return request(urlString, 5000, request, toPost);

    }
}
