// Stand-in for Parse's Facebook utilities (com.parse.facebook.ParseFacebookUtils), written for this
// app (org.drasalix.myopia): onActivityResult and logInWithReadPermissionsInBackground, the two
// calls its caller (presentation/login/LoginFragment.kt) makes. The served Facebook login SDK does
// the Facebook sign-in and the served Parse SDK does the Parse login. Not the library's source.
package com.parse.facebook;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import bolts.Task;

/**
 * Logs a Parse user in with Facebook: Facebook's LoginManager asks for the permissions from the
 * fragment; the result comes back through the fragment's onActivityResult, which must pass it to
 * {@link #onActivityResult}; with the Facebook access token, the Parse user logs in with auth type
 * "facebook" (auth data id, access_token, expiration_date). The callback then gets the user, or
 * null and an error, or null and null when the user cancelled.
 */
public final class ParseFacebookUtils {

    private static CallbackManager callbackManager;

    private ParseFacebookUtils() {
    }

    private static synchronized CallbackManager callbackManager() {
        if (callbackManager == null) callbackManager = CallbackManager.Factory.create();
        return callbackManager;
    }

    /** Hands an activity result to the Facebook login in progress; true if it was Facebook's. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return callbackManager().onActivityResult(requestCode, resultCode, data);
    }

    public static void logInWithReadPermissionsInBackground(Fragment fragment,
                                                            Collection<String> permissions,
                                                            final LogInCallback callback) {
        final LoginManager loginManager = LoginManager.getInstance();
        final CallbackManager manager = callbackManager();
        loginManager.registerCallback(manager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                loginManager.unregisterCallback(manager);
                logInToParse(result.getAccessToken(), callback);
            }

            @Override
            public void onCancel() {
                loginManager.unregisterCallback(manager);
                done(callback, null, null);
            }

            @Override
            public void onError(FacebookException error) {
                loginManager.unregisterCallback(manager);
                done(callback, null, new ParseException(error));
            }
        });
        loginManager.logInWithReadPermissions(fragment, permissions);
    }

    private static void logInToParse(AccessToken token, final LogInCallback callback) {
        if (token == null) {
            done(callback, null, new ParseException(ParseException.OTHER_CAUSE, "Facebook returned no access token"));
            return;
        }
        Map<String, String> authData = new HashMap<>();
        authData.put("id", token.getUserId());
        authData.put("access_token", token.getToken());
        authData.put("expiration_date", isoDate(token.getExpires()));
        try {
            ParseUser.logInWithInBackground("facebook", authData).continueWith(task -> {
                if (task.isCancelled()) {
                    done(callback, null, null);
                } else if (task.isFaulted()) {
                    Exception e = task.getError();
                    done(callback, null, e instanceof ParseException ? (ParseException) e : new ParseException(e));
                } else {
                    done(callback, task.getResult(), null);
                }
                return null;
            }, Task.UI_THREAD_EXECUTOR);
        } catch (RuntimeException e) {
            // e.g. Parse not initialised
            done(callback, null, new ParseException(e));
        }
    }

    private static String isoDate(Date date) {
        if (date == null) return null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static void done(LogInCallback callback, ParseUser user, ParseException error) {
        if (callback != null) callback.done(user, error);
    }
}
