/*
 * Appends timestamped text records to a log file on external storage, but only while
 * EnableFileLogger is set and the storage state is mounted.
 */
package plugin.library;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.FileHandler;

public class Logger {

    /**
     * Read once when the class is initialized, and every later call tests this same value, so a
     * change in mounting after that is not seen.
     */
    static String state = Environment.getExternalStorageState();
    static boolean isExternalStorageAvailable = false;
    static boolean isExternalStorageWriteable = false;
    private static String filename = "SmartTouchPos_Log";

    public static boolean EnableFileLogger = false;
    public static FileHandler logger;

    public static void addRecordToLog(String message) {
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isExternalStorageWriteable = isExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            isExternalStorageAvailable = true;
            isExternalStorageWriteable = false;
        } else {
            isExternalStorageWriteable = isExternalStorageAvailable = false;
        }

        // The directory comes from the logger.dir system property, or from the fixed path when
        // that property is unset.
        File dir = new File(System.getProperty("logger.dir", "/sdcard/Files/Smarttouch"));

        // Only a fully mounted, writable state with logging enabled leads to any file access. The
        // read-only state sets the flags but writes nothing.
        if (Environment.MEDIA_MOUNTED.equals(state) && EnableFileLogger) {

            if (!dir.exists()) {
                Log.d("Dir " + "created ", "Dir " + "created ");
                // If mkdirs fails, the file creation and the writer below throw IOException, which
                // is caught and printed, so the record is dropped.
                dir.mkdirs();
            }
            File logFile = new File(dir, filename + ".txt");

            if (!logFile.exists()) {
                try {
                    Log.d("File created ", "File created ");
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Opens in append mode so earlier records are kept, and closes on every path. Nothing is
            // opened or created while logging is disabled.
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String currentTime = df.format(c.getTime());
                if (EnableFileLogger) {

                    // Each record is "TIME: ", the yyyy-MM-dd HH:mm:ss timestamp, a space and the
                    // message, ended by CRLF and then newLine, so records are separated by an
                    // empty line.
                    buf.write("TIME: " + currentTime + " " + message + "\r\n");
                    buf.newLine();
                    buf.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
