package org.fenvatro.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

public class ReviewTest extends AppTest {

    /** The form's review screen, as the form list's Review action opens it, with its list loaded. */
    static ReviewActivity review(MainActivity main) throws Exception {
        Intent intent = new Intent(main, ReviewActivity.class);
        intent.putExtra("FORM_ID", FULL_FORM);
        intent.putExtra("FORM_TITLE", "Household survey");
        ReviewActivity review = start(ReviewActivity.class, intent);
        waitFor(() -> ((ListView) review.findViewById(R.id.list_records)).getAdapter() != null);
        return review;
    }
}
