/*
 * Picks a display unit for amounts (none, "k", "w" or "m") and scales values by it. The array
 * overload takes the median, which is the upper middle element for even lengths, so a few outliers
 * do not decide the unit. The formatValue overloads divide by the unit's value, and a zero unit
 * means no scaling.
 */
package kd.fi.er.formplugin.report.mb.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import kd.bos.dataentity.Tuple;

public class MBReportUtil {
	
	public static Tuple<BigDecimal, String> getUnit(BigDecimal[] values) {
		// A copy is sorted so the caller's array keeps its order. For example, {3, 1, 4, 2} sorts
		// to {1, 2, 3, 4}, and index 2 gives 3. An empty array throws, and null elements make the
		// sort throw.
		BigDecimal[] sorted = Arrays.copyOf(values, values.length);
		Arrays.sort(sorted);
		BigDecimal median = sorted[sorted.length / 2];
		return getUnit(median);
	}


	public static BigDecimal formatValue(BigDecimal bigDecimal, Tuple<BigDecimal, String> autoUnit) {
		if (BigDecimal.ZERO.compareTo(autoUnit.item1) == 0)
			return bigDecimal; 
		int scale = 1;
		// Division without a MathContext is exact, and it terminates here because each unit is a
		// power of ten. Scale grows until the result is non-zero, up to 10: 30 / 1000 is 0.0 at
		// scale 1 and 0.03 at scale 2.
		BigDecimal decimal = bigDecimal.divide(autoUnit.item1).setScale(scale, RoundingMode.HALF_UP);
		while (decimal.abs().compareTo(BigDecimal.ZERO) == 0 && scale < 10) {
			scale++;
			decimal = bigDecimal.divide(autoUnit.item1).setScale(scale, RoundingMode.HALF_UP);
		}
		return decimal;
	}

	public static String formatValue(BigDecimal bigDecimal, Tuple<BigDecimal, String> autoUnit, String sign) {
		BigDecimal result = null;
		if (BigDecimal.ZERO.compareTo(autoUnit.item1) == 0) {
			result = bigDecimal;
		} else {
			// Always one decimal place: 12345 with the "w" unit and sign "-" gives "-1.2w".
			result = bigDecimal.divide(autoUnit.item1).setScale(1, RoundingMode.HALF_UP);
		} 
		StringBuilder sb = new StringBuilder();
		sb.append(sign).append(result.toPlainString()).append(autoUnit.item2);
		return sb.toString();
	}

	private static Tuple<BigDecimal, String> getUnit(BigDecimal num) {
		Tuple<BigDecimal, String> zeroUnit = Tuple.create(BigDecimal.ZERO, "");
		Tuple<BigDecimal, String> kUnit = Tuple.create(new BigDecimal("1000"), "k");
		Tuple<BigDecimal, String> wUnit = Tuple.create(new BigDecimal("10000"), "w");
		Tuple<BigDecimal, String> mUnit = Tuple.create(new BigDecimal("1000000"), "m");
		Tuple[] units = { zeroUnit, kUnit, wUnit, mUnit };
		if (num == null)
			num = BigDecimal.ZERO; 
		BigDecimal abs = num.abs();
		for (int i = 0; i < units.length; i++) {
			// Thresholds are inclusive: |num| ≤ 1000 gets no unit, ≤ 10000 gets "k", ≤ 1000000
			// gets "w", and anything larger gets "m". So 1000 stays unscaled and 5000 becomes "k".
			if (i + 1 >= units.length || abs.compareTo((BigDecimal)units[i + 1].item1) <= 0)
				return (Tuple<BigDecimal, String>)units[i]; 
		} 
		return kUnit;
	}
}
