/*
 * Table tests for YogaStyleMapper, which turns small integer codes into Yoga enums and style
 * strings into Yoga values. Each to* method is driven through a helper that maps a list of codes
 * in order, so an array of expected enums lines up, position by position, with the codes given.
 * Separate tests pin the fallback each mapper gives for an unknown code, the round trip of
 * position type through its int code, and the parsing of plain, percent and auto values.
 */
package com.dorrobex.layout.style;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.YogaUnit;
import com.facebook.yoga.YogaValue;
import com.facebook.yoga.YogaWrap;

import java.util.function.IntFunction;

import org.junit.Test;

public class YogaStyleMapperTest {

    /**
     * Applies the mapper to each code in order. IntFunction lets any static to* method be passed
     * as a method reference, and the Object[] result can be compared with assertArrayEquals.
     */
    private static Object[] map(IntFunction<?> mapper, int... codes) {
        Object[] out = new Object[codes.length];
        for (int i = 0; i < codes.length; i++) {
            out[i] = mapper.apply(codes[i]);
        }
        return out;
    }

    @Test
    public void codesMapAsCommented() {
        assertArrayEquals(new Object[] {YogaFlexDirection.ROW,
                YogaFlexDirection.ROW_REVERSE, YogaFlexDirection.COLUMN, YogaFlexDirection.COLUMN_REVERSE},
                map(YogaStyleMapper::toFlexDirection, 0, 1, 2, 3));
        assertArrayEquals(new Object[] {YogaAlign.FLEX_START, YogaAlign.FLEX_END, YogaAlign.CENTER, YogaAlign.BASELINE,
                YogaAlign.STRETCH, YogaAlign.AUTO}, map(YogaStyleMapper::toAlignItems, 0, 1, 2, 3, 4, 5));
        assertArrayEquals(new Object[] {YogaAlign.FLEX_START, YogaAlign.FLEX_END, YogaAlign.CENTER,
                YogaAlign.SPACE_BETWEEN, YogaAlign.SPACE_AROUND, YogaAlign.STRETCH, YogaAlign.AUTO},
                map(YogaStyleMapper::toAlignContent, 0, 1, 2, 3, 4, 5, 6));
        // Align self is shifted against the other align tables: -1 is AUTO and 0 is FLEX_START.
        // Code 3 is left out here because it is not mapped and falls back, as the next test shows.
        assertArrayEquals(new Object[] {YogaAlign.AUTO, YogaAlign.FLEX_START, YogaAlign.FLEX_END, YogaAlign.CENTER,
                YogaAlign.STRETCH}, map(YogaStyleMapper::toAlignSelf, -1, 0, 1, 2, 4));
        assertArrayEquals(new Object[] {YogaJustify.FLEX_START, YogaJustify.FLEX_END, YogaJustify.CENTER,
                YogaJustify.SPACE_BETWEEN, YogaJustify.SPACE_AROUND, YogaJustify.SPACE_EVENLY},
                map(YogaStyleMapper::toJustifyContent, 0, 1, 2, 3, 4, 5));
        assertArrayEquals(new Object[] {YogaWrap.NO_WRAP, YogaWrap.WRAP, YogaWrap.WRAP_REVERSE},
                map(YogaStyleMapper::toWrap, 0, 1, 2));
        assertArrayEquals(new Object[] {YogaDisplay.FLEX, YogaDisplay.NONE}, map(YogaStyleMapper::toDisplay, 0, 1));
        assertArrayEquals(new Object[] {YogaOverflow.VISIBLE, YogaOverflow.HIDDEN, YogaOverflow.SCROLL},
                map(YogaStyleMapper::toOverflow, 0, 1, 2));
    }

    @Test
    public void unknownCodesFallBack() {
        // Fallbacks differ per mapper: flex direction falls back to COLUMN, not to code 0's ROW,
        // and position type falls back to RELATIVE, not to code 0's STATIC.
        assertEquals(YogaFlexDirection.COLUMN, YogaStyleMapper.toFlexDirection(7));
        assertEquals(YogaPositionType.RELATIVE, YogaStyleMapper.toPositionType(7));
        assertEquals(YogaDisplay.FLEX, YogaStyleMapper.toDisplay(7));
        assertEquals(YogaOverflow.VISIBLE, YogaStyleMapper.toOverflow(7));
        // For align self, 3 has no entry even though 4 gives STRETCH, so both 3 and 7 give
        // FLEX_START.
        assertArrayEquals(new Object[] {YogaAlign.FLEX_START, YogaAlign.FLEX_START},
                map(YogaStyleMapper::toAlignSelf, 3, 7));
        assertEquals(YogaAlign.FLEX_START, YogaStyleMapper.toAlignItems(7));
        assertEquals(YogaAlign.FLEX_START, YogaStyleMapper.toAlignContent(7));
        assertEquals(YogaJustify.FLEX_START, YogaStyleMapper.toJustifyContent(7));
        assertEquals(YogaWrap.NO_WRAP, YogaStyleMapper.toWrap(7));
    }

    @Test
    public void positionTypeGoesBothWays() {
        assertArrayEquals(new Object[] {YogaPositionType.STATIC, YogaPositionType.RELATIVE, YogaPositionType.ABSOLUTE},
                map(YogaStyleMapper::toPositionType, 0, 1, 2));
        // Every enum constant, not only the three coded above, must survive positionTypeToInt
        // followed by toPositionType. A constant that either direction does not handle makes this
        // loop fail.
        for (YogaPositionType type : YogaPositionType.values()) {
            assertEquals(type, YogaStyleMapper.toPositionType(YogaStyleMapper.positionTypeToInt(type)));
        }
    }

    @Test
    public void parsesValues() {
        // A bare number is taken in points and a trailing % as percent. The equality here relies
        // on YogaValue comparing both value and unit.
        assertEquals(new YogaValue(12, YogaUnit.POINT), YogaStyleMapper.parseValue("12"));
        assertEquals(new YogaValue(50, YogaUnit.PERCENT), YogaStyleMapper.parseValue("50%"));
        assertEquals(YogaUnit.AUTO, YogaStyleMapper.parseValue("auto").unit);
        // parseFloat drops the % sign, so "50%" gives 50, not 0.5.
        assertEquals(50f, YogaStyleMapper.parseFloat("50%"), 0f);
    }
}
