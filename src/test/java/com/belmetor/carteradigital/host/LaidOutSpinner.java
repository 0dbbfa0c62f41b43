package com.belmetor.carteradigital.host;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * A spinner tells its listener of a new selection at its next layout, as on a device (Robolectric's
 * ShadowAbsSpinner tells it at once, before the screen that set it has made its other views).
 */
@Implements(AbsSpinner.class)
public class LaidOutSpinner extends ShadowAbsSpinner {
    @RealObject AbsSpinner spinner;

    @Implementation
    protected void setSelection(int position) {
        Reflector.reflector(Selection.class, spinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface Selection {
        @Direct void setSelection(int position);
    }
}
