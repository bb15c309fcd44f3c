/*
 * Holds only one tag constant, PUSH_NOTIFICATION_TAG, for other code to share.
 */
package com.syrabex.gorillatracks.firebase;

public class MessagingService {

    public static final String PUSH_NOTIFICATION_TAG = "PUSH_NOTIFICATION";
}
