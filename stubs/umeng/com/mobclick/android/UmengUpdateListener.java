// Stand-in for the Umeng update agent: hears the outcome of MobclickAgent.update.
package com.mobclick.android;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus);
}
