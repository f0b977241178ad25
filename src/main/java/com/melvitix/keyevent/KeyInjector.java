/*
 * Starts a new KeyInjectThread for each call, so the caller never waits for the key to be sent.
 */
package com.melvitix.keyevent;

/**
 * 注入按键线程启动类
 * 
 */
public final class KeyInjector {
	/**
	 * 调用方式 KeyInjector.injectKey(value); 传入参数为按键值
	 * 
	 */
	public static void injectKey(String key) {
		// Returns at once, and each call runs on its own thread. Two quick calls have no ordering
		// guarantee, so their key presses may arrive in either order.
		new KeyInjectThread(key).start();
	}
}
