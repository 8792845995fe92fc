// Stand-in for the Facebook SDK's FacebookException: an unchecked Facebook error.
package com.facebook;

public class FacebookException extends RuntimeException {
}
