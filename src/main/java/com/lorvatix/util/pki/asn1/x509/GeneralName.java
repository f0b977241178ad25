/*
 * Extends the library's general name with a static helper that turns a tagged general name into
 * text. The helper converts it with the inherited getInstance factory and delegates to
 * NameConstraintsExt.GeneralNameToString.
 */
package com.lorvatix.util.pki.asn1.x509;

import com.lorvatix.util.pki.extension.NameConstraintsExt;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * 通用名称，另可把带标记的通用名称转换为文本
 */
public class GeneralName extends org.bouncycastle.asn1.x509.GeneralName {

    public GeneralName(DERObject name, int tag) {
        super(name, tag);
    }

    public GeneralName(X509Name dirName) {
        super(dirName);
    }

    public GeneralName(int tag, String name) {
        super(tag, name);
    }

    /**
     * 通用名称转换为文本：RFC822名称、DNS名称和URI为其字符串，目录名称为DN，
     * IP地址为点分十进制（带掩码时以"/"分隔），注册标识为OID；其他类型为null。
     *
     * @param name 带标记的通用名称
     * @return 文本
     */
    public static String GeneralNameToString(ASN1TaggedObject name) {
        return NameConstraintsExt.GeneralNameToString(getInstance(name));
    }
}
