/*
 * Finds usable key devices. getActiveDevices parses the XML held in deviceConfig and walks each
 * device element and each of its driverName entries. It builds a driver according to the language
 * attribute and skips any driver that reports it is not connected. Each remaining driver is
 * wrapped, with the device type, the name and the context, into a CFCAKeyDevice and added to the
 * returned list.
 */
package cfca.mobile.scap;

import android.content.Context;

import cfca.mobile.exception.CodeException;
import cfca.mobile.scap.impl.CFCAKeyDeviceImpl;
import cfca.mobile.scap.impl.CFCAKeyDriver;
import cfca.mobile.scap.impl.CFCAKeyDriverImpl_C;
import cfca.mobile.scap.impl.CFCAKeyDriverImpl_Java;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 
 *CFCA智能设备密钥SCAP接口库入口类
 *
 */
public class CfcaScap {
	/** 操作Context */
	public static Context context;

	/**
	 * Built-in configuration with one device of type 1 and one C driver named KeyDeviceDriver, so
	 * at most one device is found from it.
	 */
	private static String deviceConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<root>"
			+ "<device>" 
			+ "<deviceType>1</deviceType>"
			+ "<deviceName>CFCA手机证书</deviceName>"
			+ "<driverName language=\"C\">KeyDeviceDriver</driverName>" 
			+ "</device> "
			+ "</root>";

	/**
	 * 获取本SCAP版本
	 * 
	 * @return 本SCAP版本
	 */
	public static String getVersion() {
		return "1.0.0.1";
	}

	/**
	 * 查探可用的密钥设备
	 * 
	 * @param context
	 *            Android上下文
	 * @return 可用的密钥设备列表
	 * @throws CodeException
	 */
	public static List getActiveDevices(Context context) throws CodeException {
		// Stays null, not an empty list, when the configuration has no device element, so callers
		// must check for null.
		List keyList = null;
		if (context == null) {
			throw new CodeException(CodeException.S_INVALID_PARAMETER,
					"参数无效：context");
		}

		InputStream input = new ByteArrayInputStream(deviceConfig.getBytes());

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = null;
		// Any builder or parse failure is rethrown as S_LIB_INITIALIZATION_FAILED, with the cause
		// attached.
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(input);
		} catch (Exception e) {
			throw new CodeException(CodeException.S_LIB_INITIALIZATION_FAILED,
					"读取配置文件IO错误", e);
		}

		// 获取所有device节点
		NodeList nodes = doc.getElementsByTagName("device");
		if (nodes != null && nodes.getLength() > 0) {
			// 设备列表
			keyList = new ArrayList();
			for (int i = 0; i < nodes.getLength(); i++) {
				Element deviceElement = (Element) nodes.item(i);

				// 设备类型
				String strDeviceType = ((Element) deviceElement
						.getElementsByTagName("deviceType").item(0))
						.getFirstChild().getNodeValue();
				// A non-numeric deviceType throws NumberFormatException, which is not wrapped in
				// CodeException.
				int deviceType = Integer.parseInt(strDeviceType);

				// 设备名字
				String deviceName = ((Element) deviceElement
						.getElementsByTagName("deviceName").item(0))
						.getFirstChild().getNodeValue();

				NodeList drivers = deviceElement
						.getElementsByTagName("driverName");
				if (drivers != null && drivers.getLength() > 0) {
					for (int j = 0; j < drivers.getLength(); j++) {
						Element driverElement = (Element) drivers.item(j);
						String strLanguage = driverElement
								.getAttribute("language");
						String driverName = driverElement.getFirstChild()
								.getNodeValue();
						CFCAKeyDriver keyDriver = null;
						// For language "java", a failure to construct the driver becomes
						// S_LIB_INITIALIZATION_FAILED, and a driver that is not connected is
						// skipped without adding a device.
						if (strLanguage.equals("java")) {
							try {
								keyDriver = new CFCAKeyDriverImpl_Java(
										driverName);
							} catch (Exception e) {
								throw new CodeException(
										CodeException.S_LIB_INITIALIZATION_FAILED,
										"加载驱动类" + driverName + "失败！", e);
							}
							if (!keyDriver.isConnected()) {
								continue;
							}
						} else {
							keyDriver = null;
						}
				
						
						// For language "C", which the built-in configuration uses, a native driver
						// is built by name and skipped if it is not connected.
						if (strLanguage.equals("C")) {
							keyDriver = new CFCAKeyDriverImpl_C(driverName);
							if (!keyDriver.isConnected()) {
								continue;
							}
						}
						// Each connected driver gets its own device object, carrying this
						// element's type and name.
						CFCAKeyDevice keyDevice = CFCAKeyDeviceImpl
								.getInstance(keyDriver, deviceType, deviceName,
										context);
						keyList.add(keyDevice);
					}
				}
			}
		}
		return keyList;
	}
}
