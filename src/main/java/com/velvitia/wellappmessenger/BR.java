/*
 * Holds two fixed integer ids: _all is 0 and country is 1.
 */
package com.velvitia.wellappmessenger;

public class BR {
    public static final int _all = 0;
    public static final int country = 1;
}
