// Stand-in for the Facebook SDK's GraphResponse: carries nothing.
package com.facebook;

public class GraphResponse {
}
