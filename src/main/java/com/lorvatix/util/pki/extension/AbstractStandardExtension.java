/*
 * Base for standard extensions. Subclasses assign the OID, which starts as null, and the critical
 * flag, which starts as false.
 */
package com.lorvatix.util.pki.extension;

/**
 * 标准扩展域的基类：扩展域OID与关键字
 */
public abstract class AbstractStandardExtension implements Extension {

    /** 扩展域OID */
    protected String OID = null;

    /** 关键字 */
    protected boolean critical = false;

    public AbstractStandardExtension() {
    }
}
