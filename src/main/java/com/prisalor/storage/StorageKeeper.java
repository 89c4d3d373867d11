/*
 * Lazily created singleton over a private SharedPreferences file named "storage_keeper". It offers
 * plain string get and put, and on top of them keeps the posted comments as one Gson JSON list
 * under a single key, rewritten in full on each save.
 */
package com.prisalor.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisalor.app.AppCore;
import com.prisalor.fan_wall.CommentEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Key-value store of the app, kept in SharedPreferences.
 */
public class StorageKeeper {
    private static final String KEY_SAVED_COMMENTS = "saved_comments";

    private static StorageKeeper sInstance;

    public static StorageKeeper instance() {
        if (sInstance == null) {
            sInstance = new StorageKeeper();
        }
        return sInstance;
    }

    public String get(String key) {
        // Returns null when the key was never stored.
        return prefs().getString(key, null);
    }

    public void put(String key, String value) {
        // apply updates the in-memory values at once and writes them to disk in the background.
        prefs().edit().putString(key, value).apply();
    }

    /**
     * Adds the comment to the user's posted comments.
     */
    public void saveComment(CommentEntity comment) {
        Gson gson = new Gson();
        String saved = get(KEY_SAVED_COMMENTS);
        // Nothing stored yet starts a new list; otherwise Gson rebuilds the whole stored list.
        List<CommentEntity> comments = saved == null ? new ArrayList<CommentEntity>()
                : gson.<List<CommentEntity>>fromJson(saved, new TypeToken<List<CommentEntity>>() { }.getType());
        comments.add(comment);
        // Writes the entire list back, so the stored JSON grows with every saved comment.
        put(KEY_SAVED_COMMENTS, gson.toJson(comments));
    }

    private SharedPreferences prefs() {
        // Looked up through AppCore's application context on each call, so any caller context
        // works.
        return AppCore.getInstance().getAppContext().getSharedPreferences("storage_keeper", Context.MODE_PRIVATE);
    }
}
