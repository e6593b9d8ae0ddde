// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.logging;

/**
 * Loggers that write to stderr.
 */
public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("[INFO " + name + "] " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("[ERROR " + name + "] " + message);
            }

            @Override
            public void error(String message, Throwable t) {
                System.err.println("[ERROR " + name + "] " + message + ": " + t);
            }

            @Override
            public void error(Throwable t) {
                System.err.println("[ERROR " + name + "] " + t);
            }
        };
    }
}
