/*
 * Shared string constants: charset and algorithm names, a version string, XML tag names for
 * payment fields, and resource paths for a certificate, images and a device configuration file.
 */
package cfca.mobile.constant;

public interface CFCAScapConst {
    String CHARSET_ASCII = "ASCII";

    // 加密算法:PBEWITHSHAAND128BITRC4
    String ALGORITHM_RC4128 = "PBEWITHSHAAND128BITRC4";
    String ALGORITHM__SHA1 = "SHA-1";

    String X509 = "X.509";

    String utf8 = "UTF-8";

    String language_C = "C";

    String language_Java = "java";

    String attribute_language = "language";

    String versionCode = "1.0.0.1";

    String root = "root";

    /**
     * These four names match the tags that PKCSUtil.getXMLValue looks up, but that method spells
     * them as literals, so renaming one here does not change parsing.
     */
    String payAmount = "payAmount";

    String payeeName = "payeeName";

    String payeeAccount = "payeeAccount";

    String payAccount = "payAccount";


    String file_cert_cms = "/res/x509.pub";
    // 图片
    String cfca_bg = "/res/cfca_bg.png";
    String cfca_start = "/res/cfca_start.gif";
    String cfca_pswbg = "/res/cfca_pswbg.png";
    String cfca_button = "/res/cfca_button.png";
    String cfca_buttonchecked = "/res/cfca_buttonchecked.png";
    String cfca_fastlight = "/res/cfca_fastlight.gif";
    String cfca_green = "/res/cfca_green.gif";
    String cfca_red = "/res/cfca_red.gif";
    // 配置文件路径
    String configXml_Name = "/config/DeviceConfig.xml";
    // XML节点名
    String configDevice_Node = "device";
    String configKeyClass_Node = "driverName";
    String configDeviceType_Node = "deviceType";
    String configDeviceName_Node = "deviceName";

}
