/*
 * Reads the platform API level once, when the class loads, through reflection on
 * android.os.Build$VERSION rather than a direct reference.
 */
package app.ota;

public abstract class SdkVersion {
    // Read reflectively; null when the field is missing or not positive.
    public static final Integer SDK_INT;

    static {
        Integer num;
        try {
            // get(null) works because SDK_INT is a static field.
            Object obj = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            if (obj instanceof Integer) {
                num = (Integer) obj;
            } else {
                num = null;
            }
        } catch (Throwable unused) {
            num = null;
        }
        SDK_INT = (num == null || num.intValue() <= 0) ? null : num;
    }
}
