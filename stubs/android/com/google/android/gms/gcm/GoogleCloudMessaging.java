/*
 * Stand-in for the Google Play services client (not served, and the served one needs the Google
 * Play services app, which no host here has). It does that app's part on the device itself.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Push registration: register() gives this device a registration id for a sender and keeps it;
 * getMessageType() reads the type of a delivered push message.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    private static final String STORE = "gms.gcm";

    private final SharedPreferences store;

    private GoogleCloudMessaging(Context context) {
        store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public synchronized String register(String... senderIds) {
        String key = "id." + String.join(",", senderIds);
        String id = store.getString(key, null);
        if (id == null) {
            // Random local id; the real register() fetches one over the network and may throw
            // IOException.
            id = UUID.randomUUID().toString();
            store.edit().putString(key, id).commit();
        }
        return id;
    }

    /** A message with no type of its own is an ordinary push message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
