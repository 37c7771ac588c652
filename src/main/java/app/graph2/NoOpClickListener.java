package app.graph2;

import android.content.DialogInterface;

/**
 * Shared stateless handler for a dialog button that has no action.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {
    public static final NoOpClickListener instance = new NoOpClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
