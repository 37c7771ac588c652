/*
 * Dialog click listener with an empty body; callers pass the static shared instance instead of
 * building new ones.
 */
package app.graph2;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    /**
     * No fields, so sharing one instance across dialogs carries no state.
     */
    public static final DismissClickListener instance = new DismissClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
