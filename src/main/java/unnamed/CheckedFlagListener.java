package unnamed;

import android.widget.CompoundButton;

import kotlin.jvm.internal.Ref;

/**
 * Casts target by mode without checking: modes 0 and 1 need an ObjectRef whose element is a
 * boolean array of at least two entries, modes 2 to 4 need a BooleanRef.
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
                ((boolean[]) ((Ref.ObjectRef) target).element)[0] = isChecked;
                break;
            case 1:
                ((boolean[]) ((Ref.ObjectRef) target).element)[1] = isChecked;
                break;
            case 2:
                ((Ref.BooleanRef) target).element = isChecked;
                break;
            case 3:
                ((Ref.BooleanRef) target).element = isChecked;
                break;
            case 4:
                ((Ref.BooleanRef) target).element = isChecked;
                break;
            default:
                // Any mode outside 0 to 4 throws a NullPointerException.
                throw null;
        }
    }
}
