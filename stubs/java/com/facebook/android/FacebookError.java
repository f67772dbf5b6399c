// Stand-in for the Facebook Android SDK's FacebookError: an error reported by the service.
package com.facebook.android;

public class FacebookError extends Throwable {
    public FacebookError(String message) {
        super(message);
    }
}
