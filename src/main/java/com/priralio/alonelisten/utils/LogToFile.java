/*
 * Opens the app-named log file in append mode on construction, so lines from earlier runs stay.
 * println turns PrintWriter's silently recorded write errors into an IOException. close must be
 * called to release the file.
 */
package com.priralio.alonelisten.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Appends log lines to a text file on the external storage, one writer per instance.
 */
public class LogToFile {
    private static final String LOG_FILE_NAME = LogUtil.APP_NAME + ".log";

    private PrintWriter mWriter;

    public LogToFile() throws IOException {
        mWriter = new PrintWriter(new FileWriter(new File(Environment.getExternalStorageDirectory(), LOG_FILE_NAME), true));
    }

    public void println(String line) throws IOException {
        mWriter.println(line);
        if (mWriter.checkError()) {
            throw new IOException("log write failed");
        }
    }

    public void close() throws IOException {
        mWriter.close();
    }
}
