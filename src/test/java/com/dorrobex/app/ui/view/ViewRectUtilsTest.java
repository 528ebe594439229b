/*
 * Robolectric tests of ViewRectUtils at xhdpi, where density is 2. They check that its own tag
 * lives beside the plain View tag, and that the visible rect comes back as a map of dp values
 * clipped to the parent's bounds.
 */
package com.dorrobex.app.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ViewRectUtilsTest {

    @Test
    public void tagIsKeptApartFromThePlainTag() {
        View view = new View(Robolectric.buildActivity(Activity.class).get());
        view.setTag("plain");
        // setViewTag must leave the plain tag set just above in place, which the second assertion
        // checks.
        ViewRectUtils.setViewTag(view, "keyed");
        assertEquals("keyed", ViewRectUtils.getViewTag(view));
        assertEquals("plain", view.getTag());
    }

    @Test
    public void visibleRectIsInDpAndClipped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        FrameLayout box = new FrameLayout(activity);
        View view = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 100);
        params.leftMargin = 140;
        params.topMargin = 60;
        box.addView(view, params);
        root.addView(box, new FrameLayout.LayoutParams(240, 400));
        activity.setContentView(root);
        // Runs pending main-looper work so the views are measured and laid out before their window
        // location is read.
        shadowOf(Looper.getMainLooper()).idle();
        int[] origin = new int[2];
        // The root's window origin is the base: the box sits at the root's top-left, and the view
        // sits at margins 140 and 60 inside the box.
        root.getLocationInWindow(origin);

        Map<?, ?> info = (Map<?, ?>) ViewRectUtils.getVisibleRectInfo(view);

        // density 2: 100 px of the view's 200 are inside the 240 px box
        int x = Math.round((origin[0] + 140) / 2f);
        int y = Math.round((origin[1] + 60) / 2f);
        assertEquals(x, info.get("x"));
        assertEquals(y, info.get("top"));
        // The view spans 140 to 340 px, but the box ends at 240, so 100 px are left, which is 50
        // dp at density 2. Its height of 100 px fits inside the 400 px box and is also 50 dp.
        assertEquals(50, info.get("width"));
        assertEquals(50, info.get("height"));
        assertEquals(x + 50, info.get("right"));
        assertEquals(y + 50, info.get("bottom"));
    }
}
