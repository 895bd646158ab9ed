/*
 * Derives values from a Fahrenheit temperature and a relative humidity in percent, using two fixed
 * tables and two closed formulas. lookupLevel searches STEP_VALUES, interpolateTableValue reads
 * LOOKUP_TABLE bilinearly, and calcWetBulbTemp and adjustForHumidity compute directly. Every
 * method is static and keeps no state, and a humidity of -1 counts as 0 everywhere except
 * interpolateTableValue, which rejects it. Results other than -1 are in Fahrenheit when temp_unit
 * is 1 and in Celsius otherwise.
 */
package app.text;

import java.math.BigDecimal;

public final class ClimateCalc {
    /**
     * Thirty ascending entries; an exact match at index k gives level k+1, and a value between two
     * entries gets a fractional level.
     */
    public static final Float[] STEP_VALUES = {Float.valueOf(4.93f), Float.valueOf(5.29f), Float.valueOf(5.69f), Float.valueOf(6.1f), Float.valueOf(6.54f), Float.valueOf(7.01f), Float.valueOf(7.51f), Float.valueOf(8.05f), Float.valueOf(8.61f), Float.valueOf(9.21f), Float.valueOf(9.84f), Float.valueOf(10.52f), Float.valueOf(11.23f), Float.valueOf(11.99f), Float.valueOf(12.79f), Float.valueOf(13.63f), Float.valueOf(14.53f), Float.valueOf(15.48f), Float.valueOf(16.48f), Float.valueOf(17.54f), Float.valueOf(18.65f), Float.valueOf(19.83f), Float.valueOf(21.07f), Float.valueOf(22.38f), Float.valueOf(23.76f), Float.valueOf(25.21f), Float.valueOf(26.74f), Float.valueOf(28.35f), Float.valueOf(30.04f), Float.valueOf(31.82f)};
    /**
     * The first index is humidity (row j covers 40 + 5j percent) and the second is temperature
     * (column k covers 80 + 2k degrees); rows never get longer as humidity rises.
     */
    public static final Integer[][] LOOKUP_TABLE = {new Integer[]{80, 81, 83, 85, 88, 91, 94, 97, 101, 105, 109, 114, 119, 124, 130, 136}, new Integer[]{80, 82, 84, 87, 89, 93, 96, 100, 104, 109, 114, 119, 124, 130, 137}, new Integer[]{81, 83, 85, 88, 91, 95, 99, 103, 108, 113, 118, 124, Integer.valueOf(131), 137}, new Integer[]{81, 84, 86, 89, 93, 97, 101, 106, 112, 117, 124, 130, 137}, new Integer[]{82, 84, 88, 91, 95, 100, 105, 110, 116, 123, 128, 137}, new Integer[]{82, 85, 89, 93, 98, 103, 108, 114, 121, 128, 136}, new Integer[]{83, 86, 90, 95, 100, 106, 112, 119, 126, 134}, new Integer[]{84, 88, 92, 97, 103, 109, 116, 124, 132}, new Integer[]{84, 89, 94, 100, 106, 113, 121, 129}, new Integer[]{85, 90, 96, 102, 110, 117, 126, 135}, new Integer[]{86, 91, 98, 105, 113, 122, 131}, new Integer[]{86, 93, 100, 108, 117, 127}, new Integer[]{87, 95, 103, 112, 121, 132}};

    /**
     * Converts the Fahrenheit input to Celsius, scales its reference value by the humidity and
     * interpolates the position of that value in STEP_VALUES. Returns -1 when no position is found.
     */
    public static float lookupLevel(int humidity, float f_tempEffectC, int temp_unit) {
        float tempEffectC = (f_tempEffectC - 32) / 1.8f;
        if (humidity == -1) {
            humidity = 0;
        }
        float dI = -1.0f;
        if (tempEffectC > 1.0f) {
            if (tempEffectC > 29.0f) {
                // Above 29 Celsius the reference value comes from a linear formula; past the last
                // entry, 31.82, the next branch inverts that formula, so at humidity 100 the
                // result is the Celsius temperature itself.
                float leq = (tempEffectC * 1.78f - 21.58f) * humidity / 100;
                if (leq >= 31.82f) {
                    dI = (leq + 21.58f) / 1.78f;
                } else {
                    // Finds the first entry not below leq: an exact match gives index+1, otherwise
                    // the level is interpolated from the entry below; a leq under the first entry
                    // leaves dI at -1.
                    for (int i = 0; i < 30; i++) {
                        if (STEP_VALUES[i] >= leq) {
                            if (STEP_VALUES[i].floatValue() == leq) {
                                dI = (float) (i + 1);
                            } else if (i != 0) {
                                dI = (leq - STEP_VALUES[i - 1]) / (STEP_VALUES[i] - STEP_VALUES[i - 1]) + i;
                            }
                            break;
                        }
                    }
                }
            } else {
                // Whole degrees from 2 to 29 use STEP_VALUES[C-1] directly. Example: 50 F is 10 C;
                // at humidity 80, 9.21 * 0.8 = 7.368 lies between 7.01 (index 5) and 7.51 (index
                // 6), giving (7.368 - 7.01) / 0.5 + 6 = 6.716.
                int i6 = (int) tempEffectC;
                if (tempEffectC == ((float) i6)) {
                    float leq2 = STEP_VALUES[i6 - 1] * humidity / 100;
                    for (int i = 0; i < 30; i++) {
                        if (STEP_VALUES[i] >= leq2) {
                            if (STEP_VALUES[i].floatValue() == leq2) {
                                dI = (float) (i + 1);
                            } else if (i != 0) {
                                dI = (leq2 - STEP_VALUES[i - 1]) / (STEP_VALUES[i] - STEP_VALUES[i - 1]) + i;
                            }
                            break;
                        }
                    }
                } else {
                    // linear interpolation between the neighbouring whole-degree entries
                    float scaledValue = ((STEP_VALUES[i6] - STEP_VALUES[i6 - 1]) * (tempEffectC - i6) + STEP_VALUES[i6 - 1]) * humidity / 100;
                    // Same search as in the other branches, except that a value below the first
                    // entry is extended with (value - 4.57) / 0.36, and a result not above zero
                    // falls back to -1.
                    for (int i = 0; i < 30; i++) {
                        if (STEP_VALUES[i] >= scaledValue) {
                            if (STEP_VALUES[i].floatValue() == scaledValue) {
                                dI = (float) (i + 1);
                            } else if (i != 0) {
                                dI = (scaledValue - STEP_VALUES[i - 1]) / (STEP_VALUES[i] - STEP_VALUES[i - 1]) + i;
                            } else {
                                dI = (scaledValue - 4.57f) / 0.36f;
                                if (!(dI > 0.0f)) {
                                    dI = -1.0f;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        // -1 is returned as it is, in either unit and without rounding.
        if (dI == -1.0f) {
            return dI;
        }
        if (temp_unit == 1) {
            // setScale(1, 4) rounds half up to one decimal; the Fahrenheit value goes through the
            // double constructor, the Celsius one through its decimal string. Example: 6.716
            // becomes 44.0888 F, then 44.1.
            return new BigDecimal((dI * 1.8) + 32).setScale(1, 4).floatValue();
        }
        return new BigDecimal(String.valueOf(dI)).setScale(1, 4).floatValue();
    }

    /**
     * Bilinear lookup in LOOKUP_TABLE by temperature (rows of 2 degree steps from 80) and
     * humidity (columns of 5 percent steps from 40), extrapolating past the end of a row.
     */
    public static double interpolateTableValue(int humidity, float f_tempEffectC, int temp_unit) {
        double dI;
        // Inputs below 80, NaN, or humidity outside 40..100 (including -1) give -1.
        if (!(f_tempEffectC >= 80.0f) || humidity < 40 || humidity > 100) {
            dI = -1.0d;
        } else {
            // Both indices truncate toward zero, so 85 F is column 2 and 52 percent is row 2.
            int t2Index = (int) ((f_tempEffectC - 80) / 2.0);
            int t2IndexUp = t2Index + 1;
            int t4Index = (int) ((humidity - 40) / 5.0f);
            int t4IndexUp = t4Index + 1;
            int t4LowT2 = 0;
            int t4LowT2Up = 0;
            // Past a row's end the value is extended linearly from its last two entries. Example:
            // row 12 ends 121, 132, so column 6 gives 121 + 11 * 2 = 143 and column 7 gives 154.
            if (t2Index > LOOKUP_TABLE[t4Index].length - 1) {
                t4LowT2 = (LOOKUP_TABLE[t4Index][LOOKUP_TABLE[t4Index].length - 2].intValue() + ((((LOOKUP_TABLE[t4Index][LOOKUP_TABLE[t4Index].length - 1].intValue() - LOOKUP_TABLE[t4Index][LOOKUP_TABLE[t4Index].length - 2].intValue()) * ((t2Index - LOOKUP_TABLE[t4Index].length) + 2)) / 1))) | 0;
                t4LowT2Up = (LOOKUP_TABLE[t4Index][LOOKUP_TABLE[t4Index].length - 2].intValue() + ((((LOOKUP_TABLE[t4Index][LOOKUP_TABLE[t4Index].length - 1].intValue() - LOOKUP_TABLE[t4Index][LOOKUP_TABLE[t4Index].length - 2].intValue()) * ((t2IndexUp - LOOKUP_TABLE[t4Index].length) + 2)) / 1))) | 0;
            } else {
                t4LowT2 = LOOKUP_TABLE[t4Index][t2Index].intValue();
                if (t2IndexUp > LOOKUP_TABLE[t4Index].length - 1) {
                    t4LowT2Up = (LOOKUP_TABLE[t4Index][LOOKUP_TABLE[t4Index].length - 2].intValue() + ((((LOOKUP_TABLE[t4Index][LOOKUP_TABLE[t4Index].length - 1].intValue() - LOOKUP_TABLE[t4Index][LOOKUP_TABLE[t4Index].length - 2].intValue()) * ((t2IndexUp - LOOKUP_TABLE[t4Index].length) + 2)) / 1))) | 0;
                } else {
                    t4LowT2Up = LOOKUP_TABLE[t4Index][t2IndexUp].intValue();
                }
            }
            int t4UpLowT2 = 0;
            int t4UpLowT2Up = 0;
            // At humidity 100 the row index is 12 and no upper row exists, so both upper values
            // stay 0; the humidity fraction below is then 0, so only the lower row counts.
            if (t4IndexUp < 13) {
                if (t2Index > LOOKUP_TABLE[t4IndexUp].length - 1) {
                    t4UpLowT2 = (LOOKUP_TABLE[t4IndexUp][LOOKUP_TABLE[t4IndexUp].length - 2].intValue() + ((((LOOKUP_TABLE[t4IndexUp][LOOKUP_TABLE[t4IndexUp].length - 1].intValue() - LOOKUP_TABLE[t4IndexUp][LOOKUP_TABLE[t4IndexUp].length - 2].intValue()) * ((t2Index - LOOKUP_TABLE[t4IndexUp].length) + 2)) / 1))) | 0;
                    t4UpLowT2Up = (LOOKUP_TABLE[t4IndexUp][LOOKUP_TABLE[t4IndexUp].length - 2].intValue() + ((((LOOKUP_TABLE[t4IndexUp][LOOKUP_TABLE[t4IndexUp].length - 1].intValue() - LOOKUP_TABLE[t4IndexUp][LOOKUP_TABLE[t4IndexUp].length - 2].intValue()) * ((t2IndexUp - LOOKUP_TABLE[t4IndexUp].length) + 2)) / 1))) | 0;
                } else {
                    t4UpLowT2 = LOOKUP_TABLE[t4IndexUp][t2Index].intValue();
                    if (t2IndexUp > LOOKUP_TABLE[t4IndexUp].length - 1) {
                        t4UpLowT2Up = (LOOKUP_TABLE[t4IndexUp][LOOKUP_TABLE[t4IndexUp].length - 2].intValue() + ((((LOOKUP_TABLE[t4IndexUp][LOOKUP_TABLE[t4IndexUp].length - 1].intValue() - LOOKUP_TABLE[t4IndexUp][LOOKUP_TABLE[t4IndexUp].length - 2].intValue()) * ((t2IndexUp - LOOKUP_TABLE[t4IndexUp].length) + 2)) / 1))) | 0;
                    } else {
                        t4UpLowT2Up = LOOKUP_TABLE[t4IndexUp][t2IndexUp].intValue();
                    }
                }
            }
            // Distance above the even degree below, from 0 up to but not including 2; 85.5 F gives
            // 1.5.
            float t2val = f_tempEffectC - ((int) f_tempEffectC) / 2 * 2;
            float lowT4Val = (t4LowT2Up - t4LowT2) * t2val / 2.0f + ((float) t4LowT2);
            // Interpolates across the 5 percent humidity step. Example: 85 F, 52 percent: row 2
            // gives 85 and 88, row 3 gives 86 and 89; lowT4Val = 3 * 1 / 2 + 85 = 86.5, the upper
            // row gives 87.5, and (87.5 - 86.5) * 2 / 5 + 86.5 = 86.9.
            float value = (t2val * (t4UpLowT2Up - t4UpLowT2) / 2.0f + t4UpLowT2 - lowT4Val) * (humidity - humidity / 5 * 5) / 5.0f + lowT4Val;
            dI = new BigDecimal(String.valueOf(value)).setScale(2, 4).doubleValue();
        }
        // Other units are converted from Fahrenheit to Celsius, so 86.9 becomes about 30.5.
        return (dI == -1.0d || temp_unit == 1) ? dI : (dI - ((double) 32)) / 1.8d;
    }

    public static double adjustForHumidity(double tempEffectC, int humidity) {
        // The temperature is pulled toward 58 by 0.55 times the missing humidity fraction.
        // Example: 80 at 40 percent gives 80 - 22 * 0.33, about 72.74.
        double adjusted = tempEffectC - (tempEffectC - 58) * ((1 - (humidity == -1 ? 0 : humidity) / 100.0f) * 0.55);
        double correction = (tempEffectC - 91) * 0.2;
        // the square-root factor is always zero, so the correction does not contribute
        return Math.sqrt(0.0f) * correction + adjusted;
    }

    // The form the callers that hold the temperature as a float use.
    public static double adjustForHumidity(float tempEffectC, int humidity) {
        return adjustForHumidity((double) tempEffectC, humidity);
    }

    /**
     * Converts to Celsius and adds a humidity-weighted exponential term to a linear one. Example:
     * 86 F is 30 C; at 50 percent, exp(17.27 * 30 / 267.7) is about 6.93, so 0.5 * 6.105 * 6.93 *
     * 0.2 + 32.1 - 2.7 is about 33.6 C, or about 92.5 F when temp_unit is 1.
     */
    public static double calcWetBulbTemp(float f_tempEffectC, int humidity, int temp_unit) {
        float offset = 32;
        float tempEffectC = (f_tempEffectC - offset) / 1.8f;
        float result = (humidity == -1 ? 0 : humidity) / 100.0f * 6.105f * (float) Math.exp(17.27f * tempEffectC / (237.7f + tempEffectC)) * 0.2f
                + tempEffectC * 1.07f - 0.0f - 2.7f;
        return temp_unit == 1 ? result * 1.8f + offset : result;
    }

    // The other name the callers give the heat index (interpolateTableValue).
    public static double apparentTemperature(float f_tempEffectC, int humidity, int temp_unit) {
        return interpolateTableValue(humidity, f_tempEffectC, temp_unit);
    }
}
