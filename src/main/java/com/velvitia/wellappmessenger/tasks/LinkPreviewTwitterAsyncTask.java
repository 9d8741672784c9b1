/*
 * Builds a preview for a chat message whose text is a link to a tweet. doInBackground first gets
 * an application bearer token, either cached in preferences or fetched with the OAuth2
 * client-credentials grant. It then takes the status from GlobalCache, or loads it from the API by
 * the numeric id at the end of the link and caches it. For a message still being sent, the status
 * is also turned into JSON and written over the stored message text in ChatData. onPostExecute
 * hands the status, or null on failure, to the callback on the main thread.
 */
package com.velvitia.wellappmessenger.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.velvitia.wellappmessenger.classes.ChatData;
import com.velvitia.wellappmessenger.classes.GlobalCache;
import com.velvitia.wellappmessenger.classes.LinkPreviewTwitterStatus;
import com.velvitia.wellappmessenger.classes.PreferencesUtil;
import com.velvitia.wellappmessenger.classes.WellMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class LinkPreviewTwitterAsyncTask extends AsyncTask<Void, Void, LinkPreviewTwitterStatus> {

    private final static String TAG = LinkPreviewTwitterAsyncTask.class.getSimpleName();
    private final Context context;
    private final String link;
    private final WellMessage message;

    /**
     * Receives the loaded status, or null when nothing could be loaded.
     */
    public interface LinkPreviewTwitterCallbacks{
        void onTwittLoadComplete(LinkPreviewTwitterStatus status);
    }

    private final LinkPreviewTwitterCallbacks linkPreviewTwitterCallbacks;

    public LinkPreviewTwitterAsyncTask(Context context, WellMessage message,
                                       LinkPreviewTwitterCallbacks linkPreviewTwitterCallbacks) {
        GlobalCache.Init();
        this.context = context;
        this.message = message;
        // The message text must be non-null, since trimLink calls trim on it directly; stripping
        // surrounding whitespace lets the trailing-digits match in doInBackground see the id at
        // the very end.
        link = trimLink(message.getText());
        this.linkPreviewTwitterCallbacks = linkPreviewTwitterCallbacks;
    }


    @Override
    protected LinkPreviewTwitterStatus doInBackground(Void... params) {
        // The token is obtained even when the cache already holds the status, which can mean a
        // network request on first use.
        String bearerToken = getTwitterToken();
        LinkPreviewTwitterStatus status = null;
        // A cached status is returned even if no token could be obtained, because the token check
        // below guards only the network lookup.
        status = GlobalCache.getStatusFromChache(link);
        if (bearerToken != null && !TextUtils.isEmpty(bearerToken))
            if(status == null){
                // the tweet id is the trailing run of digits in the link
                Pattern pattern = Pattern.compile("([\\d]{1,})+$");
                Matcher matcher = pattern.matcher(link);
                if (matcher.find())
                {
                    status = getTwittById(bearerToken, matcher.group(1));
                    // The result is stored under the trimmed link, so later tasks for the same
                    // link skip the request.
                    GlobalCache.addStatusToCache(link, status);
                }
            }

        // Only a message marked as sent and still in STATUS_SENDING gets its stored text replaced;
        // every other message just receives the status.
        if(status != null && message.getWasSent() && (message.getMessageStatus() == WellMessage.STATUS_SENDING)){
            JSONObject jsonObject = new JSONObject();
            try {
                // Keys follow the API's own field names; media_url_https is left out when the
                // tweet has no image.
                jsonObject.put("created_at", status.getStatusCreatedAt());
                if(status.getStatusImageUrl() != null){
                    jsonObject.put("media_url_https", status.getStatusImageUrl());
                }
                jsonObject.put("text", status.getStatusText());
                jsonObject.put("profile_image_url_https", status.getUserImageUrl());
                jsonObject.put("name", status.getUserName());
                jsonObject.put("screen_name", status.getUserScreenName());
            } catch (Exception e) {
                Log.e(TAG,e.toString());
                return null;
            }

            Log.v(TAG, "Messagetext is: " + jsonObject.toString());
            ChatData chatData = ChatData.getInstance(context);
            // The database is opened for this single update and closed right after it.
            chatData.open();
            chatData.updateMessageText(jsonObject.toString(), message.id());
            chatData.close();
            // Clearing the flag keeps a later task on the same message object from rewriting its
            // text again.
            message.setWasSent(false);
        }
        return status;
    }


    @Override
    protected void onPostExecute(LinkPreviewTwitterStatus status) {
        if(linkPreviewTwitterCallbacks != null){
            linkPreviewTwitterCallbacks.onTwittLoadComplete(status);
        }
        super.onPostExecute(status);
    }


    /**
     * Reads the token from the linkpreview preferences; only a non-empty token from the server is
     * written back, so a failed fetch is retried by the next task.
     */
    private String getTwitterToken(){
        PreferencesUtil pu = new PreferencesUtil(context, "linkpreview");
        String preference = pu.getPreference("linkpreview_twitter_token");
        if(preference == null || TextUtils.isEmpty(preference)){
            preference = getTwitterTokenFromServer();
            if(preference != null && !TextUtils.isEmpty(preference)){
                pu.writePreference("linkpreview_twitter_token", preference);
            }
        }
        return preference;
    }


    /**
     * Calls the statuses/show endpoint with the bearer token and maps the text, created_at, user
     * name, screen_name, profile image and first extended media URL into a status. Redirects are
     * not followed, so only 200 or 201 count as success. Any other code, a missing JSON field or a
     * network error returns null.
     */
    protected LinkPreviewTwitterStatus getTwittById(String token, String id) {
        LinkPreviewTwitterStatus status = null;
        String url = "https://api.twitter.com/1.1/statuses/show/" + id + ".json";
        try {
            URL requestUrl = new URL(url);
            HttpsURLConnection connection = (HttpsURLConnection) requestUrl.openConnection();
            // Timeouts are in milliseconds: 10 s for reading, 15 s for connecting.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Host", "api.twitter.com");
            connection.setRequestProperty("User-Agent", "WellLinkPreview");
            connection.setRequestProperty("Authorization", "Bearer " + token);

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK || responseCode == HttpsURLConnection.HTTP_CREATED) {
                Log.v(TAG, Integer.toString(responseCode));
                InputStream in = connection.getInputStream();
                String response = readStream(in);
                Log.v(TAG, response);
                if(response != null && !TextUtils.isEmpty(response)){
                    status = new LinkPreviewTwitterStatus();
                    JSONObject jsonObj = null;
                    jsonObj = new JSONObject(response);
                    status.setStatusText(jsonObj.getString("text"));
                    status.setStatusCreatedAt(jsonObj.getString("created_at"));
                    JSONObject jsonUser = jsonObj.getJSONObject("user");
                    status.setUserName(jsonUser.getString("name"));
                    status.setUserScreenName(jsonUser.getString("screen_name"));
                    status.setUserImageUrl(jsonUser.getString("profile_image_url_https"));
                    if(jsonObj.has("extended_entities")){
                        JSONObject jsonEntity = jsonObj.getJSONObject("extended_entities");
                        if(jsonEntity.has("media")){
                            status.setStatusImageUrl(jsonEntity.getJSONArray("media").
                                    getJSONObject(0).getString("media_url_https"));
                        }
                    }
                }
                connection.disconnect();
            } else {
                Log.w(TAG, Integer.toString(responseCode));
                InputStream in = connection.getErrorStream();
                String response = readStream(in);
                Log.w(TAG, response);
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            status = null;
        }
        return status;
    }

    /**
     * Performs the OAuth2 client-credentials exchange: the Base64 key pair goes in a Basic
     * Authorization header, and the access_token of a successful reply is returned; any other
     * outcome returns null.
     */
    protected String getTwitterTokenFromServer() {
        String twitterToken = null;
        String encodedConsumerKey = encodeKeys("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
        String url = "https://api.twitter.com/oauth2/token";
        try {
            URL requestUrl = new URL(url);
            HttpsURLConnection connection = (HttpsURLConnection) requestUrl.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Host", "api.twitter.com");
            connection.setRequestProperty("User-Agent", "WellLinkPreview");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setRequestProperty("Authorization", "Basic " + encodedConsumerKey.replaceAll("\n",""));
            // 29 is the length of the body written below, grant_type=client_credentials (10 + 1 +
            // 18 characters), so changing the body means changing this value.
            connection.setRequestProperty("Content-Length", "29");//OAuth2

            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(wr);
            writer.write(URLEncoder.encode("grant_type", "UTF-8")
                    + "=" + URLEncoder.encode("client_credentials", "UTF-8"));//OAuth2
            writer.flush();
            writer.close();
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK || responseCode == HttpsURLConnection.HTTP_CREATED) {
                Log.v(TAG, Integer.toString(responseCode));
                InputStream in = connection.getInputStream();
                String response = readStream(in);
                JSONObject jsonObj = new JSONObject(response);
                if(jsonObj != null)
                twitterToken = jsonObj.getString("access_token");
                connection.disconnect();
            } else {
                Log.w(TAG, Integer.toString(responseCode));
                InputStream in = connection.getErrorStream();
                String response = readStream(in);
                Log.w(TAG, response);
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            twitterToken = null;
        }
        return twitterToken;
    }

    /**
     * URL-encodes key and secret, joins them with a colon and Base64-encodes the result; newlines
     * are removed because Base64.DEFAULT wraps long output.
     */
    protected String encodeKeys(String consumerKey, String consumerSecret) {
        String encodedBearerKey = null;
        try {
            String encodedConsumerKey = URLEncoder.encode(consumerKey, "UTF-8");
            String encodedConsumerSecret = URLEncoder.encode(consumerSecret, "UTF-8");
            String fullKey = encodedConsumerKey + ":" + encodedConsumerSecret;
            byte[] encodedBytes = Base64.encode(fullKey.getBytes(),  Base64.DEFAULT);
            encodedBearerKey = new String(encodedBytes).replaceAll("\n","");
        } catch (UnsupportedEncodingException e) {
        }
        return encodedBearerKey;
    }

    /**
     * Reads the whole stream as text, appending the platform line separator after each line; an
     * empty stream gives an empty string.
     */
    protected String readStream(InputStream stream) throws IOException {

        String response = "";
        InputStreamReader in = new InputStreamReader(stream);
        BufferedReader rd = new BufferedReader(in);
        String line = "";
        while ((line = rd.readLine()) != null) {
            response += line + System.getProperty("line.separator");
        }
        if(in != null) in.close();
        if(rd != null) rd.close();
        return response;
    }


    protected static String trimLink(String link) {
        return link.trim();
    }
}
