package cfca.mobile.scap.impl;

import android.content.Context;

import cfca.mobile.exception.CodeException;

import java.io.Serializable;
import java.util.List;

/**
 * 加密设备驱动接口
 */
public interface CFCAKeyDriver extends Serializable{
    /**
     * 判断是否有连接另一端硬件设备
     *
     * @return boolean 如果连接成功了就返回True，没有连接成功就返回False
     */
    boolean isConnected();

    /**
     * 签名数据 本函数提供某些USBKEY和安全卡等设备的签名方式
     *
     * @param certlist x509证书
     * @param password pin码
     * @param context  Android上下文
     * @param indata   信息源
     * @param signAlg  签名的算法
     * @param vImageCode 验证图片的code值
     *
     * @return byte[] P1签名值
     * @throws CodeException
     */
    byte[] signMessage(final byte[] certlist, final String password,
                       final Context context, final byte[] indata,
                       final String signAlg, final String vImageCode) throws CodeException;

    /**
     * 产生密钥 本函数提供某些USBKEY和安全卡等设备的密钥产生
     *
     * @param password pin码
     * @param context  Android上下文
     * @param keyBits  密钥的比特数
     * @return byte[] 公钥数据
     * @throws CodeException
     */
    byte[] createRSAKey(final String password, final Context context,
                        int keyBits) throws CodeException;

    /**
     * 取证书 本函数获得某USBKEY和安全卡设备下所有的证书列表
     *
     * @param context Android上下文
     * @return List 证书列表
     * @throws CodeException
     */
    List getX509Certificates(final Context context) throws CodeException;

    /**
     * 导入证书
     * <p>
     * 本函数向某用USBKEY和安全卡设备中导入证书
     * </p>
     *
     * @param cert        需要导入的证书的二进制值
     * @param context     Android上下文
     * @throws CodeException
     */
    void importX509Certificate(final byte[] cert, final Context context) throws CodeException;

    /**
     * 解开数字信封 本函数支持某些USBKEY和安全卡等设备的数字信封解密
     *
     * @param pkcs7EnvelopeData P7信封数据
     * @param password pin码
     * @param context  Android上下文
     * @param indata   附加数据
     * @return byte[] 解开的内容数据
     * @throws CodeException
     */
    byte[] decryptEnvelope(final byte[] pkcs7EnvelopeData, final String password,
                          final Context context, final byte[] indata) throws CodeException;

    /**
     * 获取验证图片 本函数提供某些USBKEY和安全卡等设备的获取验证图片操作
     *
     * @return byte[] 获取到的图片数据
     */
    byte[] getViewImage();

    /**
     * 获得设备序列号 本函数支持某些USBKEY和安全卡等设备的序列号的获取
     *
     * @param context Android上下文
     * @return String 设备的序列号
     * @throws CodeException
     */
    String getDeviceSerialNumber(final Context context) throws CodeException;

    /**
     * 修改pin码
     * <p>
     * 本函数修改某个证书的pin码
     * </p>
     *
     * @param cert        修改证书的证书
     * @param originalPassword 原始pin码
     * @param newPassword 新的pin码
     * @param context     Android上下文
     * @throws CodeException
     */
    void changePassword(byte[] cert, String originalPassword,
                        String newPassword, Context context) throws CodeException;

    /**
     * 获取pin码可重试次数
     *
     * @param caInfo 证书信息
     * @return 可重试次数
     */
    int getPasswordCanRetries(byte[] caInfo);
}
