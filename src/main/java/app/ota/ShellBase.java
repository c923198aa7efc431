package app.ota;

// Base of the shell's constant holders.
public abstract class ShellBase {
}
