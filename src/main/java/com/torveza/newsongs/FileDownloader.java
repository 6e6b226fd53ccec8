package com.torveza.newsongs;

import android.app.IntentService;
import android.content.Intent;

// PLACEHOLDER (a later issue replaces it).
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
