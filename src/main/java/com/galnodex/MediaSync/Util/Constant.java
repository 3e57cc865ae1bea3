package com.galnodex.MediaSync.Util;

/**
 * Each colour is opaque ARGB, with the alpha byte FF.
 */
public class Constant {
    // placeholder colours shown while a picture loads
    public static final int[] RandomColors = {
            0xFFB0BEC5, 0xFFBCAAA4, 0xFFA5D6A7, 0xFF90CAF9, 0xFFFFCC80, 0xFFCE93D8, 0xFF80CBC4, 0xFFEF9A9A
    };
}
