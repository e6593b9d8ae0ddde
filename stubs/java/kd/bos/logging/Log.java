// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.logging;

/**
 * A logger.
 */
public interface Log {
    void info(String message);

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);
}
