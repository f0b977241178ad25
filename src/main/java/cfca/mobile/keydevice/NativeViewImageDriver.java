package cfca.mobile.keydevice;

import java.io.Serializable;

/**
 * Native验证图片驱动: the verification image of a signature and the check of its code.
 */
public class NativeViewImageDriver implements Serializable {
	private static final long serialVersionUID = 1L;

	public NativeViewImageDriver(String libName) {
		System.loadLibrary(libName);
	}

	/**
	 * 获取验证图片
	 * 
	 * @return byteResult为图片数据
	 */
	public native JniResult getVImage();

	/**
	 * 校验验证图片上的code
	 * 
	 * @return iResult为0表示校验通过
	 */
	public native JniResult verifyVImage(String code);
}
