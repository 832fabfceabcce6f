// Stand-in for the Facebook SDK's GraphResponse (the callers read no member of it).
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
