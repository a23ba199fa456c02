/*
 * Stand-in for the maker's logger provider (net.doo.snap.util.log), which is not served.
 */
package net.doo.snap.util.log;

public final class LoggerProvider {
    private static final Logger LOGGER = new Logger();

    private LoggerProvider() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
