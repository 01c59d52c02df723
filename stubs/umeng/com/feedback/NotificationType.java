// Stand-in for the Umeng feedback service: how a new reply would be shown.
package com.feedback;

public enum NotificationType {
	AlertDialog
}
