/*
 * Runs the QQ sign-in as soon as the screen is created, with the client_id and scope taken from
 * the starting intent. On success it passes the open id, nickname and three avatar URLs to
 * QQRegister and waits for its result. On failure it shows the error in a toast and closes.
 * Whatever QQRegister returns is relayed unchanged to the caller, so this screen only sits between
 * its caller and QQRegister.
 */
package com.obrivia.carinjt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qqconnect.QQSignIn;

/**
 * QQ login: signs in with the client_id and scope Login.auth passes, then lets QQRegister finish
 * the registration and hands its result (2: registered and logged in) back to Login.
 */
public class LoginQQ extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_qq);
		((TextView) findViewById(R.id.title)).setText("QQ登录");
		((ImageButton) findViewById(R.id.btn_back))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		Intent intent = getIntent();
		QQSignIn.signIn(this, intent.getStringExtra("client_id"),
				intent.getStringExtra("scope"), new QQSignIn.Callback() {
					public void onSignedIn(String openId, String nickname, String[] avatarUrls) {
						Intent it = new Intent(LoginQQ.this, QQRegister.class);
						it.putExtra("mOpenId", openId);
						it.putExtra("qqname", nickname);
						// avatarUrls must hold at least three entries; fewer throws
						// ArrayIndexOutOfBoundsException inside the callback.
						it.putExtra("head1", avatarUrls[0]);
						it.putExtra("head2", avatarUrls[1]);
						it.putExtra("head3", avatarUrls[2]);
						startActivityForResult(it, 0);
					}

					public void onFailed(String error) {
						Toast.makeText(LoginQQ.this, "QQ登录失败: " + error, Toast.LENGTH_SHORT)
								.show();
						finish();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Relays the result code and data unchanged for any request code, a cancel included, and
		// then closes, so the caller sees QQRegister's answer directly.
		setResult(resultCode, data);
		finish();
	}
}
