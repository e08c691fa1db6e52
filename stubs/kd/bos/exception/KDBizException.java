// Stand-in for the host platform's KDBizException: a business error whose message the page shows.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
