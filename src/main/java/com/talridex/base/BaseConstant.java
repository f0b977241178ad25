package com.talridex.base;

/**
 * The constants shared by the Android side of the engine. <br>
 * Implemented by the engine's bridge classes; none of its constants is used yet.
 */
public interface BaseConstant {
}
