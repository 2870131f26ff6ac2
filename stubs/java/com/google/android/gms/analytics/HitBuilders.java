// Stand-in for Google Analytics v4 (analytics service): builders of Measurement Protocol hits,
// each a map of parameter names ("&t", "&ec", ...) to values.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds plain parameter maps with fewer setters than the Google Analytics v4 library, with no
 * custom dimensions or metrics. Here set is package-private, while the library's is public.
 */
public class HitBuilders {

    /** A hit of one type ("&t") and the parameters set on it. */
    static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> mParams = new LinkedHashMap<String, String>();

        HitBuilder(String hitType) {
            mParams.put("&t", hitType);
        }

        @SuppressWarnings("unchecked")
        T set(String name, String value) {
            mParams.put(name, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(mParams);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }

    public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
        public TransactionBuilder() {
            super("transaction");
        }

        public TransactionBuilder setTransactionId(String id) {
            return set("&ti", id);
        }

        public TransactionBuilder setAffiliation(String affiliation) {
            return set("&ta", affiliation);
        }

        public TransactionBuilder setRevenue(double revenue) {
            return set("&tr", Double.toString(revenue));
        }

        public TransactionBuilder setTax(double tax) {
            return set("&tt", Double.toString(tax));
        }

        public TransactionBuilder setShipping(double shipping) {
            return set("&ts", Double.toString(shipping));
        }

        public TransactionBuilder setCurrencyCode(String currency) {
            return set("&cu", currency);
        }
    }

    public static class ItemBuilder extends HitBuilder<ItemBuilder> {
        public ItemBuilder() {
            super("item");
        }

        public ItemBuilder setTransactionId(String id) {
            return set("&ti", id);
        }

        public ItemBuilder setName(String name) {
            return set("&in", name);
        }

        public ItemBuilder setSku(String sku) {
            return set("&ic", sku);
        }

        public ItemBuilder setCategory(String category) {
            return set("&iv", category);
        }

        public ItemBuilder setPrice(double price) {
            return set("&ip", Double.toString(price));
        }

        public ItemBuilder setQuantity(long quantity) {
            return set("&iq", Long.toString(quantity));
        }

        public ItemBuilder setCurrencyCode(String currency) {
            return set("&cu", currency);
        }
    }
}
