package com.torveza.newsongs;

import android.app.IntentService;
import android.content.Intent;

// PLACEHOLDER (a later issue replaces it).
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
