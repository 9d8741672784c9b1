/*
 * Writes a message to the Android log at a level chosen by name, and by default also appends it to
 * a log file in the public storage path. The level string is looked up by reflection as a static
 * method of android.util.Log that takes a tag and a message, and the calling class's simple name
 * is used as the tag. Each append opens the file in append mode, writes one block, and closes it
 * again.
 */
package com.velvitia.wellappmessenger.classes;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

public class Logger {
    //Display log + append to file
    public static String V = "v";
    public static String I = "i";
    public static String E = "e";

    //Full file implicit name
    private static String FILE = Helpers.getPublicFileStoragePath() + "wellapp.log";


    public static void log(final String logtype, Class clazz, String message) {
        log(logtype, clazz, message, true);
    }


    public static void log(final String logtype, Class clazz, String message, boolean appendToFile){
        //Write to the log console
        Class<Log> cls = Log.class;
        try {
            // "e" finds Log.e(String, String), so it logs at error level. An unknown name throws
            // NoSuchMethodException, which is only printed, and the file append below still runs.
            Method method = cls.getMethod(logtype, new Class[]{String.class, String.class});
            // Passing null as the target works because the Log methods are static.
            method.invoke(null, clazz.getSimpleName(), message);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }



        //Write to the actual local file
        if(appendToFile){
            appendToFile(clazz, message);
        }
    }



    protected static void appendToFile(Class clazz, String message)  {
        try {
            // The true flag appends to the end of the file instead of overwriting it.
            FileWriter fw = new FileWriter(FILE , true);

            BufferedWriter bw = new BufferedWriter(fw);

            PrintWriter out = new PrintWriter(bw);

            out.println("DateTime: " + new Date().toString());
            out.println("==================================");
            out.println(clazz.getSimpleName() + "(" + clazz.getCanonicalName() + ")");
            out.println("==================================");
            out.println(message);

            // println adds its own line end after the two carriage return and line feed pairs, so
            // blank lines separate one block from the next.
            out.println("\r\n\r\n");

            // Closing the PrintWriter flushes and closes the writers it wraps.
            out.close();
            bw.close();
            fw.close();

        }catch (IOException iOException){
            iOException.printStackTrace();
        }
    }



}
