/*
 * Stand-in for the platform's KDException (the platform itself can't be had here).
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDException(Throwable cause, ErrorCode errorCode) {
		super(errorCode.toString(), cause);
	}
}
