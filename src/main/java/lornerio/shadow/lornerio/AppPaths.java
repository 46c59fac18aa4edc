package lornerio.shadow.lornerio;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Storage paths and date formats that every screen shares. MainActivity sets the paths once, and
 * initialized tells that they are set.
 */
public class AppPaths {
    public static boolean initialized = false;
    public static String basePath;
    public static String thumbnailDirectory;
    public static String videoDirectory;
    public static String databaseName;
    public static String language = Locale.getDefault().getLanguage();

    // SQLite's DATETIME() gives this form.
    public static SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static SimpleDateFormat koreanDateFormat = new SimpleDateFormat("yyyy년 MM월 dd일 HH시 mm분 ss초", Locale.KOREAN);
    public static SimpleDateFormat defaultDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
    public static SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    /**
     * True for a bare file name of the video directory, false for a full path or a URI.
     */
    public static boolean isLocalFileName(String name) {
        return name != null && !name.contains(File.separator) && !name.contains(":");
    }
}
