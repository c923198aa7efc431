package app.ota;

import java.io.File;

public final class FileUtils {
    // The page that a web bundle's slot starts from.
    public static File entryFile(File slotDir) {
        return new File(slotDir, "index.html");
    }

    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        return file.delete() || !file.exists();
    }
}
