/*
 * Holds a mutable string value and a string flag for sharing between callers, with no
 * synchronization.
 */
package com.melvitix.state;

/**
 * 常用值持有类ValueHolder
 *
 */
public final class ValueHolder {

    private String value;
    private String flag;

    /**
	 * 常用值变量的初始化状态
	 */
    public ValueHolder(){
        value = "";
        // The flag is the text "false", not a boolean, so callers compare strings.
        flag = "false";
    }

    /**
	 * @return 获取value值
	 */
    public final String getValue() {
        return value;
    }

    /**
	 * @param value 设置value值
	 */
    public final void setValue(String value) {
        this.value = value ;
    }

    /**
	 * @return 获取flag值
	 */
    public final String getFlag() {
        return flag;
    }

    /**
	 * @param flag 设置flag值
	 */
    public final void setFlag(String flag) {
        this.flag = flag;
    }

}
