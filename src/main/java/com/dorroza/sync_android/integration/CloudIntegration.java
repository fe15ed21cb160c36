/*
 * Lists the supported cloud targets, each with a fixed integer code used for storage, and resolves
 * a code back to its constant through a map built once when the enum loads.
 */
package com.dorroza.sync_android.integration;

import java.util.HashMap;
import java.util.Map;

public enum CloudIntegration {

    NONE(0),
    DROPBOX(1),
    EVERNOTE(2),
    ONENOTE(3);

    private final int code;

    private static final Map<Integer, CloudIntegration> valuesByCode = new HashMap<>();

    static {
        for (CloudIntegration integration : CloudIntegration.values()) {
            valuesByCode.put(integration.code, integration);
        }
    }

    CloudIntegration(int code) {
        this.code = code;
    }

    /**
     * Returns null for a code with no matching constant.
     */
    public static CloudIntegration lookupByCode(int code) {
        return valuesByCode.get(code);
    }

    public int getCode() {
        return code;
    }
}
