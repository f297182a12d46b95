/* Stand-in for the VK Android SDK's VKParameters (see com.vk.sdk.VKSdk): a request's parameters. */
package com.vk.sdk.api;

import java.util.LinkedHashMap;

public class VKParameters extends LinkedHashMap<String, Object> {

    /** Pairs of key and value: from("fields", "id,sex") gives {fields=id,sex}. */
    public static VKParameters from(Object... keysAndValues) {
        final VKParameters parameters = new VKParameters();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            parameters.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return parameters;
    }
}
