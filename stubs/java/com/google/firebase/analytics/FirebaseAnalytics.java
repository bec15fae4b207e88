// Stand-in for Firebase Analytics (not served here): events go to the log under the tag "FA".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics
{
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context)
    {
        if(instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Nothing is sent: the real library queues the event for upload to Firebase.
     */
    public void logEvent(String name, Bundle params)
    {
        Log.i("FA", "event " + name + " " + params);
    }

    public static final class Param
    {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_BRAND = "item_brand";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String PRICE = "price";
    }

    public static final class Event
    {
        public static final String CHECKOUT_PROGRESS = "checkout_progress";
    }
}
