package com.torveza.newsongs;

import android.app.IntentService;
import android.content.Intent;

// PLACEHOLDER (a later issue replaces it).
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
