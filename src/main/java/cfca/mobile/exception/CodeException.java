/*
 * Checked exception that carries a string error code beside the usual message and cause. The
 * public S_ fields hold the known codes as negative-number strings. Each of the four constructors
 * stores whatever code the caller passes, and callers read it back through getCode.
 */
package cfca.mobile.exception;

/**
 * CFCA手机证书签名异常
 */
public class CodeException extends Exception {
	private static final long serialVersionUID = -4250114006581270822L;
	/**
	 * 设备故障
	 */
	public static String S_DEVICE_FAILURE = "-1";
	/**
	 * 密码错误
	 */
	public static String S_INVALID_PASSWORD = "-2";
	/**
	 * 设备已锁定
	 */
	public static String S_DEVICE_LOCK = "-3";
	/**
	 * 内存不足
	 */
	public static String S_NOT_ENOUGH_MEMORY = "-4";
	/**
	 * 数字证书错误
	 */
	public static String S_INVALID_CERTIFICATE = "-5";
	/**
	 * 算法错误
	 */
	public static String S_INVALID_ALGORITHM = "-6";
	/**
	 * 参数无效
	 */
	public static String S_INVALID_PARAMETER = "-7";
	/**
	 * 未知错误
	 */
	public static String S_UNKOWN_ERROR = "-8";
	/**
	 * 用户取消
	 */
	public static String S_USER_CANCEL = "-9";
	/**
	 * 操作超时
	 */
	public static String S_TIME_OUT = "-10";
	/**
	 * 容器已满
	 */
	public static String S_CONTAINER_ISFULL = "-11";
	/**
	 * JNI库初始化错误
	 */
	public static String S_LIB_INITIALIZATION_FAILED = "-12";
	
	/**
	 * Never checked by the constructors, so it may be any string or null, not only one of the S_
	 * values.
	 */
	private String code;
	public CodeException(String code){
		this.code = code;
	}
	public CodeException(String code,String message){
		super(message);
		this.code = code;
	}
	public CodeException(String code,String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}
	public CodeException(String code,Throwable cause) {
		super(cause);
		this.code = code;
	}
	/**
	 * The codes are strings, so compare the result to the S_ constants with equals.
	 */
	public String getCode(){
		return this.code;
	}	
	
}
