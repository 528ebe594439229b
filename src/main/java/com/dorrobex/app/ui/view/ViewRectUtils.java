/*
 * Stores a string on a View under a resource id used as a tag key, and reports the view's box as a
 * JSON-style map in dp. The box's origin is the view's position in its window, and its size is
 * only the part of the view that is visible.
 */
package com.dorrobex.app.ui.view;

import android.graphics.Rect;
import android.view.View;

import com.dorrobex.app.util.DimensionUtils;
import com.dorrobex.app.ui.json.JsonObjectMap;
import com.co188.R;

public class ViewRectUtils {
	
	public static final String getViewTag(View view) {
		return (String) view.getTag(R.color.translucent);
	}
	
	public static final void setViewTag(View view, String tag) {
		view.setTag(R.color.translucent, tag);
	}

	public static Object getVisibleRectInfo(View view) {

		Rect rect = new Rect();
		// getLocalVisibleRect fills the rect in the view's own coordinates, so only its width and
		// height are used; the origin comes from getLocationInWindow instead.
		view.getLocalVisibleRect(rect);

		int w = rect.width();
		int h = rect.height();

		int widthDp = DimensionUtils.pxToDp(w);
		int heightDp = DimensionUtils.pxToDp(h);

		int[] loc = new int[2];
		view.getLocationInWindow(loc);

		int x = loc[0];
		int y = loc[1];

		int xDp = DimensionUtils.pxToDp(x);
		int yDp = DimensionUtils.pxToDp(y);

		JsonObjectMap map = new JsonObjectMap();
		map.put("x", xDp);
		map.put("y", yDp);
		// left and top repeat x and y, and right and bottom add the visible size: x 10dp plus
		// width 50dp gives right 60dp.
		map.put("left", xDp);
		map.put("top", yDp);
		map.put("right", xDp + widthDp);
		map.put("bottom", yDp + heightDp);
		map.put("width", widthDp);
		map.put("height", heightDp);

		return map;
	}

}
