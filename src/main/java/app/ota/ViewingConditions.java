package app.ota;

/*
 * CAM16 viewing conditions, fields as Cam16Color reads them: aw = achromatic response of white,
 * nbb and ncb = brightness and chromatic induction factors, c = surround exponent, nc = chromatic
 * surround factor, n = background Y over white Y, rgbD = per-channel degree-of-adaptation factors,
 * fl = luminance adaptation factor, flRoot = fl^(1/4), z = base exponent.
 * DEFAULT: D65 white, adapting luminance 200/pi * Y(L* 50)/100, background L* 50, surround 2
 * (average), no discounting.
 */
public final class ViewingConditions {
    public static final ViewingConditions DEFAULT = make(new float[]{95.047f, 100.0f, 108.883f},
            (float) (200.0 / Math.PI * yFromLstar(50.0) / 100.0), 50.0f, 2.0f, false);

    public final float aw, nbb, ncb, c, nc, n, fl, flRoot, z;
    public final float[] rgbD;

    private ViewingConditions(float aw, float nbb, float ncb, float c, float nc, float n, float[] rgbD, float fl, float flRoot, float z) {
        this.aw = aw; this.nbb = nbb; this.ncb = ncb; this.c = c; this.nc = nc;
        this.n = n; this.rgbD = rgbD; this.fl = fl; this.flRoot = flRoot; this.z = z;
    }

    private static double yFromLstar(double lstar) {
        double ft = (lstar + 16.0) / 116.0;
        double ft3 = ft * ft * ft;
        return 100.0 * (ft3 > 216.0 / 24389.0 ? ft3 : (116.0 * ft - 16.0) / (24389.0 / 27.0));
    }

    static ViewingConditions make(float[] white, float adaptingLuminance, float backgroundLstar, float surround, boolean discounting) {
        float[][] m = CharUtils.coneToXyz;
        float rW = white[0] * m[0][0] + white[1] * m[0][1] + white[2] * m[0][2];
        float gW = white[0] * m[1][0] + white[1] * m[1][1] + white[2] * m[1][2];
        float bW = white[0] * m[2][0] + white[1] * m[2][1] + white[2] * m[2][2];
        float f = 0.8f + surround / 10.0f;
        float c = f >= 0.9f ? lerp(0.59f, 0.69f, (f - 0.9f) * 10.0f) : lerp(0.525f, 0.59f, (f - 0.8f) * 10.0f);
        float d = discounting ? 1.0f
                : f * (1.0f - (1.0f / 3.6f) * (float) Math.exp((-adaptingLuminance - 42.0f) / 92.0f));
        d = Math.max(0.0f, Math.min(1.0f, d));
        float[] rgbD = {d * (100.0f / rW) + 1.0f - d, d * (100.0f / gW) + 1.0f - d, d * (100.0f / bW) + 1.0f - d};
        float kk = 1.0f / (5.0f * adaptingLuminance + 1.0f);
        float k4 = kk * kk * kk * kk;
        float k4F = 1.0f - k4;
        float fl = k4 * adaptingLuminance + 0.1f * k4F * k4F * (float) Math.cbrt(5.0 * adaptingLuminance);
        float n = (float) yFromLstar(backgroundLstar) / white[1];
        float z = 1.48f + (float) Math.sqrt(n);
        float nbb = 0.725f / (float) Math.pow(n, 0.2);
        float[] w = {rW, gW, bW};
        float[] rgbA = new float[3];
        for (int x = 0; x < 3; x++) {
            float af = (float) Math.pow(fl * rgbD[x] * w[x] / 100.0, 0.42);
            rgbA[x] = 400.0f * af / (af + 27.13f);
        }
        float aw = (2.0f * rgbA[0] + rgbA[1] + 0.05f * rgbA[2]) * nbb;
        return new ViewingConditions(aw, nbb, nbb, c, f, n, rgbD, fl, (float) Math.pow(fl, 0.25), z);
    }

    private static float lerp(float start, float stop, float amount) {
        return start + (stop - start) * amount;
    }
}
