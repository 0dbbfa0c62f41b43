package com.belmetor.carteradigital.libs;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewManagerTest {

    @Test
    public void sizesChildrenAsPercentagesOfTheMeasuredContainer() {
        LinearLayout container = new LinearLayout(RuntimeEnvironment.getApplication());
        container.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));

        LinearLayout.LayoutParams params = new ViewManager(container.getContext(), container).getLayoutParams(10, 20, 50);

        assertEquals(500, params.width);
        assertEquals(100, params.leftMargin);
        assertEquals(100, params.topMargin);
    }
}
