/*
 * Adapts a Java KeyDeviceDriver, created by reflection from a class name, to the driver interface
 * used by CFCAKeyDeviceImpl. Most methods delegate directly to it without error-code handling, so
 * their results and failures come from that class. Image verification uses a NativeViewImageDriver
 * that is created only in getViewImage, so signing with a non-null image code needs getViewImage
 * to have run first on the same instance.
 */
package cfca.mobile.scap.impl;

import android.content.Context;

import cfca.mobile.exception.CodeException;
import cfca.mobile.keydevice.CCFCCBPrivateInterface;
import cfca.mobile.keydevice.JniResult;
import cfca.mobile.keydevice.KeyDeviceDriver;
import cfca.mobile.keydevice.NativeViewImageDriver;
import cfca.mobile.scap.CFCACertificate;

import java.util.List;

public class CFCAKeyDriverImpl_Java implements CCFCCBPrivateInterface,
        CFCAKeyDriver {

    private static final long serialVersionUID = -7126354577618690038L;

    /**
     * Java驱动接口
     */
    KeyDeviceDriver driver;

    /**
     * 使用成功与否的返回值
     */
    private int SUCCESS = 0;


    /**
     * 获取验证码接口对象
     */
    NativeViewImageDriver nativeViewImageDriver = null;

    /**
     * 获取验证码驱动对象名称 String类型
     */
    private String driverName = "vcode";

    public int getPasswordCanRetries(final byte[] caInfo) {
        return 0;
    }

    @Override
    public void changePassword(byte[] cert, String originalPassword,
                               String newPassword, Context context) {
        driver.changePassword(cert, originalPassword, newPassword,
                context);
    }

    @Override
    public byte[] createRSAKey(String password, Context context,
                               int keyBits) {
        return driver.createRSAKey(password, context, keyBits);
    }

    @Override
    public byte[] decryptEnvelope(byte[] pkcs7EnvelopeData, String password,
                                 Context context, byte[] indata) {

        return driver.decryptEnvelopeData(pkcs7EnvelopeData,
                password, context, indata);
    }

    @Override
    public void deleteCertificate(String password, Context context,
                                  CFCACertificate cert) {

    }

    @Override
    public String getDeviceSerialNumber(Context context) {
        return driver.getDeviceSerialNumber(context);
    }

    @Override
    public byte[] getViewImage() {
        // Each call creates a new image driver and keeps it in the field, so the verification in
        // signMessage uses the driver that produced the latest image.
        nativeViewImageDriver = new NativeViewImageDriver(driverName);

        return nativeViewImageDriver.getVImage().getByteResult();
    }

    @Override
    public List getX509Certificates(Context context) {

        // Returns the driver's list as given; CFCAKeyDeviceImpl casts each element to a byte
        // array.
        return driver.getX509Certificates(context);

    }

    @Override
    public void importX509Certificate(byte[] cert, Context context) {

        driver.importX509Certificate(cert, context);
    }

    @Override
    public boolean isConnected() {
        return driver.isConnected();
    }

    @Override
    public byte[] signMessage(byte[] certlist, String password,
                              Context context, byte[] indata, String signAlg, String vImageCode) {

        byte[] result = null;

        // Only a null code skips verification; an empty string is still sent to verifyVImage.
        if (vImageCode == null) {
            result = driver.signData(certlist, password, context, indata,
                    signAlg);
        } else {
            final JniResult jResult = nativeViewImageDriver
                    .verifyVImage(vImageCode);

            // Verification passes only when the native integer result is 0; on failure the method
            // returns null instead of throwing.
            if (jResult.getiResult() == SUCCESS) {
                result = driver.signData(certlist, password, context, indata,
                        signAlg);
            } else {
                result = null;
            }
        }

        return result;
    }


    public CFCAKeyDriverImpl_Java(String driver) throws CodeException {
        super();

        try {
            // The named class needs a public no-argument constructor and must implement
            // KeyDeviceDriver; a missing class, a failed construction or the wrong type all become
            // S_LIB_INITIALIZATION_FAILED.
            this.driver = (KeyDeviceDriver)Class.forName(driver).newInstance();
        } catch (Exception e) {
            throw new CodeException(CodeException.S_LIB_INITIALIZATION_FAILED, "加载驱动类" + driver + "失败！", e);
        }
    }
}
