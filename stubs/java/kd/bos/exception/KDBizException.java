// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.exception;

/**
 * A business error whose message is shown to the user.
 */
public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
