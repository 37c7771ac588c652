/*
 * Does nothing when a dialog button is clicked; the one shared instance serves wherever a listener
 * is required.
 */
package app.graph2;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    /**
     * Stateless, so one instance can be shared by every dialog.
     */
    public static final CancelClickListener instance = new CancelClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
