/*
 * Stand-in for the i18nlog library's mazz.i18n.Logger, which no registry serves. Only the members
 * the console calls; each message is formatted with its arguments and handed on to log4j.
 */
package mazz.i18n;

import java.text.MessageFormat;

public class Logger {

    private final org.apache.log4j.Logger log;

    Logger(Class<?> clazz) {
        log = org.apache.log4j.Logger.getLogger(clazz);
    }

    public void info(String message, Object... args) {
        if (log.isInfoEnabled()) {
            log.info(format(message, args));
        }
    }

    public void debug(String message, Object... args) {
        if (log.isDebugEnabled()) {
            log.debug(format(message, args));
        }
    }

    private static String format(String message, Object[] args) {
        return args == null || args.length == 0 ? message : MessageFormat.format(message, args);
    }
}
