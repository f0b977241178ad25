/*
 * Turns a key name into one Android key press and sends it from a background thread through
 * Instrumentation. The thread holds one name, and run compares it against a fixed set of names: an
 * empty string, "del", the digits "0" to "9" and the lower-case letters "a" to "z". The first
 * match sends a synchronous down/up pair for the matching KeyEvent code. A name outside that set
 * sends nothing, and a failure while sending is printed to standard output instead of being
 * thrown.
 */
package com.melvitix.keyevent;

import android.app.Instrumentation;
import android.view.KeyEvent;

/**
 * 注入按键线程
 *
 */
public final class KeyInjectThread extends Thread {
	/**
	 * Set once by the constructor and read only in run, so a started thread always sends the key
	 * it was built with.
	 */
	private String keyName;// 按键名称

	/**
	 * @param keyName 按键名称
	 */
	public KeyInjectThread(String keyName) {
		// The name is kept as given: matching in run is case sensitive, and a null here makes run
		// fail on its first equals call.
		this.keyName = keyName;
	}

	/**
	 * Each branch builds its own Instrumentation and calls sendKeyDownUpSync, which waits for the
	 * event to be handled and cannot be called from the application's main thread. That is why the
	 * work sits in a Thread body. Because each name is checked with equals, "A" or "Del" sends
	 * nothing. A null name throws NullPointerException before any try block, so that exception
	 * ends the thread without being caught.
	 */
	@Override
	public final void run() {
		// 注入空格键
		if (keyName.equals("")) {
			// Each send is wrapped on its own, so a failure affects only this one key press, and
			// the thread then ends normally.
			try {
				// A new Instrumentation object is made for every press; no instance is shared
				// between threads or calls.
				Instrumentation inst = new Instrumentation();
				// Sends a press and a release of the space key as one synchronous pair; the call
				// returns once the events have been delivered.
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_SPACE);
			} catch (Exception e) {
				// Exceptions are written to System.out with their toString text, and the caller
				// gets no result or callback.
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		// 注入退格键
		else if (keyName.equals("del")) {
			// "del" maps to KEYCODE_DEL, the backspace key, which removes one character before the
			// cursor in a focused text field.
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_DEL);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入数字键“0”
		else if (keyName.equals("0")) {
			// The branches for the digits "0" to "9" map each one-character string to KEYCODE_0
			// through KEYCODE_9. For example, "7" reaches the branch that sends KEYCODE_7.
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_0);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入数字键“1”
		else if (keyName.equals("1")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_1);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入数字键“2”
		else if (keyName.equals("2")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_2);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入数字键“3”
		else if (keyName.equals("3")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_3);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入数字键“4”
		else if (keyName.equals("4")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_4);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入数字键“5”
		else if (keyName.equals("5")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_5);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入数字键“6”
		else if (keyName.equals("6")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_6);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入数字键“7”
		else if (keyName.equals("7")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_7);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入数字键“8”
		else if (keyName.equals("8")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_8);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		} 
		//注入数字键“9”
		else if (keyName.equals("9")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_9);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“a”
		else if (keyName.equals("a")) {
			// The branches for "a" to "z" map each lower-case letter to the KeyEvent code of that
			// letter. Instrumentation sends only the key code, with no shift state, so the text
			// field receives lower-case input.
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_A);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“b”
		else if (keyName.equals("b")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_B);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“c”
		else if (keyName.equals("c")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_C);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“d”
		else if (keyName.equals("d")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_D);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“e”
		else if (keyName.equals("e")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_E);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“f”
		else if (keyName.equals("f")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_F);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“g”
		else if (keyName.equals("g")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_G);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“h”
		else if (keyName.equals("h")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_H);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“i”
		else if (keyName.equals("i")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_I);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“j”
		else if (keyName.equals("j")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_J);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“k”
		else if (keyName.equals("k")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_K);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“l”
		else if (keyName.equals("l")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_L);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“m”
		else if (keyName.equals("m")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_M);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“n”
		else if (keyName.equals("n")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_N);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“o”
		else if (keyName.equals("o")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_O);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“p”
		else if (keyName.equals("p")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_P);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“q”
		else if (keyName.equals("q")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_Q);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“r”
		else if (keyName.equals("r")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_R);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“s”
		else if (keyName.equals("s")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_S);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“t”
		else if (keyName.equals("t")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_T);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“u”
		else if (keyName.equals("u")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_U);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“v”
		else if (keyName.equals("v")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_V);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“w”
		else if (keyName.equals("w")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_W);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“x”
		else if (keyName.equals("x")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_X);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“y”
		else if (keyName.equals("y")) {
			try {
				Instrumentation inst = new Instrumentation();
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_Y);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
		//注入字母键“z”
		else if (keyName.equals("z")) {
			try {
				Instrumentation inst = new Instrumentation();
				// This is the last branch; any name that reaches past it, such as "10" or "?",
				// falls out of run without sending a key.
				inst.sendKeyDownUpSync(KeyEvent.KEYCODE_Z);
			} catch (Exception e) {
				System.out.println("Exception when sendKeyDownUpSync/////"
						+ e.toString());
			}
		}
	}
}
