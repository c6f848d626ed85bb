/*
 * Loads the user's Gmail contacts from a contacts feed over HTTP and hands them to a callback as a
 * list of maps. fetchContacts stores the callback in a static field and starts an AsyncTask. Its
 * doInBackground downloads the feed with OkHttp, and its onPostExecute parses the feed on the main
 * thread and calls the callback. Each contact map holds "email", "name" and "type" keys. The
 * callback runs only when the download returns text that parses, so a failed request, an empty
 * body or bad JSON gives no call at all.
 */
package com.lorvirix.schemes.utils;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsLoader {
    /**
     * Shared by every fetch: a newer fetchContacts call replaces it, and any earlier task still
     * running then reports to the new callback.
     */
    private static ContactsCallback callback;

    public static void fetchContacts(String accessToken, ContactsCallback contactsCallback) {
        callback = contactsCallback;
        // The token "none" means there is no account, so no task starts and the callback is never
        // called.
        if (!accessToken.equals("none")) {
            new ContactsTask().execute(new String[]{accessToken});
        }
    }

    public interface ContactsCallback {
        void onContactsLoaded(ArrayList<Map<String, String>> contacts);
    }

    /**
     * A raw AsyncTask whose parameter is a one-element array holding the access token and whose
     * result is the response text.
     */
    private static class ContactsTask extends AsyncTask {
        OkHttpClient client = new OkHttpClient();

        protected void parseContacts(String result) {
            super.onPostExecute(result);
            ArrayList<Map<String, String>> contacts = new ArrayList<>();
            String name;

            // fetchFeed returns an empty string when the request fails, so nothing is parsed or
            // reported in that case.
            if (!result.equals("")) {
                JSONObject response;
                try {
                    response = (JSONObject) new JSONObject(result).get("feed");
                    JSONArray jsonArray = response.getJSONArray("entry");
                    JSONObject element;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        element = jsonArray.getJSONObject(i);
                        // Entries whose JSON text contains no gd$email anywhere are skipped, so
                        // contacts without an email address never appear.
                        if (element.toString().contains("gd$email")) {
                            Map<String, String> map = new HashMap<>();
                            name = "";
                            JSONObject title = element.getJSONObject("title");
                            if (title.getString("") != null && title.getString("").length() > 0) {
                                name = title.getString("");
                            }
                            // Only the first address of a contact is used; an entry with two
                            // addresses and no usable name gives one map whose name is that first
                            // address.
                            String email = element.getJSONArray("gd$email").getJSONObject(0).get("address").toString();
                            map.put("email", email);
                            if (name.equals("")) {
                                map.put("name", email);
                            } else {
                                map.put("name", name);
                            }
                            map.put("type", "GMAIL");
                            contacts.add(map);
                        }
                    }
                    // Reached only if the whole feed parsed; a JSONException on any entry drops
                    // the entire list.
                    callback.onContactsLoaded(contacts);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        protected String fetchFeed(String... strings) {
            String stringResponse = "";
            String accessToken = strings[0];
            try {
                // Asks for the feed as JSON with a high max-results cap and passes the token as a
                // query parameter.
                stringResponse = executeRequest("https://www.google.com/m8/feeds/contacts/default/full" +
                        "?alt=json&max-results=9999&access_token=" + accessToken);
            } catch (IOException e) {
            }
            return stringResponse;
        }

        String executeRequest(String reqURL)
                throws IOException {

            Request request = new Request.Builder()
                    .url(reqURL)
                    .build();

            // This is a blocking call, so it runs only on the AsyncTask's background thread. The
            // body is read whole whatever the HTTP status, so an error response also reaches the
            // parser.
            return client.newCall(request).execute().body().string();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchFeed((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            parseContacts((String) o);
        }
    }
}
