package com.android.soundrecorder.util;

import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the device config (the file RecordConfig.loadConfig found) into RecordConfig.
 */
public class AppInitializer {
    /**
     * Any failure (missing file, bad XML, a non-numeric value) is only logged and leaves
     * RecordConfig as it was. Settings applied before the failing one stay set.
     */
    public static void init() {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File("system/etc/soundrecord_config.xml")).getDocumentElement();
            RecordConfig.setTag(read(root, "tag", ""));
            RecordConfig.setFolder(read(root, "folder", ""));
            RecordConfig.setStoragePath(Integer.parseInt(read(root, "sampleRate", "-1")));
            RecordConfig.setFormat(Integer.parseInt(read(root, "audioSource", "-1")));
        } catch (Exception e) {
            Log.e("AppInitializer", "can't read soundrecord_config.xml", e);
        }
    }

    // The trimmed text of the first <name> element; def when it is missing or empty.
    private static String read(Element root, String name, String def) {
        NodeList nodes = root.getElementsByTagName(name);
        // Only the first match counts, at any depth below root.
        String value = nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
        return value.isEmpty() ? def : value;
    }
}
