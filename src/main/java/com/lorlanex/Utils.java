/*
 * Intent extra keys shared by CallPhoneModule.showVideo and VideoActivity.initView.
 */
package com.lorlanex;

public class Utils {
    public  static String NAME = "name";
    public static String PASSWORD = "password";
    public static  String DEVICE_ID = "device_id";
}
