/*
 * Gathers independent static helpers that can be called in any order. Two do colour maths on
 * Android's packed ARGB ints: a CIE XYZ to sRGB conversion and an alpha composite. One reads the
 * package version name, falling back to an empty string. One shifts map coordinates inside
 * mainland China onto the offset grid. None of them keeps mutable state between calls.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;

public final class ColorUtils {

    /** The attribute the refresh spinner's circle reads its background colour from. */
    public static final int[] SPINNER_BACKGROUND_ATTRS = {com.lorrotor.homgar.R.attr.swipeRefreshLayoutProgressSpinnerBackgroundColor};

    static {
        new ThreadLocal();
    }

    /**
     * Converts CIE XYZ on the 0–100 scale to an opaque sRGB colour; e.g. the D65 white (95.047,
     * 100, 108.883) gives linear r of about 100, then 1.0, then 255 for each channel.
     */
    public static int xyzToColor(double x, double y, double z) {
        // Linear RGB from the standard sRGB matrix, still on the 0–100 scale; out-of-gamut input
        // can go negative or above 100.
        double r = ((3.2406d * x) + ((-1.5372d) * y) + ((-0.4986d) * z));
        double g = ((-0.9689d) * x) + (1.8758d * y) + (0.0415d * z);
        double b = (0.0557d * x) + ((-0.204d) * y) + (1.057d * z);
        double gammaR = r / 100.0d;
        double gammaG = g / 100.0d;
        double gammaB = b / 100.0d;
        // sRGB transfer curve: linear (×12.92) up to 0.0031308, else 1.055·v^(1/2.4) − 0.055,
        // where 0.41666… is 1/2.4; negative values take the linear branch and are clamped later.
        double r2 = gammaR > 0.0031308d ? (Math.pow(gammaR, 0.4166666666666667d) * 1.055d) - 0.055d : gammaR * 12.92d;
        double g2 = gammaG > 0.0031308d ? (Math.pow(gammaG, 0.4166666666666667d) * 1.055d) - 0.055d : gammaG * 12.92d;
        double b2 = gammaB > 0.0031308d ? (Math.pow(gammaB, 0.4166666666666667d) * 1.055d) - 0.055d : gammaB * 12.92d;
        int ri = (int) Math.round(r2 * 255.0d);
        // Each channel is clamped to 0–255 because Color.rgb packs by shifting, so an out-of-range
        // value would spill into the neighbouring bytes.
        int ri2 = ri < 0 ? 0 : Math.min(ri, 255);
        int gi = (int) Math.round(g2 * 255.0d);
        int gi2 = gi < 0 ? 0 : Math.min(gi, 255);
        int bi = (int) Math.round(b2 * 255.0d);
        return Color.rgb(ri2, gi2, bi < 0 ? 0 : Math.min(bi, 255));
    }

    // Composites the foreground color over the background color.
    public static int blendColors(int foreground, int background) {
        int bgA = Color.alpha(background);
        int fgA = Color.alpha(foreground);
        // The share of the background still showing through, 255 minus the foreground alpha.
        int alphaOfBgXorFg = 255 - fgA;
        // Source-over alpha, 255 − (255−fgA)(255−bgA)/255 in integer maths: fgA=128 over bgA=255
        // gives 255, and two fully transparent colours give 0.
        int alpha = 255 - ((alphaOfBgXorFg * (255 - bgA)) / 255);
        int fgRed = Color.red(foreground);
        int bgRed = Color.red(background);
        // Weights the background by bgA·(255−fgA) and the foreground by 255·fgA, then divides by
        // 255·alpha. Opaque red over opaque blue at fgA=128 gives red 255·255·128/65025 = 128 and
        // blue 127. The largest sum, about 33 million, fits in an int.
        int red = alpha == 0 ? 0 : ((bgRed * bgA) * alphaOfBgXorFg) + ((fgRed * 255) * fgA);
        // Alpha is 0 only when both inputs are fully transparent; the channels then stay 0 and the
        // division by zero is skipped.
        if (alpha != 0) {
            red /= 255 * alpha;
        }
        int fgGreen = Color.green(foreground);
        int bgGreen = Color.green(background);
        int green = alpha == 0 ? 0 : ((bgA * bgGreen) * alphaOfBgXorFg) + ((255 * fgGreen) * fgA);
        if (alpha != 0) {
            green /= alpha * 255;
        }
        int fgBlue = Color.blue(foreground);
        int bgBlue = Color.blue(background);
        int blue = alpha == 0 ? 0 : ((bgA * bgBlue) * alphaOfBgXorFg) + ((255 * fgBlue) * fgA);
        if (alpha != 0) {
            blue /= alpha * 255;
        }
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Replaces the top byte with alpha and keeps the RGB bits, since 16777215 is 0xFFFFFF; e.g.
     * 0xFF336699 with alpha 128 gives 0x80336699.
     */
    public static int withAlpha(int color, int alpha) {
        // Rejected because a negative or larger alpha shifted left by 24 would not fit in the
        // alpha byte.
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        return (color & 16777215) | (alpha << 24);
    }

    /** The app's version name, as the React Native screens are told it; "" when it cannot be read. */
    public static String getVersionName(Context context) {
        try {
            // Flag 0 asks only for the basic PackageInfo.
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Moves a GPS (WGS-84) position onto the offset grid (GCJ-02) that maps inside mainland China
     * are drawn on, so the marker sits where the map shows it. Positions outside China come back
     * unchanged.
     */
    public static LatLng transform(LatLng position) {
        double lat = position.latitude;
        double lng = position.longitude;
        // A rough rectangle around China; anything outside it, including every southern- or
        // western-hemisphere point, returns the very same object.
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return position;
        }
        // Ellipsoid constants for the offset: the semi-major axis in metres and the eccentricity
        // squared.
        double semiMajorAxis = 6378245.0;
        double eccentricitySquared = 0.00669342162296594323;
        // The offset polynomials are evaluated relative to 105°E, 35°N.
        double x = lng - 105.0;
        double y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        // 1 − e²·sin²φ at the input latitude, reused by both radius terms.
        double magic = 1 - eccentricitySquared * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        // Treats dLat as metres northward and turns it into degrees using the meridian radius of
        // curvature a(1−e²)/(1−e²sin²φ)^1.5.
        dLat = (dLat * 180.0) / ((semiMajorAxis * (1 - eccentricitySquared)) / (magic * sqrtMagic) * Math.PI);
        // Turns the eastward offset into degrees using the parallel's radius a·cosφ/√(1−e²sin²φ).
        dLng = (dLng * 180.0) / (semiMajorAxis / sqrtMagic * Math.cos(radLat) * Math.PI);
        // Builds a new LatLng and leaves the input untouched.
        return new LatLng(lat + dLat, lng + dLng);
    }

}
