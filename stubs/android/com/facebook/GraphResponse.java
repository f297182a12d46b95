/* Stand-in for the Facebook Login SDK's GraphResponse (see GraphRequest): handed to the callback
 * next to the answered JSON object; the callers read nothing from it. */
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
