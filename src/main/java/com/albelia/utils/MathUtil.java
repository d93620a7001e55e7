package com.albelia.utils;

import java.util.Locale;

public class MathUtil {

    /**
     * Round a float number (half up) to the specified precision
     * @param places how much signs after dot round float number; 0 is returned when not positive
     */
    public static float round(float value, int places) {
        // e.g. round(1.256f, 2): factor 100 → Math.round(125.6) = 126 → 1.26.
        if (places > 0) {
            long factor = (long)Math.pow(10, places);
            long tmp = Math.round(value * factor);
            return (float) tmp / factor;
        }
        return 0;
    }
    
    public static float roundForSplit(float value, int places) {
        return roundForSplit(value, places, false);
    }
    
    public static float roundForSplit(float value, int places, boolean roundToLower) {
        if (roundToLower) {
            // Pushes exact halves down, e.g. 0.125 with 2 places → 12.499 → 12 → 0.12 instead of
            // 0.13.
            value = value - 0.00001f;
        }
        if (places > 0) {
            long factor = (long)Math.pow(10, places);
            long tmp = Math.round(value * factor);
            return (float) tmp / factor;
        }
        return 0;
    }

    public static float fixRoundingNumbers(float value){
        // fixed locale so the decimal separator can be parsed back
        String stringValue = String.format(Locale.US, "%.2f", value);
        // The value rounded to two decimals, e.g. 3.14159 → "3.14" → 3.14f.
        return Float.parseFloat(stringValue);
    }
}
