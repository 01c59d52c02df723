/*
 * Builds a status notification that shows how many entries GSwitch.mapShout holds and opens
 * ShoutReply when tapped. It is posted only while a user is logged in, and posting sets
 * GSwitch.isnotice, which halts MyService's polling. clear only swaps the static notification for
 * an unposted one with another icon.
 */
package com.obrivia.carinjt.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.obrivia.carinjt.activity.R;
import com.obrivia.carinjt.activity.ShoutReply;
import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.global.UserInfo;

public class MyNotification{
	Context context;
	static Notification notification;
	public MyNotification(Context context){
		GSwitch.nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.icon, "你有未查看的回复"+GSwitch.mapShout.size(), System.currentTimeMillis());
		RemoteViews rv=new RemoteViews(context.getPackageName(), R.layout.notification);
		rv.setCharSequence(R.id.txt_msg, "setText", "你有未查看的回复"+GSwitch.mapShout.size());
		notification.contentView = rv;
		Intent notificationIntent = new Intent(context,ShoutReply.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,notificationIntent,0);
		notification.contentIntent = contentIntent;
		if(UserInfo.ID!=0){
			// Reusing notification_id makes each post replace the previous notice instead of
			// adding another.
			GSwitch.nm.notify(GSwitch.notification_id, notification);
			GSwitch.isnotice = true;
		}
	}
	
	public static void clear(){
		notification = new Notification(R.drawable.icon_s, "你有未查看的回复"+GSwitch.mapShout.size(), System.currentTimeMillis());
	}
}
