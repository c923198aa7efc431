/*
 * Stateless singleton value exposed through INSTANCE, whose toString always reports "kotlin.Unit".
 */
package app.ota;

public final class UnitValue {
    public static final UnitValue INSTANCE = new UnitValue();

    @Override
    public final String toString() {
        return "kotlin.Unit";
    }
}
