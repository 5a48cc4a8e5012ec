/*
 * Template for the SDK's screens: onCreate calls the subclass's setContentView, looks up the back
 * button, then runs initializeViews and initializeData in that order.
 */
package com.garlator.dyrz.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.garlator.dyrz.utils.MResource;

/**
 * The SDK's screens: each sets its layout (which includes the title bar dyrz_title), then its
 * views, then its data.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected View left_back_btn;

    protected abstract void setContentView();

    protected abstract void initializeViews();

    protected abstract void initializeData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // Null when the layout has no left_back_btn; nothing here attaches a click handler to it.
        left_back_btn = findViewById(MResource.getIdByName(this, "id", "left_back_btn"));
        initializeViews();
        initializeData();
    }

    /**
     * Needs a TextView named title_text in the layout, or this throws.
     */
    protected void showTitle(String title) {
        ((TextView) findViewById(MResource.getIdByName(this, "id", "title_text"))).setText(title);
    }

    protected void finishActivity() {
        finish();
    }
}
