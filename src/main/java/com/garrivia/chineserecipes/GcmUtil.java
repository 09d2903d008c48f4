/*
 * Reports a push registration id to the server with a type of register or unregister, then records
 * the server's acknowledgement. The two public calls differ only in the type they send and the
 * state they store on success.
 */
package com.garrivia.chineserecipes;

import android.content.Context;
import android.util.Base64;

import com.garrivia.chineserecipes.utils.AppHelper;
import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

import java.net.URLEncoder;

/** Tells the app's server about the device's push registration id. Runs off the main thread. */
public class GcmUtil {
    public static void register(Context context, String regId) {
        send(context, "register", regId, true);
    }

    public static void unregister(Context context, String regId) {
        send(context, "unregister", regId, false);
    }

    private static void send(final Context context, String type, String regId, final boolean registered) {
        // A new AppHelper without a tracker supplies the query parameters and the HTTP client.
        final AppHelper helper = new AppHelper(context, null);
        String url = new String(Base64.decode("aHR0cDovL2Nvb2tib29rYXBwLmluL1JJQS9ub2xhbkFwaS5waHA=", Base64.DEFAULT))
                + "?type=" + type + "&regId=" + URLEncoder.encode(regId) + helper.getUrlParams();
        helper.getSecondaryHttpClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Any reply containing "true", in any letter case, marks the id as registered on
                // the server for register and as not registered for unregister. Other replies and
                // failures change nothing, so the stored state stays as it was.
                if (new String(response).toLowerCase().contains("true")) {
                    GCMRegistrar.setRegisteredOnServer(context, registered);
                    AppHelper.prefs.edit().putBoolean("gcmUpdated", registered).apply();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                e.printStackTrace();
            }
        });
    }
}
