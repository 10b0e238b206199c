package org.fenvatro.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Has no layout and no behaviour beyond the base Activity.
 */
public class TestUIActivity extends Activity {
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
