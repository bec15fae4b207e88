/*
 * Checks FAQActivity: it loads its bundled English page into the WebView that is the content
 * view's first child, and the up button finishes it. The stub server isn't needed.
 */
package com.fenveza.paidappsfree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenveza.paidappsfree.AppTestCase;
import com.fenveza.paidappsfree.Host;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FAQActivityTest extends AppTestCase
{
    @Test
    public void showsTheBundledPageAndUpCloses() throws Exception
    {
        FAQActivity activity = Robolectric.buildActivity(FAQActivity.class).setup().get();

        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric's WebView shadow records the loaded URL without rendering it, so the asset's
        // text is read and checked directly.
        assertEquals("file:///android_asset/faq_en.html", shadowOf(webView).getLastLoadedUrl());
        try(InputStream page = activity.getAssets().open("faq_en.html"))
        {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("What does this app do?"));
        }

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
