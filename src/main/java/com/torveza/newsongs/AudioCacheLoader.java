package com.torveza.newsongs;

import android.app.IntentService;
import android.content.Intent;

// PLACEHOLDER (a later issue replaces it).
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
