/*
 * Stand-in for the i18nlog library's mazz.i18n.LoggerFactory, which no registry serves. Only the
 * member the console calls.
 */
package mazz.i18n;

public class LoggerFactory {

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz);
    }
}
