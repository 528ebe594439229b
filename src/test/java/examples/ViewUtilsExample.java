/*
 * Prints what ViewRectUtils and YogaStyleMapper give for a real laid-out view, and for codes and a
 * value read from system properties. The view is set to 300 x 200 px at xhdpi, so unless it is
 * clipped, its rect comes out as 150 x 100 dp.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dorrobex.app.ui.view.ViewRectUtils;
import com.dorrobex.layout.style.YogaStyleMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Part A: mvn test -Dtest=ViewUtilsExample -Dcodes=0,3,9 -Dvalue=50% */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ViewUtilsExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(300, 200));
        // Lets layout run so the view has its size and position before the rect is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewRectUtils.setViewTag(view, "example");
        System.out.println("tag: " + ViewRectUtils.getViewTag(view));
        System.out.println("visible rect in dp (300 x 200 px at density 2): " + ViewRectUtils.getVisibleRectInfo(view));
        // -Dcodes is a comma-separated list, 0,1,2 by default. Spaces around each code are
        // trimmed, and a non-number throws NumberFormatException.
        for (String text : System.getProperty("codes", "0,1,2").split(",")) {
            int code = Integer.parseInt(text.trim());
            // Every mapper gets the same code, so one line shows how each table reads it,
            // including the fallback for codes that table lacks.
            System.out.println(code + ": flexDirection " + YogaStyleMapper.toFlexDirection(code)
                    + ", positionType " + YogaStyleMapper.toPositionType(code) + ", display " + YogaStyleMapper.toDisplay(code)
                    + ", overflow " + YogaStyleMapper.toOverflow(code) + ", alignSelf " + YogaStyleMapper.toAlignSelf(code)
                    + ", alignItems " + YogaStyleMapper.toAlignItems(code) + ", justifyContent " + YogaStyleMapper.toJustifyContent(code)
                    + ", alignContent " + YogaStyleMapper.toAlignContent(code) + ", wrap " + YogaStyleMapper.toWrap(code));
        }
        String value = System.getProperty("value", "50%");
        System.out.println(value + ": parseValue " + YogaStyleMapper.parseValue(value) + ", parseFloat " + YogaStyleMapper.parseFloat(value));
    }
}
