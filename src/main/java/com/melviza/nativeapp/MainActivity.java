/*
 * The start: the catalogue as a scrolling list, a row per product with its image, its name, its
 * quantity in the cart and an Add button; under it the pincode field and the delivery charge.
 * Views are built in code.
 */
package com.melviza.nativeapp;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MainActivity extends Activity {

    // Thumbnail width in px.
    static final int THUMB = 96;

    LinearLayout list;
    EditText pin;
    Button ask;
    TextView out;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Img.init(this);
        Data.load(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (Data.Plant p : Data.plants) {
            LinearLayout row = new LinearLayout(this);
            ImageView img = new ImageView(this);
            Img.load(img, p.img, THUMB);
            row.addView(img, new LinearLayout.LayoutParams(THUMB, THUMB));
            TextView name = new TextView(this); name.setText(p.en);
            row.addView(name, new LinearLayout.LayoutParams(0, THUMB, 1));
            TextView qty = new TextView(this); qty.setText(String.valueOf(Cart.qty(p.en)));
            row.addView(qty);
            Button add = new Button(this); add.setText("Add");
            add.setOnClickListener(v -> qty.setText(String.valueOf(Cart.add(p.en))));
            row.addView(add);
            list.addView(row);
        }
        pin = new EditText(this);
        pin.setHint("Pincode"); pin.setInputType(InputType.TYPE_CLASS_NUMBER);
        ask = new Button(this); ask.setText("Delivery charge");
        out = new TextView(this);
        // ensure may call back on its loader thread: the result is shown on the UI thread.
        ask.setOnClickListener(v -> {
            String p = pin.getText().toString().trim();
            Delivery.ensure(this, () -> runOnUiThread(() -> show(p)));
        });
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(list); page.addView(pin); page.addView(ask); page.addView(out);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
    }

    private void show(String p) {
        double km = Delivery.km(p);
        out.setText((km < 0 ? "Unknown pincode" : Math.round(km) + " km")
                + ", delivery \u20b9" + Delivery.charge(km));
    }
}
