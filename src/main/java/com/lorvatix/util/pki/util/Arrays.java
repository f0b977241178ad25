/*
 * Static helpers for primitive arrays: element-wise equality for byte, boolean and int arrays,
 * null-tolerant copies of byte and int arrays, filling byte, long and short arrays with one value,
 * and a byte-array hash. No state is shared; each method works only on its arguments, and the
 * private constructor stops instances.
 */
package com.lorvatix.util.pki.util;

public final class Arrays {
    private Arrays() {
    }

    /**
     * True when both references are the same array (so also when both are null), or when both are
     * non-null, equally long and equal at every index. An empty pair compares equal. It returns
     * false at the first mismatch, so {1,2} vs {1,3} stops at index 1.
     */
    public static boolean areEqual(byte[] bufa1, byte[] bufa2) {
        boolean same = false;
        if (bufa1 == bufa2) {
            same = true;
        } else if (bufa1 != null && bufa2 != null && bufa1.length == bufa2.length) {
            for(int i = 0; i != bufa1.length; ++i) {
                if (bufa1[i] != bufa2[i]) {
                    return same;
                }
            }

            same = true;
        }

        return same;
    }

    public static boolean areEqual(boolean[] a1, boolean[] a2) {
        boolean same = false;
        if (a1 == a2) {
            same = true;
        } else if (a1 != null && a2 != null && a1.length == a2.length) {
            for(int i = 0; i != a1.length; ++i) {
                if (a1[i] != a2[i]) {
                    return same;
                }
            }

            same = true;
        }

        return same;
    }

    public static boolean areEqual(int[] bufa1, int[] bufa2) {
        boolean same = false;
        if (bufa1 == bufa2) {
            same = true;
        } else if (bufa1 != null && bufa2 != null && bufa1.length == bufa2.length) {
            for(int i = 0; i != bufa1.length; ++i) {
                if (bufa1[i] != bufa2[i]) {
                    return same;
                }
            }

            same = true;
        }

        return same;
    }

    public static byte[] clone(byte[] data) {
        byte[] rv;
        if (data == null) {
            rv = null;
        } else {
            rv = new byte[data.length];
            System.arraycopy(data, 0, rv, 0, rv.length);
        }

        return rv;
    }

    public static int[] clone(int[] data) {
        int[] rv;
        if (data == null) {
            rv = null;
        } else {
            rv = new int[data.length];
            System.arraycopy(data, 0, rv, 0, rv.length);
        }

        return rv;
    }

    /**
     * Unlike areEqual, it visits every index even after a difference, ORing each byte pair's XOR
     * into nonEqual, so the loop count depends only on the length; {1,2} vs {1,3} gives 0, then
     * 0|1=1, so the result is false.
     */
    public static boolean constantTimeAreEqual(byte[] bufa1, byte[] bufa2) {
        boolean same = false;
        if (bufa1 == bufa2) {
            same = true;
        } else if (bufa1 != null && bufa2 != null && bufa1.length == bufa2.length) {
            int nonEqual = 0;

            for(int i = 0; i != bufa1.length; ++i) {
                nonEqual |= bufa1[i] ^ bufa2[i];
            }

            if (0 == nonEqual) {
                same = true;
            }
        }

        return same;
    }

    /**
     * A null array throws NullPointerException when its length is read; an empty array is left as
     * it is.
     */
    public static void fill(byte[] array, byte value) {
        for(int i = 0; i < array.length; ++i) {
            array[i] = value;
        }

    }

    public static void fill(long[] array, long value) {
        for(int i = 0; i < array.length; ++i) {
            array[i] = value;
        }

    }

    public static void fill(short[] array, short value) {
        for(int i = 0; i < array.length; ++i) {
            array[i] = value;
        }

    }

    /**
     * Null hashes to 0. Otherwise hc starts at length+1 and, from the last byte to the first, is
     * multiplied by 257 and then XORed with the sign-extended byte, and int overflow wraps. For
     * {1}: hc=2, then 514, then 514^1=515.
     */
    public static int hashCode(byte[] data) {
        if (data == null) {
            return 0;
        } else {
            int i = data.length;
            int hc = i + 1;

            while (--i >= 0) {
                hc *= 257;
                hc ^= data[i];
            }

            return hc;
        }
    }
}
