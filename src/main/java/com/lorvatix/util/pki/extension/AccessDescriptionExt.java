/*
 * Simple holder for one access description: the method OID, the location text, and an integer name
 * type. All three can be set without any check. The type defaults to 0, which matches none of the
 * type codes listed in the class comment, so the caller sets the real code.
 */
package com.lorvatix.util.pki.extension;

/**
 * 信息访问描述：访问方法的OID，访问位置及其通用名称类型
 * （SubjectInformationAccessExt 中的 *_TYPE_NAME 常量：1 RFC822、2 DNS、4 DN、6 URI、7 IP地址）。
 */
public class AccessDescriptionExt {

    private String accessMethod = null;

    private String accessLocation = null;

    private int accessLocationType = 0;

    public AccessDescriptionExt() {
    }

    public String getAccessMethod() {
        return accessMethod;
    }

    public void setAccessMethod(String accessMethod) {
        this.accessMethod = accessMethod;
    }

    public String getAccessLocation() {
        return accessLocation;
    }

    public void setAccessLocation(String accessLocation) {
        this.accessLocation = accessLocation;
    }

    public int getAccessLocationType() {
        return accessLocationType;
    }

    public void setAccessLocationType(int accessLocationType) {
        this.accessLocationType = accessLocationType;
    }
}
