/*
 * Mutable holder for one name and value pair, both null until set.
 */
package com.melvitix.model;

/**
 * 键值对Bean类，属性包含name和value。
 */
public final class KeyValueBean {

    private String name;
    private String value;

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setValue(String value) {
        this.value = value;
    }
    
}
