/*
 * Wraps android.util.Log under one fixed tag, gated by a static debug mode. With DEBUG_NONE
 * nothing is logged, DEBUG_TRACE writes to logcat, and DEBUG_FILE also appends each line through
 * LogToFile. Every public level method formats its text with getLog, which adds the class, method
 * and line of the caller and of the caller's caller, read from the current stack. The two-argument
 * variants put the tag inside the text rather than using it as the logcat tag.
 */
package com.priralio.alonelisten.utils;

import android.util.Log;

import java.io.IOException;

public class LogUtil {
	public static final String APP_NAME = "LGU+Remocon";
	
	public static final int DEBUG_NONE  = 0;
    public static final int DEBUG_TRACE = 1;
    public static final int DEBUG_FILE  = 2;
	
	/**
	 * Read by every level method to choose between no output, logcat only, or logcat plus file;
	 * any other value behaves like DEBUG_NONE.
	 */
	private static int sDebugMode = DEBUG_NONE;

	/**
	 * Opens a new LogToFile for each message and closes it in finally, so a failed println still
	 * releases it. IOExceptions are logged with Log.e instead of reaching the caller.
	 */
	private static void writeToFile(String logLevel, String logMsg) {
        LogToFile ltf = null;
        try {
            ltf = new LogToFile();
            ltf.println("[" + logLevel + "]" + logMsg);
        } catch (IOException e) {
            Log.e(APP_NAME, e.getLocalizedMessage());
        } finally {
            if (null != ltf) {
                try {
                    ltf.close();
                } catch (IOException e) {
                    Log.e(APP_NAME, e.getLocalizedMessage());
                }
            }
        }
    }

    public static void d(String message) {
        if (sDebugMode == DEBUG_TRACE || sDebugMode == DEBUG_FILE) {
            // In DEBUG_FILE mode getLog runs twice, once for each output. Both calls sit at the
            // same stack depth, so the caller details match.
            if (sDebugMode == DEBUG_FILE) {
                Log.d(APP_NAME,  getLog(message));
                writeToFile("debug", getLog(message));
            } else {
                Log.d(APP_NAME,  getLog(message));
            }
        }
    }

    public static void e(String message) {
        if (sDebugMode == DEBUG_TRACE || sDebugMode == DEBUG_FILE) {
            if (sDebugMode == DEBUG_FILE) {
                Log.e(APP_NAME,  getLog(message));
                writeToFile("error", getLog(message));
            } else {
                Log.e(APP_NAME,  getLog(message));
            }
        }
    }

    public static void v(String message) {
        if (sDebugMode == DEBUG_TRACE || sDebugMode == DEBUG_FILE) {
            if (sDebugMode == DEBUG_FILE) {
                Log.v(APP_NAME,  getLog(message));
                writeToFile("verbose", getLog(message));
            } else {
                Log.v(APP_NAME,  getLog(message));
            }
        }
    }

    public static void i(String message) {
        if (sDebugMode == DEBUG_TRACE || sDebugMode == DEBUG_FILE) {
            if (sDebugMode == DEBUG_FILE) {
                Log.i(APP_NAME,  getLog(message));
                writeToFile("info", getLog(message));
            } else {
                Log.i(APP_NAME, getLog(message));
            }
        }
    }

    public static void w(String message) {
        if (sDebugMode == DEBUG_TRACE || sDebugMode == DEBUG_FILE) {
            if (sDebugMode == DEBUG_FILE) {
                Log.w(APP_NAME,  getLog(message));
                writeToFile("warn", getLog(message));
            } else {
                Log.w(APP_NAME,  getLog(message));
            }
        }
    }

    public static void d(String tag, String message) {
        if (sDebugMode == DEBUG_TRACE || sDebugMode == DEBUG_FILE) {
            if (sDebugMode == DEBUG_FILE) {
                // The tag becomes part of the message while logcat still sees APP_NAME as the tag;
                // d("NETWORK", "x") logs text ending in "NETWORK >> x".
                Log.d(APP_NAME, getLog(tag + " >> " + message));
                writeToFile("debug", getLog(tag + " >> " + message));
            } else {
                Log.d(APP_NAME, getLog(tag + " >> " + message));
            }
        }
    }

    public static void e(String tag, String message) {
        if (sDebugMode == DEBUG_TRACE || sDebugMode == DEBUG_FILE) {
            if (sDebugMode == DEBUG_FILE) {
                Log.e(APP_NAME, getLog(tag + " >> " + message));
                writeToFile("error", getLog(tag + " >> " + message));
            } else {
                Log.e(APP_NAME, getLog(tag + " >> " + message));
            }
        }
    }

    public static void v(String tag, String message) {
        if (sDebugMode == DEBUG_TRACE || sDebugMode == DEBUG_FILE) {
            if (sDebugMode == DEBUG_FILE) {
                Log.v(APP_NAME, getLog(tag + " >> " + message));
                writeToFile("verbose", getLog(tag + " >> " + message));
            } else {
                Log.v(APP_NAME, getLog(tag + " >> " + message));
            }
        }
    }

    public static void i(String tag, String message) {
        if (sDebugMode == DEBUG_TRACE || sDebugMode == DEBUG_FILE) {
            if (sDebugMode == DEBUG_FILE) {
                Log.i(APP_NAME, getLog(tag + " >> " + message));
                writeToFile("info", getLog(tag + " >> " + message));
            } else {
                Log.i(APP_NAME, getLog(tag + " >> " + message));
            }
        }
    }

    public static void w(String tag, String message) {
        if (sDebugMode == DEBUG_TRACE || sDebugMode == DEBUG_FILE) {
            if (sDebugMode == DEBUG_FILE) {
                Log.w(APP_NAME, getLog(tag + " >> " + message));
                writeToFile("warn", getLog(tag + " >> " + message));
            } else {
                Log.w(APP_NAME, getLog(tag + " >> " + message));
            }
        }
    }

    private static String getLog(String message) {
        // Index 0 is getLog, 1 the LogUtil level method, 2 that method's caller and 3 the caller's
        // caller. This depth holds only while public methods call getLog directly.
        String thisClassName  = new Throwable().getStackTrace()[2].getClassName();
        String thisFileName    = "";
        String thisMethodName = "";
        int    thisLineNumber = 0;

        if (null != thisClassName) {
            // Keeps the text after the last dot, so "com.a.b.Foo" gives "Foo"; a name with no dot
            // is kept whole because lastIndexOf returns -1.
            thisFileName = thisClassName.substring(thisClassName.lastIndexOf(".") + 1);
        }

        String thatClassName  = new Throwable().getStackTrace()[3].getClassName();
        String thatFileName    = "";
        String thatMethodName = "";
        int    thatLineNumber = 0;

        if (null != thatClassName) {
            thatFileName = thatClassName.substring(thatClassName.lastIndexOf(".") + 1);
        }

        thisMethodName = new Throwable().getStackTrace()[2].getMethodName();
        thisLineNumber = new Throwable().getStackTrace()[2].getLineNumber();

        thatMethodName = new Throwable().getStackTrace()[3].getMethodName();
        thatLineNumber = new Throwable().getStackTrace()[3].getLineNumber();

        // The outer caller comes first, for example "[Main] onCreate()[40] >> [Net] run()[12]
        // msg".
        return String.format("[%s] %s()[%d] >> [%s] %s()[%d] %s", thatFileName, thatMethodName, thatLineNumber, thisFileName, thisMethodName, thisLineNumber, message);
    }

}
