/* Stand-in for the VK Android SDK's VKResponse (see com.vk.sdk.VKSdk): a request's JSON answer. */
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {

    public JSONObject json;
}
