/*
 * Writes debug, error and info messages through one shared log4j logger named mediasync, set up
 * lazily on the first call to d, e or i. Setup points log4j at a mediasync.log file under the main
 * activity's external files directory, so the first log call must come after ViewInstance holds a
 * main activity.
 */
package com.galnodex.MediaSync.Util;

import com.galnodex.sdk.ViewInstance;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Logger;

public class Log extends org.apache.log4j.Logger{
    private static Logger mLogger = null;

    protected Log(String name) {
        super(name);
    }
    public static void d(Object message) {
        if (mLogger == null) {
            ConfigLog();
        }
        mLogger.debug(message);
    }

    public static void e(Object message) {
        if (mLogger == null) {
            ConfigLog();
        }
        mLogger.error(message);
    }

    public static void i(Object message) {
        if (mLogger == null) {
            ConfigLog();
        }
        mLogger.info(message);
    }

    /**
     * Can also be called directly; each call runs the configurator again and reassigns the held
     * logger.
     */
    public static void ConfigLog() {
        final LogConfigurator logConfigurator = new LogConfigurator();
        String fileName = ViewInstance.GetInstance().GetMainActivity().getExternalFilesDir(null)+ File.separator + "mediasync.log";
        System.out.println("Log File:"+fileName);
        logConfigurator.setFileName(fileName);
        logConfigurator.configure();
        final Logger log = Logger.getLogger("mediasync");
        mLogger = log;
    }
}
