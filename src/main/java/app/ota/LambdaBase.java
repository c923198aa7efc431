package app.ota;

// Base of function objects; arity is the number of arguments they take.
public abstract class LambdaBase {
    public final int baseArity;

    protected LambdaBase(int arity) {
        this.baseArity = arity;
    }
}
