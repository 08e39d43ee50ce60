/*
 * Stand-in for the platform's BosErrorCode (the platform itself can't be had here).
 */
package kd.bos.exception;

public class BosErrorCode {

	public static final ErrorCode systemError = new ErrorCode("systemError");
}
