/*
 * Stand-in for the vendor framework's CscFeature, the device's customer-specific (CSC) feature
 * configuration, which no registry serves. The configuration is a plain file of TAG=TRUE lines,
 * named by the Java system property csc.features and read on every call; with no such file every
 * feature is off.
 */
package com.sec.android.app;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class CscFeature {

    public static CscFeature getInstance() {
        return new CscFeature();
    }

    public boolean getEnableStatus(String tag) {
        Properties features = new Properties();
        String path = System.getProperty("csc.features");
        if (path != null) {
            try (Reader in = new FileReader(path)) {
                features.load(in);
            } catch (IOException e) {
                // No readable configuration: every feature stays off.
            }
        }
        return Boolean.parseBoolean(features.getProperty(tag, "false").trim());
    }
}
