// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.threads;

/**
 * A pool that runs tasks on its own threads; the host waits for its work before it prints a step.
 */
public interface ThreadPool {
    void execute(Runnable task);
}
