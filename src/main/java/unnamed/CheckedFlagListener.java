package unnamed;

import android.widget.CompoundButton;

import i.k.b.f_2;
import i.k.b.h_2;

/**
 * Casts target by mode without checking: modes 0 and 1 need an h_2 whose e is a boolean array of
 * at least two entries, modes 2 to 4 need an f_2.
 */
public final class CheckedFlagListener implements CompoundButton.OnCheckedChangeListener {

    // Selects which holder and which slot receive the checked state.
    public final int mode;
    public final Object target;

    public CheckedFlagListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (mode) {
            case 0:
                ((boolean[]) ((h_2) target).e)[0] = isChecked;
                break;
            case 1:
                ((boolean[]) ((h_2) target).e)[1] = isChecked;
                break;
            case 2:
                ((f_2) target).e = isChecked;
                break;
            case 3:
                ((f_2) target).e = isChecked;
                break;
            case 4:
                ((f_2) target).e = isChecked;
                break;
            default:
                // Any mode outside 0 to 4 throws a NullPointerException.
                throw null;
        }
    }
}
