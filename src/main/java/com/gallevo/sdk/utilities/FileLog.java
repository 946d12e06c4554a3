/*
 * Appends timestamped lines to file_log in the app's internal files directory through one shared
 * writer. init must run before getInstance, which returns null until then. Later init calls keep
 * the first instance and its writer.
 */
package com.gallevo.sdk.utilities;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class to persist messages to a file
 */
public class FileLog {
    private static FileLog instance = null;
    private FileWriter fileWriter;

    public static void init(Context context) {
        if (null == instance) {
            instance = new FileLog(context, "file_log");
        }
    }

    public static FileLog getInstance() {
        return instance;
    }

    private FileLog(Context context, String fileName) {
        try {
            File file = new File(context.getFilesDir(), fileName);
            boolean append = true;
            // Append mode keeps lines written by earlier runs of the process.
            fileWriter = new FileWriter(file, append);
        } catch (IOException e) {

        }
    }

    public void write(String msg) {
        try {
            // The stamp gives day/month and time with no year. Flushing after each line pushes it
            // to the file at once.
            DateFormat dateFormat = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.US);
            Date now = new Date();
            String date = dateFormat.format(now);

            fileWriter.write(date + " " + msg + "\n");
            fileWriter.flush();
        } catch (IOException e) {

        }
    }

}
