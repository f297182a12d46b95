/* Stand-in for the VK Android SDK's VKError (see com.vk.sdk.VKSdk): why a login or request failed. */
package com.vk.sdk.api;

public class VKError {

    public final String errorMessage;

    public VKError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
