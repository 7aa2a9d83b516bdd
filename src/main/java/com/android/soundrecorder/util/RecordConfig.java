/*
 * Process-wide static holder for recording settings, read and written through plain getters and
 * setters with no validation. loadConfig only tests whether a fixed config file exists and records
 * the answer in configFound. StorageUtils.getFolderName checks that flag and the folder stored
 * here before choosing a configured folder over its default.
 */
package com.android.soundrecorder.util;

import java.io.File;

public class RecordConfig {
    /**
     * Empty strings and -1 serve as the unset values; getFolderName treats an empty folder as not
     * configured.
     */
    public static String folder = "";
    public static int format = -1;
    public static String name = "";
    public static int storagePath = -1;
    /**
     * Stays false until loadConfig runs, so isConfigFound reports no config before that call.
     */
    public static boolean configFound = false;
    public static String mimeType = "";
    public static String outputFormat = "";
    public static String codec = "";
    public static String extension = "";
    public static String suffix = "";
    public static String title = "";
    public static String tag = "";

    public RecordConfig() {
    }

    public static void setFormat(int format) {
        RecordConfig.format = format;
    }

    public static void setFolder(String value) {
        folder = value;
    }

    public static void setConfigFound(boolean found) {
        configFound = found;
    }

    /**
     * Tests existence only: the file's contents are not read here, and the other fields keep
     * whatever the setters last stored. The relative path resolves against the process working
     * directory.
     */
    public static boolean loadConfig() {
        File configFile = new File("system/etc/soundrecord_config.xml");
        if(configFile.exists()) {
            setConfigFound(true);
        } else {
            setConfigFound(false);
        }

        return isConfigFound();
    }

    public static void setStoragePath(int path) {
        storagePath = path;
    }

    public static void setMimeType(String value) {
        mimeType = value;
    }

    public static boolean isConfigFound() {
        return configFound;
    }

    public static String getFolder() {
        return folder;
    }

    public static void setTitle(String value) {
        title = value;
    }

    public static int getFormat() {
        return format;
    }

    public static void setTag(String value) {
        tag = value;
    }

    public static int getStoragePath() {
        return storagePath;
    }

    public static void setOutputFormat(String value) {
        outputFormat = value;
    }

    public static String getMimeType() {
        return mimeType;
    }

    public static void setCodec(String value) {
        codec = value;
    }

    public static String getTitle() {
        return title;
    }

    public static void setExtension(String value) {
        extension = value;
    }

    public static String getOutputFormat() {
        return outputFormat;
    }

    public static void setSuffix(String value) {
        suffix = value;
    }

    public static String getCodec() {
        return codec;
    }

    public static void setName(String value) {
        name = value;
    }

    public static String getExtension() {
        return extension;
    }

    public static String getSuffix() {
        return suffix;
    }

    public static String getName() {
        return name;
    }
}
