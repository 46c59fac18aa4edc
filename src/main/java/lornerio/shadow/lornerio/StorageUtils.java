package lornerio.shadow.lornerio;

import java.io.File;

public class StorageUtils {
    /**
     * The removable SD card's root from SECONDARY_STORAGE, or null where there is none.
     */
    public static String getSdCardPath() {
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null) {
            for (String path : secondary.split(File.pathSeparator)) {
                if (new File(path).isDirectory()) {
                    return path;
                }
            }
        }
        return null;
    }
}
