/*
 * Creates a shareable link for selected units and hands it to the Facebook or VK app, falling back
 * to a browser. sendShareIntent first calls getShareUrl, which posts the user's name, language,
 * unit ids and share token to the sharing service and builds a link from the returned query. It
 * then starts the app intent and hides the share dialog once that succeeds. Any failure ends in a
 * generic error posted to the UI thread.
 */
package com.jalberix.gps_trace_orange.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ShareCompat;

import com.jalberix.gps_trace_orange.Constants;
import com.jalberix.gps_trace_orange.R;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.remote.ApacheSdkHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ShareUtils {

    public enum SHARE {
        FB, VK
    }

    public static void sendShareIntent(final Activity activity, int shareType, final List<Unit> units) {
        final String url;
        final String appKey;
        try {
            // Only FB's ordinal is compared, so a shareType of 0 means Facebook and every other
            // value means VK.
            if (shareType == SHARE.FB.ordinal()) {
                url = getShareUrl(units, "https://svcs.social-share.example/social/fb/?hash=");
                appKey = "com.facebook.katana";
            } else {
                url = getShareUrl(units, "https://svcs.social-share.example/social/vk/?hash=");
                appKey = "com.vkontakte.android";
            }
            // An empty URL means the share request failed.
            if (url.isEmpty()) throw new IOException("no share url");

            if (activity != null) {
                // setPackage limits the intent to the chosen social app, so startActivity throws
                // ActivityNotFoundException when that app is not installed.
                Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
                        .setType("text/plain")
                        .setText(url)
                        .getIntent()
                        .setPackage(appKey);

                //try to send link via app
                if (activity != null) {
                    try {
                        activity.startActivity(shareIntent);
                        //hide dialog if startActivity is successful
                        UIUtils.hideShareDialog(activity);

                    } catch (ActivityNotFoundException e) {
                        //open the link directly if the app is not installed
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // If no app can view the URL either, this throws into the outer catch,
                        // which shows the generic error.
                        activity.startActivity(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // activity may be null at this point, and the inner catch keeps this error path from
            // throwing. This runs off the main thread, so the error is shown on it.
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.showError(activity, activity.getResources().getString(R.string.unknown_error));
                    }
                });
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    private static String getShareUrl(List<Unit> selectedUnits, String rootUrl) {
        String resp = "";
        DefaultHttpClient httpClient = new ApacheSdkHttpClient().getHttpClient(10000);
        HttpPost httpPost = new HttpPost("https://svcs.social-share.example/social/update/");
        String url = "";
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // Form fields are sent in this order: name, language, one models[] entry per selected
            // unit id, then the token.
            nameValuePairs.add(new BasicNameValuePair("name", Session.getInstance().getCurrUser().getName()));
            nameValuePairs.add(new BasicNameValuePair("language", Locale.getDefault().getLanguage()));
            for (int i = 0; i < selectedUnits.size(); i++) {
                nameValuePairs.add(new BasicNameValuePair("models[]", selectedUnits.get(i).getId() + ""));
            }
            // When the user has no stored share token, the current time in units of 100 seconds is
            // sent instead; for example 123456789 ms becomes 1234.
            nameValuePairs.add(new BasicNameValuePair("token", Session.getInstance().getCurrUser().getCustomProperty(Constants.SHARE_TOKEN_KEY, String.valueOf(System.currentTimeMillis()/100000))));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            org.apache.http.HttpResponse response = httpClient.execute(httpPost);
            HttpEntity responseEntity = response.getEntity();
            if (responseEntity != null) {
                InputStream instream = responseEntity.getContent();
                BufferedReader reader =  new BufferedReader(new InputStreamReader(instream));
                // Only the first line of the body is read, and it must be a JSON object with a
                // string query field; a parse failure or a missing field throws a non-IO exception
                // that reaches sendShareIntent's catch.
                resp = reader.readLine();
                String query = Session.getInstance().getJsonParser().parse(resp).getAsJsonObject().get("query").getAsString();
                // The query is URL-encoded before it is appended to the root, so a=1&b=2 becomes
                // a%3D1%26b%3D2 after the ?hash= prefix.
                url = rootUrl +  URLEncoder.encode(query, "UTF-8");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Stays empty when the response has no entity or when an IOException is caught.
        return url;
    }

}
