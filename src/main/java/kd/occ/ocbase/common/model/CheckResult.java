/*
 * Immutable pass or fail outcome made only through its two factories. returnTrue leaves the
 * message null, and returnFalse carries the reason.
 */
package kd.occ.ocbase.common.model;

/**
 * 校验结果
 */
public class CheckResult {

	private final boolean success;

	private final String msg;

	private CheckResult(boolean success, String msg) {
		this.success = success;
		this.msg = msg;
	}

	public static CheckResult returnTrue() {
		return new CheckResult(true, null);
	}

	public static CheckResult returnFalse(String msg) {
		return new CheckResult(false, msg);
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}
}
