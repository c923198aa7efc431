package app.ota;

// A component that Factories builds an object for.
public interface HostComponent {
    Object build();
}
