/*
 * The shopping cart: how many of each product, keyed by the product name (Data.Plant.en).
 */
package com.melviza.nativeapp;

import java.util.HashMap;
import java.util.Map;

// Item quantities in the cart.
final class Cart {

    static final Map<String, Integer> items = new HashMap<>();

    static synchronized int qty(String en) { Integer q = items.get(en); return q != null ? q : 0; }

    // Adds one of the item and returns its new quantity.
    static synchronized int add(String en) { int q = qty(en) + 1; items.put(en, q); return q; }
}
