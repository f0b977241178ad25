/*
 * Plain holder for the outcome of a sign (scapType 2) or change-password (scapType 3) operation.
 * The flag marks success (0) or cancel (1), and resultValue or exception carries the output or the
 * failure.
 */
package cfca.mobile.scap;

import cfca.mobile.exception.CodeException;

public class ScapResult {

	public static int scapType_sign = 2;
	public static int scapType_changePWD = 3;
	
	/** 操作成功 */
	public static int resultType_success = 0;
	/** 操作取消 */
	public static int resultType_cancel = 1;
	
	/**
	 * Unset, it defaults to 0, which equals resultType_success.
	 */
	private int flag;
	private int scapType;
	private byte[] resultValue;
	private CodeException exception;
	
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public int getScapType() {
		return scapType;
	}
	public void setScapType(int scapType) {
		this.scapType = scapType;
	}
	public byte[] getResultValue() {
		return resultValue;
	}
	public void setResultValue(byte[] resultValue) {
		this.resultValue = resultValue;
	}
	public CodeException getException() {
		return exception;
	}
	public void setException(CodeException exception) {
		this.exception = exception;
	}
	

}
