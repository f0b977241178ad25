package cfca.mobile.keydevice;

import java.io.Serializable;
import java.util.List;

/**
 * Native接口的返回值: the native library fills the field that its call answers with; errorCode 0
 * means success.
 */
public class JniResult implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 错误码 */
	private long errorCode;

	private boolean boolResult;

	private int iResult;

	private String stringResult;

	private byte[] byteResult;

	/** DER格式证书(byte[])的列表 */
	private List listByte;

	public long getErrorCode() {
		return errorCode;
	}

	public boolean getBoolResult() {
		return boolResult;
	}

	public int getiResult() {
		return iResult;
	}

	public String getStringResult() {
		return stringResult;
	}

	public byte[] getByteResult() {
		return byteResult;
	}

	public List getListByte() {
		return listByte;
	}
}
