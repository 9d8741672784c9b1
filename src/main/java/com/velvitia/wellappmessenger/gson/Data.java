package com.velvitia.wellappmessenger.gson;

/**
 * One item of a response's data list. Its signature string is "jsonName" + value for each field
 * in declared order; Response joins the strings of all items before hashing.
 */
public abstract class Data {

    public abstract String getSignatureString();

    // Items are hashed in the order they arrive, so every item has the same order.
    public int getOrder() {
        return 0;
    }
}
