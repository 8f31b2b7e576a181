// Stand-in for the share SDK's SessionManager: one sign-in session per media type, kept in the app's preferences; not the real SDK.
package com.baidu.cloudsdk.social.core;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {
    // Each media type's key holds the time its session lapses.
    private final SharedPreferences prefs;

    private SessionManager(Context context) {
        prefs = context.getSharedPreferences("social_sessions", Context.MODE_PRIVATE);
    }

    public static SessionManager getInstance(Context context) {
        return new SessionManager(context.getApplicationContext());
    }

    public Session get(String mediaType) {
        return prefs.contains(mediaType) ? new Session(prefs.getLong(mediaType, 0)) : null;
    }

    public void save(String mediaType, Session session) {
        prefs.edit().putLong(mediaType, session.expiresAt).commit();
    }

    // True if there was a session to remove.
    public boolean remove(String mediaType) {
        if (!prefs.contains(mediaType)) {
            return false;
        }
        prefs.edit().remove(mediaType).commit();
        return true;
    }

    public static class Session {
        private final long expiresAt;

        // expiresAt: the System.currentTimeMillis() at which the session lapses.
        public Session(long expiresAt) {
            this.expiresAt = expiresAt;
        }

        public boolean isExpired() {
            return System.currentTimeMillis() >= expiresAt;
        }
    }
}
