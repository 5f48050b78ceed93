package com.evremex.systems.rentcafe.resident.views;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Setup of biometric sign-in, titled by bundle_key_fragment_title when given. So far it offers
 * only to leave the setup for later.
 */
public class FingerprintActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getExtras() != null ? getIntent().getExtras().getString("bundle_key_fragment_title") : null;

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);

        TextView titleLabel = new TextView(this);
        titleLabel.setText(title != null && !title.isEmpty() ? title : getString(R.string.menu_biometric_setup));
        content.addView(titleLabel);

        Button notNow = new Button(this);
        notNow.setText(R.string.biometric_not_now);
        notNow.setOnClickListener(v -> finish());
        content.addView(notNow);

        setContentView(content);
    }
}
