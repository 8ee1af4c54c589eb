/*
 * Sends one JSON object by HTTP POST and reads the whole reply body back as a UTF-8 string,
 * disconnecting afterwards whether the call succeeds or throws.
 */
package com.calculator.marla.utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Network {

    /**
     * POSTs the JSON as the request body and returns the response body. Any failure throws.
     */
    public static String postJson(String url, JSONObject json) throws Exception {
        // Opening the connection does not contact the server yet; that happens when the output
        // stream is requested below.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getInputStream throws for an HTTP error status, so a 4xx or 5xx reply reaches the
            // caller as an exception rather than as a body.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
