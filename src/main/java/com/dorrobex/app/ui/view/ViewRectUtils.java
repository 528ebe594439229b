package com.dorrobex.app.ui.view;

import android.graphics.Rect;
import android.view.View;

import com.dorrobex.app.util.DimensionUtils;
import com.dorrobex.app.ui.json.JsonObjectMap;
import com.co188.R;

public class ViewRectUtils {
	
	/**
	 * Keyed by a resource id, apart from the view's plain tag; anything other than a String stored
	 * under that key makes this cast throw ClassCastException.
	 */
	public static final String getViewTag(View view) {
		return (String) view.getTag(R.color.translucent);
	}
	
	public static final void setViewTag(View view, String tag) {
		view.setTag(R.color.translucent, tag);
	}

	/**
	 * Size is the visible, clipped part, but x and y are the whole view's top-left in its window,
	 * so right and bottom add the visible size to that corner. Each value is converted to dp on
	 * its own.
	 */
	public static Object getVisibleRectInfo(View what) {

		Rect rect = new Rect();
		what.getLocalVisibleRect(rect);

		int w = rect.width();
		int h = rect.height();

		int w2 = DimensionUtils.pxToDp(w);
		int h2 = DimensionUtils.pxToDp(h);

		int[] loc = new int[2];
		what.getLocationInWindow(loc);

		int x = loc[0];
		int y = loc[1];

		int x2 = DimensionUtils.pxToDp(x);
		int y2 = DimensionUtils.pxToDp(y);

		JsonObjectMap map = new JsonObjectMap();
		map.put("x", x2);
		map.put("y", y2);
		map.put("left", x2);
		map.put("top", y2);
		map.put("right", x2 + w2);
		map.put("bottom", y2 + h2);
		map.put("width", w2);
		map.put("height", h2);

		return map;
	}

}
