package com.veltavik.numarasorgulama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J18: the consent screen's accept button follows the end of the text, never below the bottom. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp")
public class StickyBottomBehaviorTest {

    @Test
    public void acceptButtonFollowsTheEndOfTheText() {
        Policy policy = Robolectric.buildActivity(Policy.class).setup().get();
        NestedScrollView scroll = policy.findViewById(R.id.policy_scroll);
        View end = policy.findViewById(R.id.policy_end);
        View button = policy.acceptButton;
        int lowest = ((View) button.getParent()).getBottom() - button.getHeight();
        int[] anchor = new int[2];

        scrollBy(scroll, 0);
        end.getLocationInWindow(anchor);
        assertTrue(anchor[1] > lowest);
        assertEquals(lowest, button.getY(), 0.5);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) button.getLayoutParams()).leftMargin);

        scrollBy(scroll, 100000);
        end.getLocationInWindow(anchor);
        assertTrue(anchor[1] < lowest);
        assertEquals(anchor[1], button.getY(), 0.5);
        // app:stickyMargin="16dp"
        assertEquals(Math.round(16 * policy.getResources().getDisplayMetrics().density),
                ((ViewGroup.MarginLayoutParams) button.getLayoutParams()).rightMargin);
    }

    private static void scrollBy(NestedScrollView scroll, int dy) {
        scroll.scrollBy(0, dy);
        scroll.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
        scroll.dispatchNestedPreScroll(0, 1, new int[2], null, ViewCompat.TYPE_TOUCH);
    }
}
