/*
 * Holds only a package-visible Context field and has no behavior.
 */
package org.fenvatro.android.views;

import android.content.Context;

public class AlertDialog {
    Context _context;
}
