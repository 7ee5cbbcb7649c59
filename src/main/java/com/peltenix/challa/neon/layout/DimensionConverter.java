package com.peltenix.challa.neon.layout;

import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 치수 변환 convert: <dimen> elements (accepts units: dp, dip, pt, px, sp, mm, in)
 */
public class DimensionConverter {

	// regular expression for the dimension units that the parser supports.
	private static final Pattern DIMENSION_PATTERN = Pattern.compile("^\\s*(-?\\d+(\\.\\d+)*)\\s*([a-zA-Z]+)\\s*$");

	// unit name -> TypedValue unit, unmodifiable
	public static final Map<String, Integer> unitTypes = createUnitMap();


	/**
	 * Unit names are looked up in lower case; "dip" and "dp" both map to density-independent
	 * pixels.
	 */
	private static Map<String, Integer> createUnitMap() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put("px", TypedValue.COMPLEX_UNIT_PX);
		map.put("dip", TypedValue.COMPLEX_UNIT_DIP);
		map.put("dp", TypedValue.COMPLEX_UNIT_DIP);
		map.put("sp", TypedValue.COMPLEX_UNIT_SP);
		map.put("pt", TypedValue.COMPLEX_UNIT_PT);
		map.put("in", TypedValue.COMPLEX_UNIT_IN);
		map.put("mm", TypedValue.COMPLEX_UNIT_MM);
		return Collections.unmodifiableMap(map);
	}


	/**
	 * Keyed by the raw string only, so the metrics from the first conversion of a string are
	 * reused for every later call.
	 */
	public static Map<String, Float> dimensionCache = new HashMap<String, Float>();

	public static float toPixels(String dimension, DisplayMetrics displayMetrics) {
		if (dimensionCache.containsKey(dimension)) {
			return dimensionCache.get(dimension);
		}

		DimensionValue dimensionValue = parseDimensionValue(dimension);
		float pixelValue = TypedValue.applyDimension(dimensionValue.unit, dimensionValue.value, displayMetrics);

		dimensionCache.put(dimension, pixelValue);
		return pixelValue;
	}

	public static int toPixelsRelative(String dimension, DisplayMetrics displayMetrics, ViewGroup parentView, boolean isHorizontal) {
		int pixels;

		// Percentages use the parent's measured size and are not cached; an unmeasured parent
		// gives 0. "50%" of a 300 px width gives 150.
		if (dimension.endsWith("%")) {
			float percentage = Float.parseFloat(dimension.substring(0, dimension.length() - 1)) / 100;

			int base = isHorizontal ? parentView.getMeasuredWidth() : parentView.getMeasuredHeight();
			pixels = (int) (percentage * base);
		} else {
			pixels = toPixelInt(dimension, displayMetrics);
		}


		return pixels;
	}



	/**
	 * dimension 문자열을 정수 pixel 값으로 변환 (cache 사용)
	 * - 0이 아닌 값은 반올림 결과가 0이어도 최소 1 (음수는 -1)
	 * @param dimension android xml dimension
	 * @param displayMetrics 적용 UI의 display metrics
	 * @return pixel 값
	 */
	public static int toPixelInt(String dimension, DisplayMetrics displayMetrics) {
		float pixelFloatValue;
		if (dimensionCache.containsKey(dimension)) {
			pixelFloatValue = dimensionCache.get(dimension);
		} else {
			DimensionValue dim = parseDimensionValue(dimension);
			pixelFloatValue = TypedValue.applyDimension(dim.unit, dim.value, displayMetrics);
			dimensionCache.put(dimension, pixelFloatValue);
		}
		// Adding 0.5 and truncating rounds positive values half up, while negatives move toward
		// zero: -1.7 gives -1.
		int pixelIntValue = (int) (pixelFloatValue + 0.5f);		// round
		// Nonzero values that round to 0 become 1 or -1, e.g. 0.3 gives 1 and -0.3 gives -1.
		return pixelIntValue != 0 ? pixelIntValue : (pixelFloatValue == 0 ? 0 : (pixelFloatValue > 0 ? 1 : -1));
	}


	// Helper method to parse the dimension string and return a DimensionValue object containing the unit and value
	private static DimensionValue parseDimensionValue(String dimensionString) {
		// Needs digits, an optional sign and fraction, then a unit of letters, e.g. "1.5dp";
		// ".5dp" or a bare "5" throws NumberFormatException.
		Matcher matcher = DIMENSION_PATTERN.matcher(dimensionString);
		if (!matcher.matches()) {
			Log.e("DimensionConverter", "Invalid number format: " + dimensionString);
			throw new NumberFormatException();
		}

		float value = Float.valueOf(matcher.group(1));

		// normalize the unit name to handle unit names in non-lower case.
		String unitName = matcher.group(3).toLowerCase();

		// Letters outside the unit map, e.g. "em", also throw NumberFormatException.
		Integer unit = unitTypes.get(unitName);
		if (unit == null) {
			throw new NumberFormatException();
		}

		return new DimensionValue(value, unit);
	}

	private static class DimensionValue {
		float value;
		int unit;

		public DimensionValue(float value, int unit) {
			this.value = value;
			this.unit = unit;
		}
	}
}
