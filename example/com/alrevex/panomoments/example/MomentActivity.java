/*
 * Builds a PanoMoment.Identifier from the launching Intent's extras and shows a PanoMomentView for
 * it as the activity's whole content.
 */
package com.alrevex.panomoments.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alrevex.panomoments.core.PanoMoment;
import com.alrevex.panomoments.view.PanoMomentView;

/** An app's part: shows a PanoMomentView for the moment that its Intent names. */
public class MomentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        PanoMoment.Identifier identifier = new PanoMoment.Identifier();
        identifier.public_api_key = intent.getStringExtra("public_api_key");
        identifier.private_api_key = intent.getStringExtra("private_api_key");
        identifier.momentID = intent.getStringExtra("moment_id");
        // Absent extras leave the string fields null and quality 0.
        identifier.quality = intent.getIntExtra("quality", 0);
        // The view is the only child of android.R.id.content, where the example and the view test
        // look it up.
        setContentView(new PanoMomentView(this, identifier));
    }
}
