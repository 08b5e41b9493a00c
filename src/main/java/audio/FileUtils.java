package audio;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileUtils
{
    /**
     * The current date and time as a file name without extension, e.g. 20261217_231045.
     */
    public static String createDateFileName()
    {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
