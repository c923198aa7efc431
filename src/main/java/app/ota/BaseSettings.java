package app.ota;

// Base of the shell's settings objects; ListenerHolder and SourceHolder take one as their owner.
public abstract class BaseSettings {
}
