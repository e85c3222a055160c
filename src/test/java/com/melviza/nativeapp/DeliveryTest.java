package com.melviza.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {

    @Before public void setUp() {
        Cart.items.clear();
        Data.load(RuntimeEnvironment.getApplication());
    }

    @Test public void km() throws Exception {
        Field pins = Delivery.class.getDeclaredField("pins");
        pins.setAccessible(true);
        pins.set(null, null);
        assertEquals(-1, Delivery.km("848101"), 0);   // not loaded yet
        CountDownLatch done = new CountDownLatch(1);
        Delivery.ensure(RuntimeEnvironment.getApplication(), done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(1.85, Delivery.km("848101"), 0.01);
        assertEquals(43.14, Delivery.km("846009"), 0.01);   // centroid of 846001 and 846004
        assertEquals(17.93, Delivery.km("848999"), 0.01);   // centroid of the three 848 pins
        assertEquals(-1, Delivery.km("123456"), 0);
        assertEquals(-1, Delivery.km("84810"), 0);
    }

    static void add(String en, int n) { for (int i = 0; i < n; i++) Cart.add(en); }

    @Test public void charge() {
        assertEquals(0, Delivery.charge(50));
        add("Tulsi (Holy Basil)", 2);             // 0.5 kg each: 1.0 kg is one slab
        assertEquals(100, Delivery.charge(50));
        assertEquals(100, Delivery.charge(200));  // 200 km is exactly one slab
        assertEquals(200, Delivery.charge(200.5));
        assertEquals(100, Delivery.charge(-1));   // unknown pin: one slab
        add("Coco Moss Stick", 1);                // no weight listed: 1.0 kg
        assertEquals(200, Delivery.charge(50));
        add("Terracotta Bowl", 1);                // WT_ITEM's 2.0 kg, not pots' 1.0
        assertEquals(400, Delivery.charge(50));
        assertEquals(500, Delivery.charge(250));  // 4 x 2 slabs, capped at max
        add(Delivery.BAG, 3);                     // 400 + each bag apart at bagMax
        assertEquals(1900, Delivery.charge(50));
        Cart.items.clear();
        add(Delivery.BAG, 1);
        assertEquals(500, Delivery.charge(50));
    }
}
