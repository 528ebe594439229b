/*
 * Translates the integer style codes of the layout layer into Yoga enums, and one enum back, and
 * parses Yoga value strings. Each converter is a plain switch over fixed codes. An unknown code
 * never throws; it falls back to the default in the method's last return, so bad input changes the
 * layout quietly instead of failing.
 */
package com.dorrobex.layout.style;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.YogaValue;
import com.facebook.yoga.YogaWrap;

public class YogaStyleMapper {

	/**
	 * Codes 0 to 3 map to row, row-reverse, column and column-reverse; any other code, negatives
	 * included, gives COLUMN.
	 */
	public static YogaFlexDirection toFlexDirection(int direction) {

		switch (direction) {
		case 0:
			return YogaFlexDirection.ROW;
		case 1:
			return YogaFlexDirection.ROW_REVERSE;
		case 2:
			return YogaFlexDirection.COLUMN;
		case 3:
			return YogaFlexDirection.COLUMN_REVERSE;
		default:
			break;
		}
		return YogaFlexDirection.COLUMN;
	}

	/**
	 * Inverse of toPositionType for its three codes. A null type throws NullPointerException from
	 * the enum switch, and any other constant gives 1, the RELATIVE code.
	 */
	public static final int positionTypeToInt(YogaPositionType type) {

		switch (type) {
		case STATIC:
			return 0;
		case RELATIVE:
			return 1;
		case ABSOLUTE:
			return 2;
		}
		
		return 1;
	}
	
	/**
	 * Unknown codes give RELATIVE, the value positionTypeToInt also falls back to, so converting a
	 * code and back always ends at 0, 1 or 2.
	 */
	public static final YogaPositionType toPositionType(int type) {
		
		switch (type) {
		case 0:
			return YogaPositionType.STATIC;
		case 1:
			return YogaPositionType.RELATIVE;
		case 2:
			return YogaPositionType.ABSOLUTE;
		}
		
		return YogaPositionType.RELATIVE;
	}
	
	/**
	 * Only code 1 hides the node; every other code gives FLEX.
	 */
	public static final YogaDisplay toDisplay(int display) {
		switch (display) {
		case 0:
			return YogaDisplay.FLEX;
		case 1:
			return YogaDisplay.NONE;
		}
		return YogaDisplay.FLEX;
	}
	
	public static final YogaOverflow toOverflow(int overflow) {
		switch (overflow) {
		case 0:
			return YogaOverflow.VISIBLE;
		case 1:
			return YogaOverflow.HIDDEN;
		case 2:
			return YogaOverflow.SCROLL;
		}
		return YogaOverflow.VISIBLE;
	}
	
	/**
	 * Here -1 means AUTO, and codes other than -1, 0, 1, 2 and 4 give FLEX_START.
	 */
	public static final YogaAlign toAlignSelf(int selfAlign) {
		switch (selfAlign) {
		case -1:
			return YogaAlign.AUTO;
		case 0:
			return YogaAlign.FLEX_START;
		case 1:
			return YogaAlign.FLEX_END;
		case 2:
			return YogaAlign.CENTER;
		case 4:
			return YogaAlign.STRETCH;
		}
		return YogaAlign.FLEX_START;
	}
	
	/**
	 * 
	 * @param align 
	 * 	0: flex-start
		1: flex-end
		2: center
		3: base-line
		4: stretch
		5: auto
	 */
	public static YogaAlign toAlignItems(int align) {
		// Any code outside 0 to 5 gives FLEX_START.
		switch (align) {
		case 0:
			return YogaAlign.FLEX_START;
		case 1:
			return YogaAlign.FLEX_END;
		case 2:
			return YogaAlign.CENTER;
		case 3:
			return YogaAlign.BASELINE;
		case 4:
			return YogaAlign.STRETCH;
		case 5:
			return YogaAlign.AUTO;
		}
		return YogaAlign.FLEX_START;
	}
	
	/**
	 *  0: flex-start
		1: flex-end
		2: center
		3: space-between
		4: space-around
		5: space-evenly
	 */
	public static YogaJustify toJustifyContent(int justify) {
		// Any code outside 0 to 5 gives FLEX_START.
		switch (justify) {
		case 0:
			return YogaJustify.FLEX_START;
		case 1:
			return YogaJustify.FLEX_END;
		case 2:
			return YogaJustify.CENTER;
		case 3:
			return YogaJustify.SPACE_BETWEEN;
		case 4:
			return YogaJustify.SPACE_AROUND;
		case 5:
		    return YogaJustify.SPACE_EVENLY;
		}
		return YogaJustify.FLEX_START;
	}
	
	/**
	 * 0: flex-start
		1: flex-end
		2: center
		3: space-between
		4: space-around
		5: stretch
		6: auto
	 */
	public static YogaAlign toAlignContent(int contentAlign) {
		
		// Unlike toAlignItems, codes 3 and 4 here mean space-between and space-around, and AUTO
		// moves to code 6; unknown codes give FLEX_START.
		switch (contentAlign) {
		case 0:
			return YogaAlign.FLEX_START;
		case 1:
			return YogaAlign.FLEX_END;
		case 2:
			return YogaAlign.CENTER;
		case 3:
			return YogaAlign.SPACE_BETWEEN;
		case 4:
			return YogaAlign.SPACE_AROUND;
		case 5:
			return YogaAlign.STRETCH;
		case 6:
			return YogaAlign.AUTO;
		}
		
		return YogaAlign.FLEX_START;
	}
	
	public static YogaValue parseValue(String value) {
		return YogaValue.parse(value);
	}
	
	/**
	 * Keeps only the numeric part of the parsed value and drops its unit, so "50%" yields 50.
	 */
	public static float parseFloat(String value) {
		YogaValue v = YogaValue.parse(value);
		return v.value;
	}
	
	/**
	 *  0: no-wrap
		1: wrap
		2: wrap-reverse
	 */
	public static YogaWrap toWrap(int wrap) {
		
		// Any code outside 0 to 2 gives NO_WRAP.
		switch (wrap) {
		case 0:
			return YogaWrap.NO_WRAP;
		case 1:
			return YogaWrap.WRAP;
		case 2:
			return YogaWrap.WRAP_REVERSE;
		}
		
		return YogaWrap.NO_WRAP;
	}

}
