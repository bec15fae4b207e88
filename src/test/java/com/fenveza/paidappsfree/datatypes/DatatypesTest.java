/*
 * Pins the behaviour of the plain data types: Price's difference, expiry, on-sale flag and
 * time-left text; Store's image size suffixes and grouped install count; and FilterItem's defaults
 * plus the mapping from view ids to its choices. The price() helper builds each Price through its
 * setters, except one that Gson parses, which fills the field without the setter.
 */
package com.fenveza.paidappsfree.datatypes;

import com.fenveza.paidappsfree.AppTestCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenveza.paidappsfree.R;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import org.junit.Test;

import java.util.Date;
import java.util.Locale;

public class DatatypesTest extends AppTestCase
{
    /**
     * Builds a Price through its setters, so whatever handling the setters do is part of every
     * check that uses it.
     */
    private static Price price(float real, float discount, Date saleEnd)
    {
        Price price = new Price();
        price.setRealPrice(real);
        price.setDiscountPrice(discount);
        price.setSaleEnd(saleEnd);
        return price;
    }

    @Test
    public void priceDifferenceExpiryAndTimeLeft()
    {
        long now = System.currentTimeMillis();
        // The sale ends 25 hours ahead (90,000,000 ms), and the text counts whole days only: 1
        // days, with the extra hour dropped. The difference is 2.99 - 0.99 = 2.0.
        Price running = price(2.99f, 0.99f, new Date(now + 90000000L));
        assertEquals(2.0f, running.getPriceDifference(), 1e-5);
        assertFalse(running.isExpired());
        assertTrue(running.isOnSale());
        assertEquals("1 days", running.getTimeDifference());

        // A sale that ended one second ago is expired and not on sale, and its time-left text is
        // empty.
        Price over = price(2.99f, 0.99f, new Date(now - 1000));
        assertTrue(over.isExpired());
        assertFalse(over.isOnSale());
        assertEquals("", over.getTimeDifference());

        // No end date counts as expired; Long.MAX_VALUE means none.
        assertTrue(price(1f, 1f, new Date(Long.MAX_VALUE)).isExpired());
        assertNull(price(1f, 1f, new Date(Long.MAX_VALUE)).getSaleEnd());
        // Filled by a parser, not the setter: the same before and after getSaleEnd.
        Price parsed = new GsonBuilder().registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
                .create().fromJson("{\"real\": 2.99, \"discount\": 0.99, \"sale_end\": " + Long.MAX_VALUE + "}", Price.class);
        assertTrue(parsed.isExpired());
        assertNull(parsed.getSaleEnd());
        assertTrue(parsed.isExpired());
        // Equal real and discount prices are not on sale, even while the sale end still lies
        // ahead.
        assertFalse(price(1.99f, 1.99f, new Date(now + 90000000L)).isOnSale());
        // 3,599,000 ms is 59 minutes 59 seconds, which is shown as 59 minutes because the seconds
        // are dropped.
        assertEquals("59 minutes", price(1f, 0f, new Date(now + 3599000L)).getTimeDifference());
    }

    @Test
    public void storeSizesAndInstalls()
    {
        // Fixes the default locale so the install text does not vary with the machine; the
        // expected text groups the digits with spaces.
        Locale.setDefault(Locale.US);
        Store store = new Store();
        // Icon and cover stay null until they are set.
        assertNull(store.getIcon());
        assertNull(store.getCover());
        store.setIcon("https://img.example/icon");
        store.setCover("https://img.example/cover");
        // Without an argument, the icon gets =s96 and the cover gets =w512-rj-v1. A width of 800
        // gives =s100, and a cover width goes into the suffix as given, -5 included.
        assertEquals("https://img.example/icon=s96", store.getIcon());
        assertEquals("https://img.example/icon=s100", store.getIcon(800));
        assertEquals("https://img.example/cover=w512-rj-v1", store.getCover());
        assertEquals("https://img.example/cover=w-5-rj-v1", store.getCover(-5));
        store.setInstalls(100000000L);
        assertEquals("100 000 000", store.getInstallsText());
    }

    @Test
    public void filterDefaultsAndChoicesById()
    {
        // A new filter starts at a 3.5 minimum rating, 1000 minimum installs, ordering by price
        // discount, and All for every other choice.
        FilterItem filter = new FilterItem();
        assertEquals(3.5f, filter.getMinRating(), 0);
        assertEquals(1000, filter.getMinInstalls());
        assertSame(FilterItem.Type.All, filter.getType());
        assertSame(FilterItem.Order.PRICE_DISCOUNT, filter.getOrder());
        assertSame(FilterItem.Price.All, filter.getPrice());
        assertSame(FilterItem.IAP.All, filter.getIAP());
        assertSame(FilterItem.Ads.All, filter.getAds());

        // fromId maps a view id from the filter layout to that group's choice; an id from another
        // group, or 0, gives null.
        assertSame(FilterItem.Ads.No, FilterItem.Ads.fromId(R.id.filter_ads_no));
        assertSame(FilterItem.IAP.Yes, FilterItem.IAP.fromId(R.id.filter_iap_yes));
        assertSame(FilterItem.Price.Free, FilterItem.Price.fromId(R.id.filter_price_free));
        assertSame(FilterItem.Type.Game, FilterItem.Type.fromId(R.id.filter_type_game));
        assertNull(FilterItem.Type.fromId(R.id.filter_ads_all));
        assertNull(FilterItem.Ads.fromId(0));
        // Order goes the other way: it gives a string resource id for each ordering.
        assertEquals(R.string.filter_order_type_installs, FilterItem.Order.INSTALLS.getId());
    }
}
