/*
 * Stand-in for the host platform (kd.bos), not the platform itself: a business error, unchecked.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
