/*
 * Acts as a thread's uncaught exception handler and turns the throwable into one line of XML-like
 * tags. The line holds a timestamp, the exception and its cause, the throwable's stack and the
 * current thread's stack. writeToFile then puts the first line already in a fixed file at the root
 * of external storage before the new event and rewrites the file with both.
 */
package com.bratavio.beaconmaker.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.support.v4.app.FragmentManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UncaughtExceptionHelper implements Thread.UncaughtExceptionHandler {
    private FragmentManager mFragmentManager;
    private Context mContext;
    private static Context context;

    public UncaughtExceptionHelper(Context context) {

        mContext = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        SimpleDateFormat s = new SimpleDateFormat("EEE dd/MMM/yyyy hh:mm:ssa");
        String format = s.format(new Date());
        String outString = "<new_event><time> " + format + "</time>";
        // What was thrown, with its message, and what caused it, kept on the event's one line.
        String thrown = "<exception> " + ex + " </exception>";
        if (ex.getCause() != null)
            thrown += "<cause> " + ex.getCause() + " </cause>";
        // Line breaks in messages become single spaces, so each event stays on one line.
        // writeToFile relies on this because it carries over only the file's first line.
        outString += thrown.replaceAll("[\r\n]+", " ");

        final StackTraceElement[] stack = ex.getStackTrace();

        outString += "<stack_trace>";
        for (final StackTraceElement element : stack) {
            outString += "<element> " + element.toString() + " </element>";
        }
        outString += "</stack_trace>";
        outString += "<thread_stack_trace>";
        // The handler thread's own stack, recorded apart from the throwable's stack.
        for (final StackTraceElement element : Thread.currentThread()
                .getStackTrace()) {
            outString += "<element> " + element.toString() + " </element>";
        }
        outString += "</thread_stack_trace></new_event>";

        writeToFile(outString);
    }

    @SuppressLint("WorldReadableFiles")
    private void writeToFile(String data) {
        // Root of the external storage
        File path = Environment.getExternalStorageDirectory();
        File file = new File(path, "rottentomato.xml");
        String output = "";
        try {
            // A missing file is only logged, so the first event starts a new file holding just its
            // own data.
            FileReader fileReader = new FileReader(file);
            BufferedReader in = new BufferedReader(fileReader);
            try {
                String line = in.readLine();
                if (line != null)
                    output = output + line;
                // Earlier events go in front of the new one on the same line, which is how events
                // build up.
                data = output + data;
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        try {
            // Writes only when the storage root is writable. The file is replaced rather than
            // appended to, and write errors are ignored.
            if (path.canWrite()) {
                FileWriter filewriter = new FileWriter(file);
                BufferedWriter out = new BufferedWriter(filewriter);
                out.write(data + "\n");
                out.close();
            }
        } catch (IOException e) {
        }
    }
}
