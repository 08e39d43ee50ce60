/*
 * Stand-in for the platform's ErrorCode (the platform itself can't be had here).
 */
package kd.bos.exception;

public class ErrorCode {

	private final String code;

	public ErrorCode(String code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return code;
	}
}
