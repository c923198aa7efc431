/*
 * Holds a color in CAM16 appearance terms and converts to and from packed RGB ints. fromRgb
 * linearizes the channels, applies two CharUtils matrices and the per-channel factors of the
 * default ViewingConditions, then compresses the responses to derive hue, chroma and J. fromJch
 * builds the same record directly from J, chroma and hue. toRgb reverses the fromRgb steps under
 * caller-supplied ViewingConditions.
 * Every builder stores 1.7J/(0.007J+1) as the fourth value and the log-scaled colorfulness polar
 * coordinates as aAxis and bAxis.
 */
package app.ota;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

public final class Cam16Color {
    public final float hue;
    public final float chroma;
    /**
     * J on a 0 to 100 scale; toRgb raises lightness/100 to a power, so negative values yield NaN.
     */
    public final float lightness;
    /**
     * The CAM16-UCS lightness J* = 1.7J/(1+0.007J), for example 35.4 when J is 50.
     */
    public final float jstar;
    /**
     * aAxis and bAxis are M* times cos and sin of the hue, where M* = ln(1+0.0228M)/0.0228.
     */
    public final float aAxis;
    public final float bAxis;

    public Cam16Color(float hue, float chroma, float lightness, float jstar, float aAxis, float bAxis) {
        this.hue = hue;
        this.chroma = chroma;
        this.lightness = lightness;
        this.jstar = jstar;
        this.aAxis = aAxis;
        this.bAxis = bAxis;
    }

    /**
     * Always uses ViewingConditions.DEFAULT, so a round trip through toRgb reproduces the color
     * only when toRgb receives that same instance.
     */
    public static Cam16Color fromRgb(int i) {
        ViewingConditions viewingConditions = ViewingConditions.DEFAULT;
        float redLinear = CharUtils.linearize(Color.red(i));
        float greenLinear = CharUtils.linearize(Color.green(i));
        float blueLinear = CharUtils.linearize(Color.blue(i));
        float[][] rgbToCone = CharUtils.rgbToCone;
        float[] xRow = rgbToCone[0];
        float x = xRow[0] * redLinear + xRow[1] * greenLinear + xRow[2] * blueLinear;
        float[] yRow = rgbToCone[1];
        float y = yRow[0] * redLinear + yRow[1] * greenLinear + yRow[2] * blueLinear;
        float[] zRow = rgbToCone[2];
        float z = redLinear * zRow[0] + greenLinear * zRow[1] + blueLinear * zRow[2];
        float[][] coneToXyz = CharUtils.coneToXyz;
        float[] rRow = coneToXyz[0];
        float coneR = rRow[0] * x + rRow[1] * y + rRow[2] * z;
        float[] gRow = coneToXyz[1];
        float coneG = gRow[0] * x + gRow[1] * y + gRow[2] * z;
        float[] bRow = coneToXyz[2];
        float coneB = x * bRow[0] + y * bRow[1] + z * bRow[2];
        // The per-channel factors of DEFAULT scale the three responses before compression.
        float[] rgbD = viewingConditions.rgbD;
        float rD = rgbD[0] * coneR;
        float gD = rgbD[1] * coneG;
        float bD = rgbD[2] * coneB;
        float fl = viewingConditions.fl;
        // Compression works on the magnitude and restores the sign afterward; e.g. |rD|·fl/100 = 1
        // gives rAF = 1 and rA = 400/28.13 ≈ 14.22.
        float rAF = (float) Math.pow(Math.abs(rD) * fl / 100.0, 0.42);
        float gAF = (float) Math.pow(Math.abs(gD) * fl / 100.0, 0.42);
        float bAF = (float) Math.pow(Math.abs(bD) * fl / 100.0, 0.42);
        float rA = Math.signum(rD) * 400.0F * rAF / (rAF + 27.13F);
        float gA = Math.signum(gD) * 400.0F * gAF / (gAF + 27.13F);
        float bA = Math.signum(bD) * 400.0F * bAF / (bAF + 27.13F);
        double bADouble = bA;
        // a is the red-green opponent axis (11R − 12G + B)/11 and b is the yellow-blue axis (R + G
        // − 2B)/9; p2 below weights the channels 40:20:1 over 20.
        float a = (float) (gA * -12.0 + rA * 11.0 + bADouble) / 11.0F;
        float b = (float) (rA + gA - bADouble * 2.0) / 9.0F;
        float gA20 = gA * 20.0F;
        float u = (21.0F * bA + (rA * 20.0F + gA20)) / 20.0F;
        float p2 = (rA * 40.0F + gA20 + bA) / 20.0F;
        // Converts atan2 radians to degrees and moves the result into [0, 360); e.g. a = 0 and b =
        // −1 gives −90, stored as 270.
        float hue = (float) Math.atan2(b, a) * 180.0F / 3.1415927F;
        if (hue < 0.0F) {
            hue += 360.0F;
        } else if (hue >= 360.0F) {
            hue -= 360.0F;
        }
        float hueRadians = 3.1415927F * hue / 180.0F;
        float ac = p2 * viewingConditions.nbb;
        float aw = viewingConditions.aw;
        float c = viewingConditions.c;
        // J = 100·(ac/aw)^(c·z), where ac is the p2 response scaled by Nbb.
        float j = (float) Math.pow(ac / aw, viewingConditions.z * c) * 100.0F;
        Math.sqrt(j / 100.0F);
        float awPlus4 = aw + 4.0F;
        // 3846.1538 equals 50000/13; the eccentricity term (cos(h+2)+3.8)/4 scales the a/b
        // magnitude, which is divided by u + 0.305.
        float t = (float) (Math.cos((hue < 20.14 ? 360.0F + hue : hue) * 3.141592653589793 / 180.0 + 2.0) + 3.8)
                * 0.25F * 3846.1538F * viewingConditions.nc * viewingConditions.ncb * (float) Math.sqrt(b * b + a * a) / (u + 0.305F);
        // Chroma is t^0.9 times a background factor (1.64 − 0.29^f)^0.73, then scaled by
        // sqrt(J/100).
        float alpha = (float) Math.pow(1.64 - Math.pow(0.29, viewingConditions.n), 0.73) * (float) Math.pow(t, 0.9);
        float chroma = alpha * (float) Math.sqrt(j / 100.0);
        float m = viewingConditions.flRoot * chroma;
        Math.sqrt(alpha * c / awPlus4);
        // 43.85965 equals 1/0.0228, giving M* = ln(1+0.0228M)/0.0228.
        float mstar = (float) Math.log(m * 0.0228F + 1.0F) * 43.85965F;
        double hueRadiansDouble = hueRadians;
        float astar = mstar * (float) Math.cos(hueRadiansDouble);
        float bstar = mstar * (float) Math.sin(hueRadiansDouble);
        return new Cam16Color(hue, chroma, j, 1.7F * j / (0.007F * j + 1.0F), astar, bstar);
    }

    /**
     * Skips any RGB step and stores the given hue without normalizing it, deriving only J* and the
     * M*-based axes from ViewingConditions.DEFAULT.
     */
    public static Cam16Color fromJch(float j, float chroma, float hue) {
        ViewingConditions viewingConditions = ViewingConditions.DEFAULT;
        float c = viewingConditions.c;
        double jRatio = j / 100.0;
        Math.sqrt(jRatio);
        float awPlus4 = viewingConditions.aw + 4.0F;
        float m = viewingConditions.flRoot * chroma;
        Math.sqrt(chroma / (float) Math.sqrt(jRatio) * viewingConditions.c / awPlus4);
        float mstar = (float) Math.log(m * 0.0228 + 1.0) * 43.85965F;
        double hueRadians = 3.1415927F * hue / 180.0F;
        float astar = mstar * (float) Math.cos(hueRadians);
        float bstar = mstar * (float) Math.sin(hueRadians);
        return new Cam16Color(hue, chroma, j, 1.7F * j / (0.007F * j + 1.0F), astar, bstar);
    }

    /**
     * Returns ColorUtils.XYZToColor of the three values computed from the stored hue, chroma and
     * lightness under the given viewing conditions.
     */
    public final int toRgb(ViewingConditions viewingConditions) {
        float chroma = this.chroma;
        float lightness = this.lightness;
        float alpha;
        // Zero chroma or zero lightness forces alpha to 0, which avoids dividing by sqrt(0);
        // otherwise e.g. chroma 40 and lightness 25 give alpha = 40/0.5 = 80.
        if (chroma != 0.0 && lightness != 0.0) {
            alpha = chroma / (float) Math.sqrt(lightness / 100.0);
        } else {
            alpha = 0.0F;
        }
        // 1.111… is 1/0.9, which undoes the t^0.9 step of fromRgb.
        float t = (float) Math.pow(alpha / Math.pow(1.64 - Math.pow(0.29, viewingConditions.n), 0.73), 1.1111111111111112);
        double hueRadians = hue * 3.1415927F / 180.0F;
        float eHue = (float) (Math.cos(2.0 + hueRadians) + 3.8) * 0.25F;
        // Inverts J = 100·(ac/aw)^(c·z) to recover ac as aw·jRoot, and then p2 = ac/Nbb.
        float jRoot = (float) Math.pow(lightness / 100.0, 1.0 / viewingConditions.c / viewingConditions.z);
        float ac = viewingConditions.aw * jRoot;
        float p1 = eHue * 3846.1538F * viewingConditions.nc * viewingConditions.ncb;
        float p2 = ac / viewingConditions.nbb;
        float hSin = (float) Math.sin(hueRadians);
        float hCos = (float) Math.cos(hueRadians);
        // Solves for the opponent magnitude gamma from p2, t and the eccentricity term, so that a
        // = gamma·cos h and b = gamma·sin h.
        float gamma = (0.305F + p2) * 23.0F * t / (t * 108.0F * hSin + (11.0F * t * hCos + p1 * 23.0F));
        float a = hCos * gamma;
        float b = gamma * hSin;
        float p2Scaled = p2 * 460.0F;
        // The /1403 combinations invert the opponent-axis and p2 mixing of fromRgb back to the
        // three adapted responses.
        float rA = (288.0F * b + (451.0F * a + p2Scaled)) / 1403.0F;
        float gA = (p2Scaled - 891.0F * a - 261.0F * b) / 1403.0F;
        float bA = (p2Scaled - a * 220.0F - b * 6300.0F) / 1403.0F;
        // Inverts the 400F/(F+27.13) compression; responses of magnitude 400 or more make the base
        // negative, so it is clamped to 0. 2.3809… is 1/0.42.
        float rCBase = (float) Math.max(0.0, Math.abs(rA) * 27.13 / (400.0 - Math.abs(rA)));
        float flInverse = 100.0F / viewingConditions.fl;
        float rC = Math.signum(rA) * flInverse * (float) Math.pow(rCBase, 2.380952380952381);
        float gCBase = (float) Math.max(0.0, Math.abs(gA) * 27.13 / (400.0 - Math.abs(gA)));
        float gC = Math.signum(gA) * flInverse * (float) Math.pow(gCBase, 2.380952380952381);
        float bCBase = (float) Math.max(0.0, Math.abs(bA) * 27.13 / (400.0 - Math.abs(bA)));
        float bC = Math.signum(bA) * flInverse * (float) Math.pow(bCBase, 2.380952380952381);
        float[] rgbD = viewingConditions.rgbD;
        // Dividing by the per-channel factors undoes the scaling applied in fromRgb.
        float rF = rC / rgbD[0];
        float gF = gC / rgbD[1];
        float bF = bC / rgbD[2];
        float[][] inverseConeToXyz = CharUtils.inverseConeToXyz;
        float[] xRow = inverseConeToXyz[0];
        float x = xRow[0] * rF + xRow[1] * gF + xRow[2] * bF;
        float[] yRow = inverseConeToXyz[1];
        float y = yRow[0] * rF + yRow[1] * gF + yRow[2] * bF;
        float[] zRow = inverseConeToXyz[2];
        float z = rF * zRow[0] + gF * zRow[1] + bF * zRow[2];
        return ColorUtils.XYZToColor(x, y, z);
    }
}
