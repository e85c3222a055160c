/*
 * Estimates a cart's delivery charge from item weights and the road distance from a fixed origin
 * to a six-digit pincode. The pincode table is loaded once in the background by ensure. Until it
 * is loaded, and for unknown pins, km returns -1. charge combines the cart weight and that
 * distance into slab-based fees: ordinary items share one capped weight fee, and each bulk bag
 * gets its own capped fee. The pricing parameters are volatile statics shared across threads.
 */
package com.melviza.nativeapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Delivery charge estimate: base × weight slabs × distance slabs, capped.
final class Delivery {

    // Store origin (nursery).
    static final double FROM_LAT = 25.8501, FROM_LNG = 85.7769;
    // Road winding factor: delivery distance = straight line * ROAD.
    static final double ROAD = 1.25;

    /**
     * Volatile so a value written on one thread is seen by readers on other threads. base is the
     * fee per slab, kgUnit and kmUnit are the slab widths, and max caps the pooled weight fee.
     */
    static volatile int base = 100, kgUnit = 1, kmUnit = 200, max = 500;

    // The vermicompost goes by the bag: each bag is charged on its own, apart from the
    // weight of everything else in the cart.
    static final String BAG = "Janki Jaivik Neem Coated Vermicompost (50 kg)";
    /**
     * This cap is applied to each bag separately. With the defaults a bag's raw fee is at least
     * 100 × 50 × 1, so the cap always decides it at 500.
     */
    static volatile int bagMax = 500;

    // Weight (kg) per category.
    static final Map<String, Double> WT = new HashMap<>();
    static {
        // Categories missing from both lists fall through to 1.0 kg in weightOf.
        String[] light = {"seasonal", "veg", "herbs", "succulents", "hedge"};
        for (String k : light) WT.put(k, 0.5);
        String[] heavy = {"indoor", "flowering", "climbers", "fruit", "trees", "pots", "compost"};
        for (String k : heavy) WT.put(k, 1.0);
        WT.put("palms", 1.5);
        WT.put("aquatic", 1.5);
    }

    // Per-item weights, checked before the category weight.
    static final Map<String, Double> WT_ITEM = new HashMap<>();
    static {
        WT_ITEM.put("Terracotta Pot (Classic)", 1.0);
        WT_ITEM.put("Terracotta Bowl", 2.0);
        WT_ITEM.put("Cement Pot", 4.0);
        WT_ITEM.put("Plastic Nursery Pot", 0.2);
        WT_ITEM.put("Ceramic Glazed Pot", 2.0);
        WT_ITEM.put("Hanging Pot", 0.5);
        WT_ITEM.put("Grow Bag", 0.2);
        WT_ITEM.put("Self-Watering Pot", 0.5);
        WT_ITEM.put("Janki Jaivik Enriched Mixture (1 kg)", 1.0);
        WT_ITEM.put(BAG, 50.0);
    }

    // Net weight of one plant/product, in kg.
    static double weightOf(Data.Plant p) {
        // The exact product name wins over the category, and a product found in neither map weighs
        // 1.0 kg.
        Double it = WT_ITEM.get(p.en); if (it != null) return it;
        Double w = WT.get(p.cat); return w != null ? w : 1.0;
    }

    // Pin -> {lat,lng}, loaded at runtime from assets/pins.json.
    private static volatile Map<String, double[]> pins;
    /**
     * Guarded by the class lock together with waiting. It is true while a loader thread runs, so
     * repeated calls queue their callbacks instead of starting a second load.
     */
    private static boolean loading;
    private static final List<Runnable> waiting = new ArrayList<>();

    static boolean ready() { return pins != null; }

    // Load pins off the UI thread; run() fires (on whatever thread finished) once ready.
    static void ensure(Context ctx, Runnable run) {
        synchronized (Delivery.class) {
            // Once loaded, the callback runs at once on the caller's thread, while the class lock
            // is still held.
            if (pins != null) { run.run(); return; }
            waiting.add(run);
            if (loading) return;
            loading = true;
        }
        new Thread(() -> {
            Map<String, double[]> m = new HashMap<>();
            try {
                // Expects an object that maps each pin to a two-element [lat, lng] array; entries
                // of any other shape are skipped.
                JSONObject o = new JSONObject(Data.read(ctx.getAssets().open("pins.json")));
                for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String pin = it.next();
                    JSONArray a = o.optJSONArray(pin);
                    if (a != null && a.length() == 2) m.put(pin, new double[]{a.optDouble(0), a.optDouble(1)});
                }
            } catch (Exception e) { /* a missing or bad file leaves the table empty */ }
            List<Runnable> todo;
            synchronized (Delivery.class) {
                // Even an empty map is published, and a non-null pins means ensure never loads
                // again, so after a failed read every km call returns -1.
                pins = m; loading = false;
                // Callbacks are copied and run outside the lock. Any ensure call that arrives
                // afterwards sees pins already set and runs its callback directly.
                todo = new ArrayList<>(waiting); waiting.clear();
            }
            for (Runnable r : todo) r.run();
        }).start();
    }

    // Straight-line distance to the pincode * ROAD, or -1 if the pincode is unknown.
    // A pin missing exact coords falls back to the centroid of the known pins sharing
    // its first 4 (then 3) digits.
    static double km(String pin) {
        Map<String, double[]> m = pins;
        // Also returns -1 before ensure has finished, because pins is still null then.
        if (m == null || pin == null || pin.length() != 6) return -1;
        double[] c = m.get(pin);
        if (c == null) c = near(m, pin);
        if (c == null) return -1;
        // Haversine formula: h is the squared half-chord between origin and target, and 12742 km
        // is Earth's mean diameter, so 12742 × asin(√h) is the great-circle distance before ROAD
        // scales it.
        double la = Math.toRadians(c[0] - FROM_LAT), lo = Math.toRadians(c[1] - FROM_LNG);
        double h = Math.sin(la / 2) * Math.sin(la / 2) + Math.cos(Math.toRadians(FROM_LAT))
                * Math.cos(Math.toRadians(c[0])) * Math.sin(lo / 2) * Math.sin(lo / 2);
        return 12742 * Math.asin(Math.sqrt(h)) * ROAD;
    }

    private static double[] near(Map<String, double[]> m, String pin) {
        // Example: a missing "800020" first averages all pins starting with "8000", and only if
        // none exist, those starting with "800". The result is the plain mean of their lat and lng
        // values.
        for (int len = 4; len >= 3; len--) {
            String pre = pin.substring(0, len);
            double la = 0, lo = 0; int n = 0;
            for (Map.Entry<String, double[]> e : m.entrySet())
                if (e.getKey().startsWith(pre)) { la += e.getValue()[0]; lo += e.getValue()[1]; n++; }
            if (n > 0) return new double[]{la / n, lo / n};
        }
        return null;
    }

    // Slabs for a value: ceil(value/unit), minimum 1, with a float guard on whole multiples.
    private static int slabs(double v, double unit) {
        // Example with unit 1: 2.5 kg gives 3 slabs, and exactly 2.0 gives 2 because 2 − 1e-9
        // still ceils to 2. Any value at or below zero, including km = -1, still counts as 1 slab.
        return Math.max(1, (int) Math.ceil(v / unit - 1e-9));
    }

    // base × weightSlabs × distanceSlabs, capped at max; each bag adds its own charge,
    // capped at bagMax.
    static int charge(double km) {
        // Walks the whole catalogue and asks Cart for each quantity, so only items present in
        // Data.plants are ever charged.
        double kg = 0; int bags = 0;
        for (Data.Plant p : Data.plants) {
            int q = Cart.qty(p.en);
            if (q == 0) continue;
            // Bags are counted apart from the weighed items.
            if (BAG.equals(p.en)) bags += q; else kg += q * weightOf(p);
        }
        int t = 0;
        // Example with the defaults: 2.5 kg to 250 km is 100 × 3 × 2 = 600, capped to 500. An
        // unknown pincode (km = -1) is charged as one distance slab.
        if (kg > 0)   t += Math.min(max, base * slabs(kg, kgUnit) * slabs(km, kmUnit));
        // Bags always count as 50 kg, whatever WT_ITEM says. The capped per-bag fee is then
        // multiplied by the bag count, so three bags cost 1500 with the defaults.
        if (bags > 0) t += Math.min(bagMax, base * slabs(50, kgUnit) * slabs(km, kmUnit)) * bags;
        return t;
    }
}
