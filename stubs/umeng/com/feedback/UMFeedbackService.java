// Stand-in for the Umeng feedback service: no replies ever come, so nothing is notified.
package com.feedback;

import android.content.Context;

public class UMFeedbackService {
	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}
}
