package com.torveza.newsongs;

import android.app.IntentService;
import android.content.Intent;

// PLACEHOLDER (a later issue replaces it).
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
