/*
 * Stand-in for Play services' InstanceID, which no registry serves. With no GCM server here, it
 * issues tokens itself: one random token for each sender and scope, kept in the app's own
 * preferences so that it stays the same across calls and restarts until deleteToken removes it.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {

    private final SharedPreferences tokens;

    private InstanceID(Context context) {
        tokens = context.getSharedPreferences("instance_id_tokens", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public synchronized String getToken(String senderId, String scope, Bundle options) {
        String key = senderId + "|" + scope;
        String token = tokens.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            tokens.edit().putString(key, token).commit();
        }
        return token;
    }

    public synchronized void deleteToken(String senderId, String scope) {
        tokens.edit().remove(senderId + "|" + scope).commit();
    }
}
