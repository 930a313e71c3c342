/*
 * Sends one HTTP request to the ticketing API per call and returns the response body as a string,
 * or null if anything throws. The action name is appended to the configured base URL. Basic
 * credentials and the Host header come from BuildConfig. Method and body are instance state set
 * through the setters before call. A non-null body turns on output and the JSON content type, and
 * both settings persist for later calls on the same instance.
 */
package com.ixmelin.caisse;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServerCommunicator {
    private String requestMethod = "GET";
    private String requestBody = null;

    /**
     * Both timeouts are in milliseconds. One applies to connecting and the other to each read.
     */
    public static final int READ_TIMEOUT = 15000;
    public static final int CONNECTION_TIMEOUT = 15000;

    /**
     * Action names are path segments appended to API_BASE_URL; for example, the base plus
     * "get-tarifs".
     */
    public static final String GET_REPRESENTATIONS_DU_JOUR = "get-representations-du-jour";
    public static final String GET_NB_PLACES_DISPO = "get-nb-places-dispo";
    public static final String ADD_TRANSACTION = "add-transaction";
    public static final String GET_TARIFS = "get-tarifs";
    public static final String GET_MODE_REGLEMENT = "get-modes-reglement";
    public static final String GET_RESERVATIONS = "get-reservations";
    public static final String GET_NOT_PRINTED_BILLETS = "get-not-printed-billets";
    public static final String SET_PRINTED_BILLETS = "set-printed-billets";

    public String call(String action)
    {
        String res = null;
        String urlStr = BuildConfig.API_BASE_URL + action;
        Log.d("ServerCommunicator", "BEGIN !!!!!!!!!");
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            // The method and headers must be set before connect, because HttpURLConnection rejects
            // them afterwards.
            urlConnection.setRequestMethod(this.requestMethod);
            urlConnection.setReadTimeout(READ_TIMEOUT);
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((BuildConfig.API_USERNAME + ":" + BuildConfig.API_PASSWORD).getBytes("UTF-8"), Base64.NO_WRAP));
            urlConnection.setRequestProperty("Host", BuildConfig.API_HOST);

            if (this.requestBody != null) {
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
            }

            urlConnection.connect();

            if (this.requestBody != null) {
                // The body is written after connect and before getResponseCode, which completes
                // the request and waits for the reply.
                try (OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8")) {
                    out.write(this.requestBody);
                    out.flush();
                }
            }

            int responseCode = urlConnection.getResponseCode();
            Log.d("ServerCommunicator", "HTTP " + responseCode + " "+action);
            // A status of 400 or above reads the error stream, so an error body is returned the
            // same way as a normal one and the status is only logged. getErrorStream can return
            // null, and that case ends in the catch with a null result.
            InputStream urlStream = responseCode >= 400 ? urlConnection.getErrorStream() : urlConnection.getInputStream();
            InputStreamReader urlReader = new InputStreamReader(urlStream, "UTF-8");
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(urlReader)) {
                String line;
                // readLine drops line breaks, so a multi-line reply comes back joined on a single
                // line.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
            res = sb.toString();
            Log.d("ServerCommunicator", "FIN !!!!!!!!!");
        } catch (Exception e) {
            Log.d("ServerCommunicator", "ERREUR !!!!!!!!!");
            e.printStackTrace();
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        Log.d("ServerCommunicator", "OK !!!!!!!!!"+res);

        return res;
    }

    public String getRequestMethod()
    {
        return this.requestMethod;
    }

    public void setRequestMethod(String method)
    {
        this.requestMethod = method;
    }

    public String getRequestBody()
    {
        return this.requestBody;
    }

    public void setRequestBody(String body)
    {
        this.requestBody = body;
    }
}
