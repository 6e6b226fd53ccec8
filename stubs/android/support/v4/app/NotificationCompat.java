// Stands in for the Android support library's NotificationCompat (own minimal implementation).
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder b;

        @SuppressWarnings("deprecation") // channel-less constructor is the only one before API 26
        public Builder(Context context, String channelId) {
            b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        }

        public Builder setContentTitle(CharSequence title) { b.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { b.setContentText(text); return this; }
        /**
         * Each setter calls the platform builder directly, so a setter newer than the device's API
         * level fails at runtime, while the support library skips it on older devices.
         */
        public Builder setCategory(String category) { b.setCategory(category); return this; }
        public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }
        public Builder setTicker(CharSequence ticker) { b.setTicker(ticker); return this; }
        public Builder setOnlyAlertOnce(boolean once) { b.setOnlyAlertOnce(once); return this; }
        public Builder setOngoing(boolean ongoing) { b.setOngoing(ongoing); return this; }
        public Builder setShowWhen(boolean show) { b.setShowWhen(show); return this; }
        public Builder setProgress(int max, int progress, boolean indeterminate) { b.setProgress(max, progress, indeterminate); return this; }
        public Builder setContentIntent(PendingIntent intent) { b.setContentIntent(intent); return this; }
        public Notification build() { return b.build(); }
    }
}
