/*
 * Holds the filter and sort settings: a minimum rating and install count, plus enum choices for
 * type, price, in-app purchases, ads and sort order. Each starts with a default. Each filter enum
 * value carries a view id, and fromId maps a selected id back to its value. Order carries a string
 * resource id instead and has no reverse lookup.
 */
package com.fenveza.paidappsfree.datatypes;

import com.fenveza.paidappsfree.R;

public class FilterItem {

    public enum Ads {
        All(R.id.filter_ads_all),
        Yes(R.id.filter_ads_yes),
        No(R.id.filter_ads_no);

        /**
         * Scans all values for a matching view id and returns null when none matches, so callers
         * must handle null for an unknown id.
         */
        public static Ads fromId(int id) {
            for (Ads type : Ads.values()) {
                if (type.getId() == id)
                    return type;
            }
            return null;
        }

        public final int id;

        private Ads(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public enum IAP {
        All(R.id.filter_iap_all),
        Yes(R.id.filter_iap_yes),
        No(R.id.filter_iap_no);

        public static IAP fromId(int id) {
            for (IAP type : IAP.values()) {
                if (type.getId() == id)
                    return type;
            }
            return null;
        }

        public final int id;

        private IAP(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Price offers only Free or All, with no Yes/No split like Ads and IAP.
     */
    public enum Price {
        Free(R.id.filter_price_free),
        All(R.id.filter_price_all);

        public static Price fromId(int id) {
            for (Price type : Price.values()) {
                if (type.getId() == id)
                    return type;
            }
            return null;
        }

        public final int id;

        private Price(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public enum Type {
        App(R.id.filter_type_app),
        Game(R.id.filter_type_game),
        All(R.id.filter_type_all);

        public static Type fromId(int id) {
            for (Type type : Type.values()) {
                if (type.getId() == id)
                    return type;
            }
            return null;
        }

        public final int id;

        private Type(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Here id holds a string resource for the label, not a view id, so the fromId pattern of the
     * other enums does not apply.
     */
    public enum Order {
        PRICE_ORIGINAL(R.string.filter_order_type_price_original),
        PRICE_DISCOUNT(R.string.filter_order_type_price_discount),
        EXPIRATION_DATE(R.string.filter_order_type_expiration),
        INSTALLS(R.string.filter_order_type_installs),
        RATING(R.string.filter_order_type_rating);

        public final int id;

        private Order(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

    }

    /**
     * Defaults: rating 3.5, at least 1000 installs, every type, price, IAP and ads choice set to
     * All, and sorting by discount.
     */
    public float minRating = 3.5f;
    public long minInstalls = 1000;
    public Type type = Type.All;
    public Order order = Order.PRICE_DISCOUNT;
    public Price price = Price.All;
    public IAP iap = IAP.All;
    public Ads ads = Ads.All;

    public Ads getAds() {
        return ads;
    }

    /**
     * The accessor pair for iap is named getIAP/setIAP, not getIap/setIap.
     */
    public IAP getIAP() {
        return iap;
    }

    public long getMinInstalls() {
        return minInstalls;
    }

    public float getMinRating() {
        return minRating;
    }

    public Order getOrder() {
        return order;
    }

    public Price getPrice() {
        return price;
    }

    public Type getType() {
        return type;
    }

    public void setAds(Ads ads) {
        this.ads = ads;
    }

    public void setIAP(IAP iap) {
        this.iap = iap;
    }

    public void setMinInstalls(long minInstalls) {
        this.minInstalls = minInstalls;
    }

    public void setMinRating(float minRating) {
        this.minRating = minRating;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    public void setType(Type type) {
        this.type = type;
    }

}
