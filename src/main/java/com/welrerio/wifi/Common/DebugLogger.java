/*
 * Copies the app's tagged log output into a timestamped file. getInstance creates one shared
 * instance under a lock, and the constructor makes the target directory and fixes the file name.
 * When debugEnabled is set, startLogging spawns a thread that clears logcat, writes a header from
 * App's device fields, then appends each logcat line until the stream ends. Every write reopens
 * the file in append mode, so repeated starts on one instance share one file.
 */
package com.welrerio.wifi.Common;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Lazily created singleton that copies logcat output for the "Welrerio" tag into a file on external
 * storage.
 */
public class DebugLogger {

    static DebugLogger instance = null;
    static boolean debugEnabled = false;
    static Object lock = new Object();

    /**
     * The null check runs inside the lock, so concurrent first calls still build only one
     * instance.
     */
    public static DebugLogger getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new DebugLogger();
            }
        }
        return instance;
    }

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
    Process logcatProcess = null;

    String logDir = Environment.getExternalStorageDirectory().getPath() + "/Magic Home Debug/";
    String logFileName;
    Thread logThread;

    public DebugLogger() {
        ensureDirectory(logDir);
        // The name follows the pattern log-yyyyMMdd_HHmmss_SSS.log and is fixed at construction,
        // so each new instance writes its own file.
        logFileName = "log-" + dateFormat.format(new Date()) + ".log";
    }

    /**
     * True when the directory already exists or mkdirs creates it; the constructor ignores the
     * result.
     */
    private static boolean ensureDirectory(String path) {
        File dir = new File(path);
        return dir.exists() || dir.mkdirs();
    }

    public void startLogging() {
        if (!debugEnabled)
            return;

        logThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Clearing the buffer keeps older entries out, so the file only holds lines
                    // logged after capture starts; a failure here is ignored.
                    Runtime.getRuntime().exec("logcat -c");
                } catch (Exception e) {}
                try {
                    // Needs App.onCreate to have run first; with a null app the header write
                    // throws, and the catch below ends the thread.
                    App app = App.getInstance();
                    FileOutputStream fos = null;
                    File file;
                    file = new File(logDir, logFileName);
                    fos = new FileOutputStream(file, true);
                    fos.write(("androidOSVer:" + app.osVersion + "\r\n").getBytes());
                    fos.write(("phoneMODEL:" + app.model + "\r\n").getBytes());
                    fos.write(("AppVerName:" + app.appVersionName + "\r\n").getBytes());
                    fos.flush();
                    fos.close();

                    // "-s Welrerio" keeps only lines with the Welrerio tag, the one Logger.logDebug
                    // and logError use.
                    String[] runtimeArgs = new String[]{"logcat", "-v", "time", "-s", "Welrerio"};

                    logcatProcess = Runtime.getRuntime().exec(runtimeArgs);
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));

                    String line = "";
                    // readLine blocks until logcat prints; the loop ends, and "Log Stop" is
                    // written, only when the logcat process's output closes.
                    while ((line = bufferedReader.readLine()) != null) {
                        file = new File(logDir, logFileName);
                        fos = new FileOutputStream(file, true);
                        fos.write((line + "\r\n").getBytes());
                        fos.flush();
                        fos.close();
                    }

                    file = new File(logDir, logFileName);
                    fos = new FileOutputStream(file, true);
                    fos.write(("Log Stop\r\n").getBytes());
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        logThread.start();
    }
}
