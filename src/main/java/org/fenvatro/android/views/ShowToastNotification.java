/*
 * Shows long-duration toasts for a given Context, one method pinned to the top left of the screen
 * and the other to the bottom left.
 */
package org.fenvatro.android.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ShowToastNotification {

    Context context;

    public ShowToastNotification(Context context) {
        this.context = context;

    }

    /**
     * Gravity top-left with zero offsets places the toast at the screen corner.
     */
    public void ShowMessage(String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
        toast.show();
    }

    /**
     * Same as ShowMessage except that the toast sits at the bottom left.
     */
    public void ShowDeleteMessage(String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM | Gravity.LEFT, 0, 0);
        toast.show();

    }


}
