/*
 * Fetches one URL off the main thread and delivers its text, read as UTF-8, to onPostExecute or
 * get(). Only urls[0] is read.
 */
package com.pelriro;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Returns the body of the URL it is given, or an empty text when the request fails.
 */
class getData extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... urls) {
        StringBuilder body = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(urls[0]).openStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line breaks, so a body of several lines comes back joined into
                // one.
                body.append(line);
            }
            reader.close();
        } catch (IOException e) {
            // An I/O failure gives the same empty text as an empty response.
            return "";
        }
        return body.toString();
    }
}
