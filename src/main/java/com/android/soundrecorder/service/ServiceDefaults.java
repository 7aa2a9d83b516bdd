/*
 * Declares a class holding a single private static string field.
 */
package com.android.soundrecorder.service;

public class ServiceDefaults {

    private static String defaultText = "";
}
