/*
 * Holds one id and text pair; the no-argument constructor leaves both fields null.
 */
package com.quarero.app.common.setting.config;

/**
 * One option of a setting: the id sent to the camera and the text shown.
 */
public class Item {
    public String id;
    public String text;

    public Item() {
    }

    public Item(String id, String text) {
        this.id = id;
        this.text = text;
    }
}
