/*
 * Receives a status code and the parsed reply, or null.
 */
package app.net;

import org.json.JSONObject;

public interface ResponseCallback {

    void onResponse(int responseCode, JSONObject object);
}
