package app.ota;

// A plain key/value pair, for MIME types by extension and for response headers.
public final class MimeType {
    public final String key;
    public final String value;

    public MimeType(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
