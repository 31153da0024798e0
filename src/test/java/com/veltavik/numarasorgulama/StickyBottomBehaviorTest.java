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

/** The consent screen's accept button follows the end of the text, never below the bottom. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h240dp-xhdpi")
public class StickyBottomBehaviorTest {

    @Test
    public void acceptButtonFollowsTheEndOfTheText() {
        Policy policy = Robolectric.buildActivity(Policy.class).setup().get();
        NestedScrollView scroll = policy.findViewById(R.id.policy_scroll);
        View layout = (View) scroll.getParent();
        View button = policy.acceptButton;
        int[] layoutInWindow = new int[2];
        layout.getLocationInWindow(layoutInWindow);
        // The manifest's theme puts an action bar above the layout.
        assertTrue(policy.getSupportActionBar().isShowing() && layoutInWindow[1] > 0);
        int lowest = layout.getHeight() - button.getHeight();

        scrollBy(scroll, 0);
        assertTrue(anchorTop(policy) > lowest);
        assertEquals(lowest, button.getY(), 0.5);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) button.getLayoutParams()).leftMargin);

        // The end of the text comes just into view: the button leaves the bottom with it.
        scrollBy(scroll, anchorTop(policy) - lowest + 10);
        assertEquals(lowest - 10, anchorTop(policy));
        assertEquals(lowest - 10, button.getY(), 0.5);

        scrollBy(scroll, 100000);
        assertEquals(anchorTop(policy), button.getY(), 0.5);
        assertTrue(button.getY() + button.getHeight() <= layout.getHeight());
        // app:stickyMargin="16dp"
        assertEquals(Math.round(16 * policy.getResources().getDisplayMetrics().density),
                ((ViewGroup.MarginLayoutParams) button.getLayoutParams()).rightMargin);
    }

    /** The top of the anchor at the end of the text, inside the CoordinatorLayout. */
    private static int anchorTop(Policy policy) {
        int[] anchor = new int[2];
        int[] layout = new int[2];
        policy.findViewById(R.id.policy_end).getLocationInWindow(anchor);
        ((View) policy.acceptButton.getParent()).getLocationInWindow(layout);
        return anchor[1] - layout[1];
    }

    private static void scrollBy(NestedScrollView scroll, int dy) {
        scroll.scrollBy(0, dy);
        scroll.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
        scroll.dispatchNestedPreScroll(0, 1, new int[2], null, ViewCompat.TYPE_TOUCH);
    }
}
