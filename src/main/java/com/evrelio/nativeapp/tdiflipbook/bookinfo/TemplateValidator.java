/*
 * Decides whether a magazine may be shown by asking a remote validation service, and tells the
 * callback which environment accepted it. checkIsMagazineValid sends issues of version 100 or more
 * that have an id to the central API, and everything else to the URL-based service. Each path
 * queries production first and turns to the test environment on a rejection or on any error other
 * than a connection error. Connection errors count as success. Central approvals are time-stamped
 * per issue in SharedPreferences, one store per environment, so an issue validated recently can
 * pass while offline.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class TemplateValidator {
    private static final String TAG = "TemplateValidator";
    /**
     * env_production and env_test serve the URL-based check; the two central hosts serve the
     * issue-id check.
     */
    public static final String env_production = "https://www.validation.example";
    public static final String env_test = "https://test-cdn.validation.example";
    public static final String env_production_central = "https://central.validation.example";
    public static final String env_test_central = "https://test-central.validation.example";


    public interface TemplateValidatorCallback {
        void success(boolean isTestEnv);

        void fail();
    }

    /**
     * Both conditions are needed for the central route; a version of 100 with a null issueId still
     * uses the URL check.
     */
    public static void checkIsMagazineValid(String url, TemplateValidatorCallback callback, int version, @Nullable String issueId, @NonNull final Context context) {
        if ((version >= 100) && (issueId != null)) {
            validateOnCentral(url, callback, issueId, false, context);
        } else {
            validateOnPressjack(url, callback, false);
        }
    }

    /**
     * isTestEnv picks the host and is passed unchanged to callback.success, telling the caller
     * which environment answered.
     */
    private static void validateOnPressjack(final String url, final TemplateValidatorCallback callback, final boolean isTestEnv) {
        AndroidNetworking.get((isTestEnv ? env_test : env_production) + "/rest/url/isValid")
                .addQueryParameter("url", url)
                .addHeaders("Content-Type", "text/xml; charset=utf-8")
                .setTag("template-request")
                .setPriority(Priority.HIGH)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        // The reply is read as text and matched by substring:
                        // "<isValid>true</isValid><code>1</code>" passes, while
                        // "<isValid>true</isValid><code>0</code>" sends the same URL to the test
                        // host.
                        boolean isValid = (response.equalsIgnoreCase("")) ||
                                ((response.contains("<isValid>true</isValid>") && (response.contains("<code>1</code>"))));

                        // an empty response counts as valid
                        if (isValid) {
                            callback.success(isTestEnv);
                        } else {
                            validateOnPressjack(url, callback, true);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A "connectionError" detail is treated as valid so that a lack of network
                        // does not block viewing.
                        if (anError.getErrorDetail().equalsIgnoreCase("connectionError")) {
                            callback.success(isTestEnv);
                        } else {
                            // Only a non-connection error on the test host ends in fail; on
                            // production the test host is asked next.
                            if (isTestEnv) {
                                callback.fail();
                            } else {
                                validateOnPressjack(url, callback, true);
                            }
                        }
                    }
                });
    }

    private static void validateOnCentral(final String url, final TemplateValidatorCallback callback, final String issueId, final boolean isTestEnv, @NonNull final Context context) {
        // Separate preference stores keep production and test approvals apart.
        final String prefsKey = (isTestEnv ? "centralTemplates-test" : "centralTemplates-prod");
        if (!FlipbookUtils.isNetworkOnline(context)) {
            // if the magazine was validated recently, let it be viewed
            SharedPreferences prefs = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
            long pulledAt = prefs.getLong(issueId, 0);
            // The stored value is milliseconds since epoch, and the default 0 never passes. With
            // an approval stored at T and the clock at T + 100000000, T exceeds now − 201600000
            // (56 hours), so success is reported. The network request below is still sent
            // afterwards.
            if (pulledAt > (System.currentTimeMillis() - 201600000L)) {
                callback.success(isTestEnv);
            }
        }
        AndroidNetworking.get((isTestEnv ? env_test_central : env_production_central) + "/api/issue/{issueId}/viewable")
                .addPathParameter("issueId", issueId)
                .addHeaders("Content-Type", "application/json")
                .addHeaders("User-Agent", "Flipbook Viewer Android")
                .addHeaders("Referer", url)
                .setTag("template-request")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // An approval records the current time under the issue id, which is
                            // what the offline shortcut above reads.
                            if (response.getBoolean("success")) {
                                Log.i(TAG, "Magazine validated with id: " + issueId);
                                SharedPreferences prefs = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
                                long time = System.currentTimeMillis();
                                SharedPreferences.Editor prefsEditor = prefs.edit();
                                prefsEditor.putLong(issueId, time);
                                prefsEditor.apply();

                                // valid magazine
                                callback.success(isTestEnv);
                            } else {
                                SharedPreferences prefs = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
                                SharedPreferences.Editor prefsEditor = prefs.edit();
                                // Writing 0 clears the record so the offline shortcut no longer
                                // passes this issue, before asking the test environment.
                                prefsEditor.putLong(issueId, 0);
                                prefsEditor.apply();

                                validateOnCentral(url, callback, issueId, true, context);
                            }
                        } catch (JSONException e) {
                            // A reply without a boolean "success" field is only logged here.
                            Log.e(TAG, "Could not validate magazine", e);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // ignore check, if there is no connection
                        if (anError.getErrorDetail().equalsIgnoreCase("connectionError")) {
                            callback.success(isTestEnv);
                        } else {
                            // As in the URL check, fail is reached only from a non-connection
                            // error on the test environment.
                            if (isTestEnv) {
                                callback.fail();
                            } else {
                                validateOnCentral(url, callback, issueId, true, context);
                            }
                        }
                    }
                });
    }
}
