package com.draletix.util;

import android.text.TextUtils;
import android.util.Log;

import com.draletix.Preferences;
import com.draletix.android.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Convenience class to log verbose, warnings, errors or any messages in application
 */
public class AppLog
{
    /**
     * Preference key read by logMessage. When preferences are loaded and this boolean is true,
     * every logged line is also appended to SavedLogs.txt in the app's external files directory.
     */
    public static final String saveLogsKey = "SAVE_LOGS_KEY";//Preference key that enables saving logs to file

    /** Prefix for tag used to identify messages sent to logger */
    public static String TAG = "STLog";

    /** Logging of all data */
    private static boolean enabled = true;


    /**
     * Making constructor private to guarantee no instantiations of class is ever created 
     */
    private AppLog()
    {
        // Throwing here also stops an instance from being created through reflection.
        throw new UnsupportedOperationException();
    }

    /**
     * Returns true if any messages will be logged
     * @return Returns true if any message will be logged
     */
    public static boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Prints message to log with verbose level along with stack trace.
     * @param message Message to log
     * @param t Throwable with exception
     */
    public static void verbose(String message, Throwable t)
    {
        // When the second argument is statically a Throwable, this fixed-arity overload is chosen
        // over verbose(String, Object...), because Java resolves fixed-arity overloads before
        // varargs ones. The same holds for the other levels.
        if (isEnabled())
        {
            logMessage(LogLevel.VERBOSE, t, message);
        }
    }

    /**
     * Prints message to log with debug level along with stack trace.
     *
     * @param message Message to log
     * @param t Throwable with exception
     */
    public static void debug(String message, Throwable t)
    {
        if (isEnabled())
        {
            logMessage(LogLevel.DEBUG, t, message);
        }
    }

    /**
     * Prints message to log with info level along with stack trace.
     * @param message Message to log
     * @param t Throwable with exception
     */
    public static void info(String message, Throwable t)
    {
        if (isEnabled())
        {
            logMessage(LogLevel.INFO, t, message);
        }
    }

    /**
     * Prints message to log with warning level along with stack trace.
     * @param message Message to log
     * @param t Throwable with exception
     */
    public static void warn(String message, Throwable t)
    {
	    // Exception analytics is reported before the enabled check, so it runs even when logging
	    // is off. Only the WARN and ERROR overloads that take a Throwable report it.
	    Application.getInstance().getSmartToyApplicationDelegate().logExceptionAnalytics(t);
        if (isEnabled())
        {
            logMessage(LogLevel.WARN, t, message);
        }
    }

    /**
     * Prints message to log with error level along with stack trace.
     * @param message Message to log
     * @param t Throwable with exception
     */
    public static void error(String message, Throwable t)
    {
		Application.getInstance().getSmartToyApplicationDelegate().logExceptionAnalytics(t);
        if (isEnabled())
        {
            logMessage(LogLevel.ERROR, t, message);
        }
    }

    /**
     * Prints message to log with assert level along with stack trace.
     * @param message Message to log
     * @param t Throwable with exception
     */
    public static void assertLog(String message, Throwable t)
    {
        if (isEnabled())
        {
            logMessage(LogLevel.ASSERT, t, message);
        }
    }

    /**
     * Prints exception information to log only with verbose level
     * @param t Throwable with exception
     */
    public static void verbose(Throwable t)
    {
        if (isEnabled())
        {
            logMessage(LogLevel.VERBOSE, t, null);
        }
    }

    /**
     * Prints exception information to log only with debug level
     * @param t Throwable with exception
     */
    public static void debug(Throwable t)
    {
        if (isEnabled())
        {
            logMessage(LogLevel.DEBUG, t, null);
        }
    }

    /**
     * Prints exception information to log only with info level
     * @param t Throwable with exception
     */
    public static void info(Throwable t)
    {
        if (isEnabled())
        {
            logMessage(LogLevel.INFO, t, null);
        }
    }

    /**
     * Prints exception information to log only with warning level
     * @param t Throwable with exception
     */
    public static void warn(Throwable t)
    {
	    Application.getInstance().getSmartToyApplicationDelegate().logExceptionAnalytics(t);
        if (isEnabled())
        {
            logMessage(LogLevel.WARN, t, null);
        }
    }

    /**
     * Prints exception information to log only with error level
     * @param t Throwable with exception
     */
    public static void error(Throwable t)
    {
		Application.getInstance().getSmartToyApplicationDelegate().logExceptionAnalytics(t);
        if (isEnabled())
        {
            logMessage(LogLevel.ERROR, t, null);
        }
    }

    /**
     * Prints exception information to log only with assert level
     * @param t Throwable with exception
     */
    public static void assertLog(Throwable t)
    {
        if (isEnabled())
        {
            logMessage(LogLevel.ASSERT, t, null);
        }
    }

    /**
     * Prints message to log with verbose level along with all arguments and stack trace.
     * @param message Message to log
     * @param t Throwable with exception
     * @param args Arguments produces message specific for this line of log
     */
    public static void verbose(Throwable t, String message, Object... args)
    {
        if (isEnabled())
        {
            logFormatted(LogLevel.VERBOSE, t, message, args);
        }
    }

    /**
     * Prints message with debug level to log along with all arguments and stack trace.
     * @param message Message to log
     * @param t Throwable with exception
     * @param args Arguments produces message specific for this line of log
     */
    public static void debug(Throwable t, String message, Object... args)
    {
        if (isEnabled())
        {
            logFormatted(LogLevel.DEBUG, t, message, args);
        }
    }

    /**
     * Prints message with info level to log along with all arguments and stack trace.
     * @param message Message to log
     * @param t Throwable with exception
     * @param args Arguments produces message specific for this line of log
     */
    public static void info(Throwable t, String message, Object... args)
    {
        if (isEnabled())
        {
            logFormatted(LogLevel.INFO, t, message, args);
        }
    }

    /**
     * Prints message with warning level to log along with all arguments and stack trace.
     * @param message Message to log
     * @param t Throwable with exception
     * @param args Arguments produces message specific for this line of log
     */
    public static void warn(Throwable t, String message, Object... args)
    {
		Application.getInstance().getSmartToyApplicationDelegate().logExceptionAnalytics(t);
        if (isEnabled())
        {
            logFormatted(LogLevel.WARN, t, message, args);
        }
    }

    /**
     * Prints message with error level to log along with all arguments and stack trace.
     * @param message Message to log
     * @param t Throwable with exception
     * @param args Arguments produces message specific for this line of log
     */
    public static void error(Throwable t, String message, Object... args)
    {
		Application.getInstance().getSmartToyApplicationDelegate().logExceptionAnalytics(t);
        if (isEnabled())
        {
            logFormatted(LogLevel.ERROR, t, message, args);
        }
    }

    /**
     * Prints message with assert level to log along with all arguments and stack trace.
     * @param message Message to log
     * @param t Throwable with exception
     * @param args Arguments produces message specific for this line of log
     */
    public static void assertLog(Throwable t, String message, Object... args)
    {
        if (isEnabled())
        {
            logFormatted(LogLevel.ASSERT, t, message, args);
        }
    }


    /**
     * Prints message to log with verbose level along with all arguments
     * @param message Message to log
     * @param args Arguments produces message specific for this line of log
     */
    public static void verbose(String message, Object... args)
    {
        if (isEnabled())
        {
            logFormatted(LogLevel.VERBOSE, null, message, args);
        }
    }

    /**
     * Prints message with debug level to log along with all arguments
     * @param message Message to log
     * @param args Arguments produces message specific for this line of log
     */
    public static void debug(String message, Object... args)
    {
        if (isEnabled())
        {
            logFormatted(LogLevel.DEBUG, null, message, args);
        }
    }

    /**
     * Prints message with info level to log along with all arguments
     * @param message Message to log
     * @param args Arguments produces message specific for this line of log
     */
    public static void info(String message, Object... args)
    {
        if (isEnabled())
        {
            logFormatted(LogLevel.INFO, null, message, args);
        }
    }

    /**
     * Prints message with warning level to log along with all arguments
     * @param message Message to log
     * @param args Arguments produces message specific for this line of log
     */
    public static void warn(String message, Object... args)
    {
        // This overload has no Throwable and does not report exception analytics.
        if (isEnabled())
        {
            logFormatted(LogLevel.WARN, null, message, args);
        }
    }

    /**
     * Prints message with error level to log along with all arguments
     * @param message Message to log
     * @param args Arguments produces message specific for this line of log
     */
    public static void error(String message, Object... args)
    {
        if (isEnabled())
        {
            logFormatted(LogLevel.ERROR, null, message, args);
        }
    }

    /**
     * Prints message with assert level to log along with all arguments
     * @param message Message to log
     * @param args Arguments produces message specific for this line of log
     */
    public static void assertLog(String message, Object... args)
    {
        if (isEnabled())
        {
            logFormatted(LogLevel.ASSERT, null, message, args);
        }
    }

    /**
     * Prints message with verbose level without any additional arguments
     * @param message Message to log
     */
    public static void verbose(String message)
    {
        if (isEnabled())
        {
            logMessage(LogLevel.VERBOSE, null, message);
        }
    }

    /**
     * Prints message with debug level without any additional arguments
     * @param message Message to log
     */
    public static void debug(String message)
    {
        if (isEnabled())
        {
            logMessage(LogLevel.DEBUG, null, message);
        }
    }

    /**
     * Prints message with info level without any additional arguments
     * @param message Message to log
     */
    public static void info(String message)
    {
        if (isEnabled())
        {
            logMessage(LogLevel.INFO, null, message);
        }
    }

    /**
     * Prints message with warning level without any additional arguments
     * @param message Message to log
     */
    public static void warn(String message)
    {
        if (isEnabled())
        {
            logMessage(LogLevel.WARN, null, message);
        }
    }

    /**
     * Prints message with error level without any additional arguments
     * @param message Message to log
     */
    public static void error(String message)
    {
        if (isEnabled())
        {
            logMessage(LogLevel.ERROR, null, message);
        }
    }

    /**
     * Prints message with assert level without any additional arguments
     * @param message Message to log
     */
    public static void assertLog(String message)
    {
        if (isEnabled())
        {
            logMessage(LogLevel.ASSERT, null, message);
        }
    }

    /**
     * Log providing exception and format with specific parameters
     * @param t Throwable with exception. Null value means ignoring any exceptions, 
     * @param message Message format with {@link String#format(String, Object...)}
     * @param args Message parameters
     */
    private static void logFormatted(LogLevel level, Throwable t, String message, Object... args)
    {
        try
        {
            // A null format with arguments is rejected. A null format with no arguments falls
            // through and logs only the throwable, or an empty line.
            if (message == null && args != null && args.length > 0)
            {
                throw new IllegalArgumentException("message format is not set but arguments are presented");
            }
            // String.format throws on a specifier that does not fit its argument. The catch below
            // handles that.
            logMessage(level, t, message == null ? null : String.format(message, args));
        }
        catch (Exception e)
        {
            // Any failure in formatting is logged as a warning with its stack trace instead of
            // reaching the caller, so a malformed log call never throws. The intended message is
            // lost, and the exception also goes to analytics.
            warn(e);
        }
    }

    /**
     * Prefixes the message with the thread name and the caller's file and line, writes it to the log
     * and, if saving logs is enabled in preferences, appends it to SavedLogs.txt.
     * @param level Message level is determining how message will be handles
     * @param t Exception to log if any, otherwise - set to null
     * @param message Message to show in logs. If null, the stack trace of the exception is used
     */
    private static void logMessage(LogLevel level, Throwable t, String message)
    {
        // Message resolution: no message and no throwable gives an empty line; no message gives
        // the stack trace alone; both gives the message, a newline, then the trace.
        if (message == null)
        {
            if (t == null)
            {
                message = "";
            }
            else
            {
                message = Log.getStackTraceString(t);     // appends Throwable class name itself already
                // Log.getStackTraceString can return an empty string (it does for chains
                // containing UnknownHostException), so fall back to the throwable's own message. A
                // null result prints as "null" when concatenated below.
                if (TextUtils.isEmpty(message))
                {
                    message = t.getMessage();
                }
            }
        }
        else
        {
            if (t != null)
            {
                message += "\n" + Log.getStackTraceString(t);
            }
        }

        StackTraceElement caller = Utils.getCaller();         // method should still work even if more code is added to barebones
        StringBuilder sb = new StringBuilder();

        // StackTraceElement uses negative line numbers for unknown or native frames. In that case
        // only the file name is shown and the thread name is left out.
        if (caller.getLineNumber() >= 0)
        {
        	sb.append("[");
        	sb.append(Thread.currentThread().getName()).append("] ");
            // Example prefix: "[main] [(WifiConnector.java:644)]".
            sb.append(String.format("[(%s:%d)]", caller.getFileName(), caller.getLineNumber()));
        }
        else
        {
            sb.append(String.format("[(%s)]", caller.getFileName()));
        }

        String s = sb.toString();
        // Both branches start the prefix with '[', so the separating space is always appended
        // before the message.
        if (s.length() > 0 && !Character.isWhitespace(s.charAt(0)))
        {
            s = s + " ";
        }

        // The priority passed is the android.util.Log constant held by LogLevel.
        Log.println(level.intValue(), TAG, s + message);
        
        // Until preferences are loaded, lines go to logcat only, even when saving is switched on.
        if(Preferences.loaded && Preferences.getBoolean(saveLogsKey) && Application.getInstance().getApplicationContext() != null){
        	File file = new File(Application.getInstance().getApplicationContext().getExternalFilesDir(null), "SavedLogs.txt");
        	FileOutputStream fileWriter = null;
        	OutputStreamWriter outputStreamWriter = null;
        	try {
    			// The file is opened in append mode and closed on every call. Each line costs an
    			// open and a close, but no handle stays open between calls.
    			fileWriter = new FileOutputStream(file, true);
    			outputStreamWriter = new OutputStreamWriter(fileWriter);
    			
    			// A new formatter is built per call. SimpleDateFormat is not thread-safe, and this
    			// method runs on any caller's thread. The time uses the device's default time
    			// zone.
    			SimpleDateFormat dateformatterInDevice = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    			Calendar c = Calendar.getInstance();

    			// Line layout: timestamp, numeric priority (5 for WARN, 6 for ERROR), TAG, then
    			// the prefixed message, ended by CRLF.
    			outputStreamWriter.append(String.format("%s --- %d --- %s --- %s \r\n", dateformatterInDevice.format(c.getTime()), level.intValue(), TAG, s + message));
    			
    			outputStreamWriter.close();
    			fileWriter.close();
    		} catch (Exception e) {
    			Log.w(TAG, "Error writing " + file, e);
    		} finally {
    			if (outputStreamWriter != null) {
    				try { outputStreamWriter.close(); } catch (Exception ignored) { }
    			}
    			if (fileWriter != null) {
    				try { fileWriter.close(); } catch (Exception ignored) { }
    			}
    		} 
        }
    }

    /**
     * Level of log message indicates its status: verbose, debug, info, warnings, errors and assert
     */
    public enum LogLevel
    {
        /**
         * Values are the android.util.Log priorities, rising from VERBOSE (2) to ASSERT (7).
         * isLoggable depends on this order.
         */
        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR),
        ASSERT(Log.ASSERT);

        private final int level;

        private LogLevel(int level)
        {
            this.level = level;
        }

        /**
         * Returns integer representation of log level
         * @return Log level mapped to android.util.Log constants
         */
        public int intValue()
        {
            return level;
        }

        /**
         * Checks if current log level should be processed given log level of the message
         * @param logLevel
         * @return true if this log level is more important than current log level, meaning message should be processed. If passed log level is null, message shouldn't be logged, - false will be returned.
         */
        public boolean isLoggable(LogLevel logLevel)
        {
            // Example: DEBUG.isLoggable(WARN) is true because 3 <= 5, and WARN.isLoggable(DEBUG)
            // is false.
            return logLevel != null && intValue() <= logLevel.intValue();
        }
    }
}
