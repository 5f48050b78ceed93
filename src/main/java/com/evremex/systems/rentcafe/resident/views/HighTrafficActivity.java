/*
 * Offers two choices, a payment or a maintenance request, as full-width buttons in a padded
 * column. Each button calls finishWithOption, which puts the option's enum name under
 * HomeActivity.BUNDLE_KEY_HIGH_TRAFFIC_OPTION and finishes with RESULT_OK.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.views.redesign.HomeActivity;

/**
 * The high-traffic choice shown over the home screen: make a payment or a maintenance request.
 * The choice is returned with RESULT_OK as a Common.HighTrafficOption name in
 * bundle_key_high_traffic_option; Back returns RESULT_CANCELED.
 */
public class HighTrafficActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // 16dp in pixels, truncated: at density 3.0 this is 48px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);

        Button payment = new Button(this);
        payment.setText(R.string.menu_payments_make_a_payment);
        payment.setOnClickListener(v -> finishWithOption(Common.HighTrafficOption.Payment));
        content.addView(payment, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button workOrder = new Button(this);
        workOrder.setText(R.string.menu_wo_new);
        workOrder.setOnClickListener(v -> finishWithOption(Common.HighTrafficOption.WorkOrder));
        content.addView(workOrder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(content);
    }

    private void finishWithOption(Common.HighTrafficOption option) {
        Intent data = new Intent();
        // The constant's name, not the enum, is sent, so renaming a HighTrafficOption constant
        // changes the value the home screen receives.
        data.putExtra(HomeActivity.BUNDLE_KEY_HIGH_TRAFFIC_OPTION, option.name());
        setResult(RESULT_OK, data);
        finish();
    }
}
