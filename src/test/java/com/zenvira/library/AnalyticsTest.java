/*
 * Checks the analytics hits that CoreActivity's static methods produce by reading each "GAv4" log
 * message back as an &-separated list of URL-encoded key=value pairs. Calls made before initApp
 * must log nothing. After initApp, the test checks the fields of a screen view, events, a purchase
 * (a transaction hit followed by an item hit) and a crash report. The default uncaught-exception
 * handler is swapped for a recorder before initApp and restored in finally, so the handler
 * installed by initApp hands crashes on to the recorder.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Analytics hits through CoreActivity's static methods, read back from the "GAv4" log. */
public class AnalyticsTest extends AppTest {

    /** Every hit logged so far, as parameter maps. */
    private static List<Map<String, String>> hits() throws Exception {
        // One map per log item, oldest first. Splitting at the first '=' only keeps any further
        // '=' inside the value, and every pair must contain one.
        List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            Map<String, String> hit = new HashMap<String, String>();
            for (String pair : item.msg.split("&")) {
                String[] kv = pair.split("=", 2);
                hit.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            hits.add(hit);
        }
        return hits;
    }

    private static Map<String, String> last() throws Exception {
        List<Map<String, String>> hits = hits();
        // The newest hit. An empty log leaves nothing to return.
        return hits.get(hits.size() - 1);
    }

    @Test
    public void hitsAfterInitAnalytics() throws Exception {
        start("");
        CoreActivity.sendGAView("menu");
        CoreActivity.sendGAEvent("game", "start", "", 3);
        CoreActivity.sendGAMarketPurchase("coins", "order-1", "sku.coins", "Coins", 0.99);
        // Analytics is off until initApp, so all three calls are dropped.
        assertEquals(0, hits().size());

        final List<Throwable> passedOn = new ArrayList<Throwable>();
        final int[] hitsThen = new int[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before initApp, so it becomes the handler that initApp's crash reporting
        // passes on to. hitsThen records how many hits existed at the moment the crash arrived
        // here.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                passedOn.add(e);
                hitsThen[0] = ShadowLog.getLogsForTag("GAv4").size();
            }
        });
        try {
            // Besides analytics and its id, the "ads" word is passed along with the rest of the
            // setup string.
            assertTrue(CoreActivity.initApp("analytics,analyticsId=UA-1,ads"));

            CoreActivity.sendGAView("level 1");
            Map<String, String> hit = last();
            assertEquals("screenview", hit.get("t"));
            assertEquals("level 1", hit.get("cd"));
            assertEquals("UA-1", hit.get("tid"));
            assertEquals("1", hit.get("ate"));

            CoreActivity.sendGAEvent("game", "over", "level 1", 42);
            hit = last();
            assertEquals("event", hit.get("t"));
            assertEquals("game", hit.get("ec"));
            assertEquals("over", hit.get("ea"));
            assertEquals("level 1", hit.get("el"));
            assertEquals("42", hit.get("ev"));
            CoreActivity.sendGAEvent("game", "quit", "");
            // The three-argument form sends an event value of 0.
            assertEquals("0", last().get("ev"));

            CoreActivity.sendGAMarketPurchase("coins", "order-1", "sku.coins", "Coins", 0.99);
            List<Map<String, String>> hits = hits();
            // A purchase logs two hits, the transaction and then its item, so the transaction is
            // second from last.
            Map<String, String> sale = hits.get(hits.size() - 2);
            assertEquals("transaction", sale.get("t"));
            assertEquals("order-1", sale.get("ti"));
            assertEquals("iap", sale.get("ta"));
            // The 0.99 revenue and price round-trip through the log text unchanged, and the tax is
            // 0.
            assertEquals(0.99, Double.parseDouble(sale.get("tr")), 0);
            assertEquals(0.0, Double.parseDouble(sale.get("tt")), 0);
            Map<String, String> item = last();
            assertEquals("item", item.get("t"));
            assertEquals("order-1", item.get("ti"));
            assertEquals("Coins", item.get("in"));
            assertEquals("sku.coins", item.get("ic"));
            assertEquals("coins", item.get("iv"));
            assertEquals(0.99, Double.parseDouble(item.get("ip")), 0);
            assertEquals("1", item.get("iq"));
            // A "store" param replaces the default "iap" affiliation of later transactions.
            CoreActivity.mParams.put("store", "amazon");
            CoreActivity.sendGAMarketPurchase("coins", "order-2", "sku.coins", "Coins", 0.99);
            assertEquals("amazon", hits().get(hits().size() - 2).get("ta"));

            // A crash is reported, then handed on to the handler that was there before
            int before = hits().size();
            IllegalStateException crash = new IllegalStateException("boom");
            // Calls whichever handler is current, which is initApp's reporting handler and not the
            // recorder directly.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(1, passedOn.size());
            assertSame(crash, passedOn.get(0));
            // One more hit already existed when the recorder ran, so the exception is logged
            // before the crash is handed on.
            assertEquals(before + 1, hitsThen[0]);
            hit = last();
            assertEquals("exception", hit.get("t"));
            assertTrue(hit.get("exd").contains("boom"));
            // exf marks the exception as fatal in the Measurement Protocol.
            assertEquals("1", hit.get("exf"));
        } finally {
            // Restores the handler the test started with, so later tests keep their own crash
            // handling.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
