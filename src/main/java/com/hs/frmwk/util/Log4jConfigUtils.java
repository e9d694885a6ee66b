package com.hs.frmwk.util;

import java.io.IOException;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * <code>Log4jConfigUtils</code> is a help class for configuring Log4j.
 */
public class Log4jConfigUtils
{
    /**
     * Java Utility convention - prevent the instantiate.
     */
    private Log4jConfigUtils()
    {
    }

    /**
     * Configure the Log4j logging system, using the default configuration: info level, with simple
     * layout, output is sent to the console.
     */
    public static void configure()
    {
        configure("INFO", null, null, false);
    }

    /**
     * Configure the Log4j logging system, using the specified level, supported values can be:
     * <code>DEBUG</code>, <code>WARN</code>, <code>ERROR</code>, <code>FATAL</code>,
     * <code>ALL</code>, <code>OFF</code>. Any other value selects <code>INFO</code>.
     *
     * @param level The configuration logging level.
     */
    public static void configure(String level)
    {
        configure(level, null, null, false);
    }

    /**
     * Configure the Log4j logging system, using the specified level and layout. The <code>
     * level</code> has supported values like <code>DEBUG</code>, <code>WARN</code>,
     * etc... The <code>layout</code> is in the format of <code>PatternLayout</code>. If the <code>
     * filePath</code> is not <code>null</code>, then the logging content will be written to that
     * file. Otherwise, the log is displayed on the console.
     *
     * @param level The configuration logging level.
     * @param layout The layout pattern.
     * @param filePath The log file path to write to.
     * @param appendMode The flag to indicate append to the existing file, or not.
     */
    public static void configure(String level, String layout, String filePath, boolean appendMode)
    {
        // A null or empty layout gets the default pattern. It holds elapsed milliseconds, thread,
        // level, category, nested context, then the message and a line break.
        if (null == layout || "".equals(layout))
        {
            layout = "%r [%t] %p %c %x - %m%n";
        }

        PatternLayout patternLayout = new PatternLayout(layout);
        Appender appender = null;

        if (null != filePath && !"".equals(filePath))
        {
            try
            {
                // FileAppender opens the file at once. If that fails, the console is used so
                // logging still works.
                appender = new FileAppender(patternLayout, filePath, appendMode);
            }
            catch (IOException e)
            {
                System.err.println("Cannot open file: " + filePath);
                appender = new ConsoleAppender(patternLayout);
            }
        }
        else
        {
            appender = new ConsoleAppender(patternLayout);
        }

        Logger rootLogger = Logger.getRootLogger();
        // The appender is added, not swapped in. Calling configure twice sends each event to both
        // appenders until resetConfiguration removes them.
        rootLogger.addAppender(appender);
        // INFO is the fallback for any unrecognised or null level, since equalsIgnoreCase(null) is
        // false.
        Level lvl = Level.INFO;

        if ("DEBUG".equalsIgnoreCase(level))
        {
            lvl = Level.DEBUG;
        }
        else if ("WARN".equalsIgnoreCase(level))
        {
            lvl = Level.WARN;
        }
        else if ("ERROR".equalsIgnoreCase(level))
        {
            lvl = Level.ERROR;
        }
        else if ("FATAL".equalsIgnoreCase(level))
        {
            lvl = Level.FATAL;
        }
        else if ("ALL".equalsIgnoreCase(level))
        {
            lvl = Level.ALL;
        }
        else if ("OFF".equalsIgnoreCase(level))
        {
            lvl = Level.OFF;
        }

        // Loggers without their own level inherit this root level.
        rootLogger.setLevel(lvl);
    }

    /**
     * Reset the Log4j logging system configuration.
     */
    public static void resetConfiguration()
    {
        // All appenders are removed and the default hierarchy settings are restored.
        LogManager.resetConfiguration();
    }
}
