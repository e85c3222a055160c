package com.melviza.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity a;

    @Before public void start() {
        Cart.items.clear();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    ViewGroup row(String en) {
        for (int i = 0; i < a.list.getChildCount(); i++) {
            ViewGroup r = (ViewGroup) a.list.getChildAt(i);
            if (((TextView) r.getChildAt(1)).getText().toString().equals(en)) return r;
        }
        throw new AssertionError(en);
    }

    void add(String en, int n) { for (int i = 0; i < n; i++) row(en).getChildAt(3).performClick(); }

    @Test public void showsCatalogueAndAdds() {
        assertEquals(5, Data.plants.size());
        assertEquals(Data.plants.size(), a.list.getChildCount());
        add("Areca Palm", 2);
        assertEquals(2, Cart.qty("Areca Palm"));
        assertEquals("2", ((TextView) row("Areca Palm").getChildAt(2)).getText().toString());
        assertEquals(0, Cart.qty("Tulsi (Holy Basil)"));
    }

    String charge(String pin) throws InterruptedException {
        a.out.setText("");
        a.pin.setText(pin);
        a.ask.performClick();
        for (int i = 0; i < 500 && a.out.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a.out.getText().toString();
    }

    @Test public void showsDistanceAndCharge() throws InterruptedException {
        // 0.5 + 2.0 kg = 3 weight slabs; the bag is charged apart at bagMax.
        add("Tulsi (Holy Basil)", 1);
        add("Terracotta Bowl", 1);
        add(Delivery.BAG, 1);
        // 846004 lies 44.6 km by road: one distance slab, 100 x 3 x 1 + 500.
        assertEquals("45 km, delivery \u20b9800", charge("846004"));
        // New Delhi, 1126 km: six slabs, the weight fee capped at 500, the bag at 500.
        assertEquals("1126 km, delivery \u20b91000", charge("110001"));
        assertEquals("Unknown pincode, delivery \u20b9800", charge("84600"));
    }
}
