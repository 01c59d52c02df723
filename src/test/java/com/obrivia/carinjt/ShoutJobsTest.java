/*
 * Robolectric tests that drive the shout screens end to end against the server, checking the start
 * screen, the shout list and its menus, posting, reply pages, notifications and input rules. Each
 * test signs up fresh accounts through Device, and uses nanoTime tags so the test can pick out the
 * shouts it made itself. post() goes through Main and ShoutSend the way a user would, while raw()
 * calls the server directly with a saved cookie to add shouts or replies as a second user.
 * items(), shouts() and replies() read what the list adapters hold. Results arrive asynchronously,
 * so checks wait in Device.until for up to WAIT milliseconds. GSwitch and UserInfo are static
 * state shared across tests, so some tests reset flags before they start.
 */
package com.obrivia.carinjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrivia.carinjt.activity.Login;
import com.obrivia.carinjt.activity.Main;
import com.obrivia.carinjt.activity.R;
import com.obrivia.carinjt.activity.ShoutDetail;
import com.obrivia.carinjt.activity.ShoutMsg;
import com.obrivia.carinjt.activity.ShoutReply;
import com.obrivia.carinjt.activity.ShoutSend;
import com.obrivia.carinjt.db.TodoDB;
import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.global.Shoutvar;
import com.obrivia.carinjt.global.UserInfo;
import com.obrivia.carinjt.object.Shout;
import com.obrivia.carinjt.object.ShoutAnswer;
import com.obrivia.carinjt.service.MyService;
import com.obrivia.carinjt.service.NetstateReceiver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The message board ("shout"): the start, the list, posts, replies and notifications, with their rules. */
@RunWith(RobolectricTestRunner.class)
public class ShoutJobsTest {
	/**
	 * PHONE has 11 characters, which is inside the 7 to 12 range the phone dialog accepts (see the
	 * validation test), so posts that carry it are not refused.
	 */
	private static final String PASSWORD = "secret1", PHONE = "13800138000";
	/**
	 * The upper bound, in milliseconds, for every Device.until wait.
	 */
	private static final long WAIT = 10000;

	@Test
	public void startShowsWelcomeThenShoutListAndLocation() throws Exception {
		// The nanoTime suffix makes the text unique, so finding it at the top of the list proves
		// the new Main loaded this post rather than an older one.
		String text = "start" + System.nanoTime();
		post(Device.signUp(account(), PASSWORD), text, null);
		GSwitch.isloc = false; // as in a new process: no fix taken, no address yet
		GSwitch.address = null;
		// Only create() runs here, so the welcome and receiver checks below see the state before
		// start and resume.
		ActivityController<Main> c = Robolectric.buildActivity(Main.class).create();
		Main main = c.get();
		View welcome = main.findViewById(R.id.ly_welcome), screen = main.findViewById(R.id.ly_main);
		assertEquals(View.VISIBLE, welcome.getVisibility());
		assertEquals(View.GONE, screen.getVisibility());
		// The connectivity receiver must already be registered once onCreate has run, before any
		// later lifecycle step.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(w -> w.broadcastReceiver instanceof NetstateReceiver
						&& w.intentFilter.hasAction("android.net.conn.CONNECTIVITY_CHANGE")));
		// The remaining lifecycle steps start the load that swaps the welcome layout for the main
		// screen.
		c.start().postCreate(null).resume().visible();
		Device.until(() -> screen.getVisibility() == View.VISIBLE, WAIT);
		assertEquals(View.GONE, welcome.getVisibility());
		assertEquals(text, first(list(main)));
		// The address comes in separately from the list, so the test waits for it on its own.
		Device.until(() -> GSwitch.address != null, WAIT);
		assertTrue(GSwitch.address.startsWith("北京市东城区"));
		// The toast text is the fixed prefix followed by the same GSwitch.address that was just
		// checked.
		assertTrue(ShadowToast.showedToast("位置:" + GSwitch.address));
		assertNotNull(GSwitch.db.fetchAllData(TodoDB.DB_T2)); // the local DB is open
		c.destroy();
	}

	@Test
	public void shoutListRefreshesPagesSwitchesMenuAndOpensAShout() throws Exception {
		Device.signUp(account(), PASSWORD);
		// Device.signUp leaves the new user's cookie in UserInfo.header, so it is saved before the
		// next signUp replaces it.
		String other = UserInfo.header; // a second user, still logged in on the server
		Main main = Device.signUp(account(), PASSWORD);
		String tag = "list" + System.nanoTime(), b = tag + "b";
		// n is one more than a page, so the first page shows n-1 shouts and scrolling adds exactly
		// one more. For example, with msgcount 10 the test posts 11 shouts, the first page holds
		// 10, and the scroll adds tag+0.
		int n = Shoutvar.msgcount + 1;
		for (int i = 0; i < n; i++)
			post(main, tag + i, null);
		// The second user posts b into another area (AreaId + 1) after the n shouts, so b is
		// newest under "all" but absent under "area". It goes straight to the server, so the list
		// only shows it after a refresh.
		raw(other, "AddMessage", "AreaID", GSwitch.AreaId + 1, "Type", 2, "Content", b, "System", 1);
		ListView lv = list(main);
		// b can only reach the top through this pull-to-refresh.
		pull(lv);
		Device.until(() -> b.equals(first(lv)), WAIT);

		// The own-shouts menu entry lists just this user's shouts, newest first.
		menu(main, R.id.btn_our_shout);
		Device.until(() -> (tag + (n - 1)).equals(first(lv)), WAIT);
		assertEquals(n - 1, shouts(lv).size());
		scrollToEnd(lv);
		Device.until(() -> shouts(lv).size() == n, WAIT);
		assertEquals(tag + 0, shouts(lv).get(n - 1));
		// After a page is appended, the list keeps its scroll position instead of jumping back to
		// the top.
		assertTrue("the list stays at the rows read last", lv.getLastVisiblePosition() >= n - 1);

		// The area view holds one page of this user's shouts, and b is missing because it was
		// posted with a different AreaID.
		menu(main, R.id.btn_area_shout);
		Device.until(() -> shouts(lv).size() == n - 1 && (tag + (n - 1)).equals(first(lv)), WAIT);
		assertFalse(shouts(lv).contains(b));
		menu(main, R.id.btn_all_shout);
		Device.until(() -> b.equals(first(lv)), WAIT);

		open(lv, b);
		// Opening a shout starts ShoutDetail and passes its content as the "content" extra.
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(ShoutDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(b, detail.getStringExtra("content"));
	}

	@Test
	public void postsAShoutWithAPhoneThatThenHeadsTheList() throws Exception {
		Main main = Device.signUp(account(), PASSWORD);
		String text = "post" + System.nanoTime();
		Device.click(main, R.id.btn_shout_send);
		ShoutSend send = Device.next(main);
		Device.click(send, R.id.btn_send_phone);
		phone(PHONE);
		assertEquals(PHONE, ((TextView) send.findViewById(R.id.txt_phonenum)).getText().toString());
		Device.type(send, R.id.edtContent, text);
		Device.click(send, R.id.btn_submit);
		Device.until(send::isFinishing, WAIT);
		// ShoutSend finishes with result code 3 after a successful submit.
		assertEquals(3, shadowOf(send).getResultCode());
		// The completion toast is checked only after the result has been handed back to Main.
		Device.back(send, main);
		assertTrue(ShadowToast.showedToast("消息发送完成"));
		ListView lv = list(main);
		Device.until(() -> text.equals(first(lv)), WAIT);
		// The call icon is visible on the row because the shout carries a phone number.
		assertEquals(View.VISIBLE, row(lv, text).findViewById(R.id.icon_call).getVisibility());
		assertEquals(PHONE, shout(lv, text).getTelephone());
	}

	@Test
	public void shoutDetailPagesRepliesRepliesCallsAndMarksLookedAt() throws Exception {
		Device.signUp(account(), PASSWORD);
		String other = UserInfo.header;
		Main main = Device.signUp(account(), PASSWORD);
		String text = "detail" + System.nanoTime();
		post(main, text, PHONE);
		ListView lv = list(main);
		Device.until(() -> text.equals(first(lv)), WAIT);
		// As with the list, n is one more than a reply page, so the detail first shows n-1 replies
		// and one more page holds the rest.
		int n = GSwitch.msgcount + 1;
		for (int i = 0; i < n; i++)
			raw(other, "ReplyMessage", "CommunionID", shout(lv, text).getId(), "Content", text + i,
					"System", 1, "QueryID", 0);
		// unseen() counts shouts, not replies, so n replies to one shout count as 1.
		assertEquals(1, unseen());

		open(lv, text);
		ShoutDetail detail = Device.next(main);
		ListView answers = (ListView) detail.findViewById(R.id.lvMsgAnswer);
		TextView count = (TextView) detail.findViewById(R.id.txtReplyCount);
		Device.until(() -> replies(answers).size() == n - 1, WAIT);
		// The count label shows the server's total n even though only n-1 replies are loaded.
		assertEquals("应答" + n, count.getText().toString());
		// Replies are ordered newest first, so the last one posted (text+(n-1)) is at the top.
		assertEquals(text + (n - 1), replies(answers).get(0));
		// Opening the detail as the author marks the replies as looked at, and the server count
		// drops to 0.
		Device.until(() -> unseen() == 0, WAIT); // the author has looked at it

		Device.type(detail, R.id.edtcomment, text + "mine");
		Device.click(detail, R.id.btn_commented);
		Device.until(() -> ShadowToast.showedToast("回复成功"), WAIT);
		// The user's own reply is put at the top and the count goes up by one, with no reload of
		// the list.
		assertEquals(text + "mine", replies(answers).get(0));
		assertEquals("应答" + (n + 1), count.getText().toString());
		scrollToEnd(answers);
		Device.until(() -> replies(answers).size() == n + 1, WAIT);
		// After the second page loads, the oldest reply, text+0, is last at index n of the n+1
		// replies.
		assertEquals(text + 0, replies(answers).get(n));

		Device.click(detail, R.id.btn_phone);
		// The phone button opens a list dialog. Its first item starts an ACTION_CALL to the
		// shout's number.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + PHONE, call.getDataString());
	}

	@Test
	public void postersOwnShoutsPage() throws Exception {
		Main main = Device.signUp(account(), PASSWORD);
		String tag = "own" + System.nanoTime();
		int n = GSwitch.msgcount + 1;
		for (int i = 0; i < n; i++)
			post(main, tag + i, null);
		ListView lv = list(main);
		Device.until(() -> (tag + (n - 1)).equals(first(lv)), WAIT);
		open(lv, tag + (n - 1));
		ShoutDetail detail = Device.next(main);
		// Tapping the poster's head image opens ShoutMsg, the poster's own shouts.
		detail.findViewById(R.id.imgHead).performClick();
		ShoutMsg msg = Device.next(detail);
		// The page header shows the poster's nickname once it has loaded.
		Device.until(() -> Device.texts(msg).contains(UserInfo.Nickname), WAIT);
		ListView own = (ListView) msg.findViewById(R.id.lvMsg);
		Device.until(() -> shouts(own).size() == n - 1, WAIT);
		assertEquals(tag + (n - 1), first(own));
		OnScrollListener scroll = shadowOf(own).getOnScrollListener();
		for (int i = 0; i < 3; i++) // the bottom is reported again while the next page loads
			scroll.onScroll(own, 0, own.getCount(), own.getCount());
		Device.until(() -> shouts(own).size() == n, WAIT);
		Device.run(500);
		// After half a second more the count is still n, so the repeated bottom reports loaded the
		// page once and did not add duplicates.
		assertEquals(n, shouts(own).size()); // that page once
		assertEquals(tag + 0, shouts(own).get(n - 1));
	}

	@Test
	public void aReplyToAShoutOpenedOfflineStartsItsList() throws Exception {
		Device.signUp(account(), PASSWORD);
		String other = UserInfo.header;
		Main main = Device.signUp(account(), PASSWORD);
		String text = "offline" + System.nanoTime();
		post(main, text, null);
		ListView lv = list(main);
		Device.until(() -> text.equals(first(lv)), WAIT);
		raw(other, "ReplyMessage", "CommunionID", shout(lv, text).getId(), "Content", text + "a",
				"System", 1, "QueryID", 0);
		// With the network off, the detail's first reply load fails, so the list starts empty even
		// though the server holds reply "a".
		Device.network(false);
		open(lv, text); // no replies can be loaded
		ShoutDetail detail = Device.next(main);
		ListView answers = (ListView) detail.findViewById(R.id.lvMsgAnswer);
		assertEquals(List.of(), replies(answers));
		Device.network(true);
		Device.type(detail, R.id.edtcomment, text + "b");
		Device.click(detail, R.id.btn_commented);
		Device.until(() -> ShadowToast.showedToast("回复成功"), WAIT);
		// With nothing shown, the reply answer brings back every reply newer than nothing, so both
		// "b" and the earlier "a" start the list.
		assertEquals(List.of(text + "b", text + "a"), replies(answers));
		assertEquals("应答2", ((TextView) detail.findViewById(R.id.txtReplyCount)).getText().toString());
		scrollToEnd(answers); // both are shown: no page is asked for again
		assertFalse(busy());
		assertEquals(2, replies(answers).size());
	}

	@Test
	public void replyNotificationsArePolledPostedAndListed() throws Exception {
		GSwitch.isnotice = false; // as in a new process: no notice showing
		Device.signUp(account(), PASSWORD);
		String other = UserInfo.header;
		Main main = Device.signUp(account(), PASSWORD);
		String text = "notice" + System.nanoTime();
		post(main, text, null);
		ListView lv = list(main);
		Device.until(() -> text.equals(first(lv)), WAIT);
		raw(other, "ReplyMessage", "CommunionID", shout(lv, text).getId(), "Content", "hi",
				"System", 1, "QueryID", 0);

		List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		Intent poll = started.get(started.size() - 1); // the one Main started at login
		assertEquals(MyService.class.getName(), poll.getComponent().getClassName());
		// The service is built from the exact intent Main started, so the polling runs with Main's
		// extras. It is destroyed in finally so it cannot keep polling after the test.
		ServiceController<MyService> service = Robolectric.buildService(MyService.class, poll).create();
		try {
			NotificationManager nm = (NotificationManager) main
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Device.until(() -> shadowOf(nm).getAllNotifications().size() == 1, WAIT);
			Notification note = shadowOf(nm).getAllNotifications().get(0);
			// The ticker ends with the number of unseen replies, which is 1 here.
			assertEquals("你有未查看的回复1", note.tickerText.toString());
			// The notification's content intent opens ShoutReply, which lists the shouts that have
			// replies.
			Intent open = shadowOf(note.contentIntent).getSavedIntent();
			assertEquals(ShoutReply.class.getName(), open.getComponent().getClassName());
			ShoutReply reply = Robolectric.buildActivity(ShoutReply.class, open).setup().get();
			assertEquals(List.of(text), shouts((ListView) reply.findViewById(R.id.lvMsg)));
		} finally {
			service.destroy();
		}
	}

	@Test
	public void shoutSendRefusesEmptyContentThenPhonesOutside7To12Characters() throws Exception {
		// Nobody signs up here, so ShoutSend is built directly and only its local checks are
		// exercised.
		Device.prepare();
		ShoutSend send = Robolectric.buildActivity(ShoutSend.class).setup().get();
		TextView label = (TextView) send.findViewById(R.id.txt_phonenum);
		// Content of only spaces counts as empty, so the activity stays open and nothing is sent.
		Device.type(send, R.id.edtContent, "   ");
		Device.click(send, R.id.btn_submit);
		assertEquals("喊话内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(send.isFinishing());

		Device.click(send, R.id.btn_send_phone);
		// Six and thirteen characters fall just outside 7 to 12. The dialog stays open and the
		// label keeps its default text.
		for (String bad : new String[] { "123456", "1234567890123" }) {
			ShadowToast.reset();
			assertTrue(phone(bad).isShowing()); // stays open for a correction
			assertEquals("不是有效的电话", ShadowToast.getTextOfLatestToast());
			assertEquals("留下电话号码", label.getText().toString());
		}
		// The accepted values include "010-1234", with eight characters and a hyphen, so the check
		// is on length, not on digits.
		for (String good : new String[] { "1234567", "123456789012", "010-1234" }) {
			Device.click(send, R.id.btn_send_phone);
			assertFalse(phone(good).isShowing());
			assertEquals(good, label.getText().toString());
		}
		Device.click(send, R.id.btn_send_phone);
		assertFalse(phone("       ").isShowing()); // seven spaces pass, then trim to no phone
		assertEquals("留下电话号码", label.getText().toString());
	}

	@Test
	public void pagingStopsWhereTheServerSendsCursorMinusOne() throws Exception {
		Main main = Device.signUp(account(), PASSWORD);
		String text = "last" + System.nanoTime();
		post(main, text, null);
		ListView lv = list(main);
		// This user has one shout, fewer than a page, so the own list holds exactly that one.
		menu(main, R.id.btn_our_shout);
		Device.until(() -> List.of(text).equals(shouts(lv)), WAIT);
		scrollToEnd(lv);
		// The loading footer stays gone, so no next page was requested after the last cursor.
		assertEquals(View.GONE, main.findViewById(R.id.loading1).getVisibility());
		assertEquals(List.of(text), shouts(lv));

		open(lv, text);
		ShoutDetail detail = Device.next(main);
		ListView answers = (ListView) detail.findViewById(R.id.lvMsgAnswer);
		// The test waits for the first reply load's progress dialog to close before it types, so
		// busy() checks below refer to later requests.
		Device.until(() -> !busy(), WAIT);
		Device.type(detail, R.id.edtcomment, text + "r");
		Device.click(detail, R.id.btn_commented);
		Device.until(() -> replies(answers).size() == 1 && !busy(), WAIT);
		scrollToEnd(answers);
		// Scrolling to the end of a single reply asks for no further page.
		assertFalse(busy());
		assertEquals(List.of(text + "r"), replies(answers));

		detail.findViewById(R.id.imgHead).performClick();
		ShoutMsg msg = Device.next(detail);
		ListView own = (ListView) msg.findViewById(R.id.lvMsg);
		Device.until(() -> shouts(own).size() == 1 && !busy(), WAIT);
		scrollToEnd(own);
		assertFalse(busy());
		assertEquals(List.of(text), shouts(own));
	}

	@Test
	public void aReplyAfterPagingAddsOnlyItselfAtTheTop() throws Exception {
		Main main = Device.signUp(account(), PASSWORD);
		String text = "query" + System.nanoTime();
		post(main, text, null);
		ListView lv = list(main);
		Device.until(() -> text.equals(first(lv)), WAIT);
		int n = GSwitch.msgcount + 1;
		for (int i = 0; i < n; i++)
			raw(UserInfo.header, "ReplyMessage", "CommunionID", shout(lv, text).getId(), "Content",
					text + i, "System", 1, "QueryID", 0);
		open(lv, text);
		ShoutDetail detail = Device.next(main);
		ListView answers = (ListView) detail.findViewById(R.id.lvMsgAnswer);
		Device.until(() -> replies(answers).size() == n - 1, WAIT);
		scrollToEnd(answers);
		// The second page brings the loaded replies up to all n.
		Device.until(() -> replies(answers).size() == n, WAIT);
		Device.type(detail, R.id.edtcomment, text + "mine");
		Device.click(detail, R.id.btn_commented);
		Device.until(() -> ShadowToast.showedToast("回复成功"), WAIT);
		// the QueryID sent names the newest reply shown, so the answer holds just the new one
		assertEquals(text + "mine", replies(answers).get(0));
		// The total is n+1, so none of the loaded replies came back a second time.
		assertEquals(n + 1, replies(answers).size());
		assertEquals("应答" + (n + 1),
				((TextView) detail.findViewById(R.id.txtReplyCount)).getText().toString());
	}

	@Test
	public void shoutDetailRefusesAnEmptyReplyAndAnyReplyLoggedOut() throws Exception {
		Main main = Device.signUp(account(), PASSWORD);
		String text = "refuse" + System.nanoTime();
		post(main, text, null);
		Device.until(() -> text.equals(first(list(main))), WAIT);
		open(list(main), text);
		ShoutDetail detail = Device.next(main);
		Device.until(() -> !busy(), WAIT);
		// The comment box is left empty for this click.
		Device.click(detail, R.id.btn_commented);
		assertEquals("回复不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(busy()); // nothing sent

		Main restarted = Robolectric.buildActivity(Main.class).setup().get(); // logged out
		Device.until(() -> text.equals(first(list(restarted))), WAIT);
		open(list(restarted), text);
		ShoutDetail loggedOut = Device.next(restarted);
		Device.until(() -> !busy(), WAIT);
		Device.click(loggedOut, R.id.btn_commented); // the login check comes first
		assertEquals("发布信息前请先登录", ShadowToast.getTextOfLatestToast());
		assertFalse(busy());
		// Being refused while logged out also sends the user to the Login activity.
		Intent login = shadowOf(loggedOut).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
	}

	// ---- helpers ----

	private static String account() {
		// A new address on every call, so each signUp creates a separate account.
		return "x" + System.nanoTime() + "@test.cn";
	}

	/** Posts a shout as a user does: Main's send button, ShoutSend, an optional phone. */
	private static void post(Main main, String text, String phone) throws Exception {
		Device.click(main, R.id.btn_shout_send);
		ShoutSend send = Device.next(main);
		if (phone != null) {
			Device.click(send, R.id.btn_send_phone);
			phone(phone);
		}
		Device.type(send, R.id.edtContent, text);
		Device.click(send, R.id.btn_submit);
		// Submitting is asynchronous, so the helper waits for ShoutSend to finish and then returns
		// to Main, ready for the next post.
		Device.until(send::isFinishing, WAIT);
		Device.back(send, main);
	}

	/** Types a number into ShoutSend's open phone dialog and confirms it. */
	private static Dialog phone(String number) {
		// The phone dialog is the latest one because the caller has just clicked btn_send_phone.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edt_content)).setText(number);
		d.findViewById(R.id.btn_yes).performClick();
		// Running the main looper lets the toast and the label update before the caller checks
		// them. The dialog is returned so the caller can see whether it stayed open.
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	/** A progress dialog is showing: a request is under way. */
	private static boolean busy() {
		// Only the most recent dialog is read, so the answer means something only when the last
		// dialog shown was a progress dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	private static ListView list(Main main) {
		return (ListView) main.findViewById(R.id.lvMsg);
	}

	/** Opens Main's shout menu and picks an entry. */
	private static void menu(Main main, int entry) {
		// Tapping the nickname text opens the shout menu, and the entry can be clicked only after
		// that.
		Device.click(main, R.id.txt_nikename);
		Device.click(main, entry);
	}

	/** The shouts or replies a list holds, its headers left out. */
	private static <T> List<T> items(ListView lv, Class<T> type) {
		List<T> items = new ArrayList<T>();
		// The null adapter check makes the result empty before the adapter is set. The isInstance
		// filter skips header and footer items that are not of the requested type.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			if (type.isInstance(lv.getAdapter().getItem(i)))
				items.add(type.cast(lv.getAdapter().getItem(i)));
		return items;
	}

	private static List<String> shouts(ListView lv) {
		return items(lv, Shout.class).stream().map(Shout::getContent).collect(Collectors.toList());
	}

	private static List<String> replies(ListView lv) {
		return items(lv, ShoutAnswer.class).stream().map(ShoutAnswer::getContent)
				.collect(Collectors.toList());
	}

	private static String first(ListView lv) {
		// This returns null for an empty list, so equals checks inside until stay false instead of
		// throwing.
		return shouts(lv).stream().findFirst().orElse(null);
	}

	private static Shout shout(ListView lv, String text) {
		// Text that is not in the list gives indexOf -1, and get(-1) then throws.
		return items(lv, Shout.class).get(shouts(lv).indexOf(text));
	}

	/** Scrolls the list to the shout and gives its row on screen. */
	private static View row(ListView lv, String text) {
		// Adapter positions count the headers, so a shout at index 2 under one header is selected
		// at position 3.
		lv.setSelection(shouts(lv).indexOf(text) + lv.getHeaderViewsCount());
		settle();
		// Only laid-out children are searched, which is why the list is scrolled to the row and
		// settled first.
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = (TextView) lv.getChildAt(i).findViewById(R.id.txt_shout);
			if (t != null && text.contentEquals(t.getText()))
				return lv.getChildAt(i);
		}
		throw new AssertionError("no row shows " + text);
	}

	/** Taps the row of the shout. */
	private static void open(ListView lv, String text) {
		// The click goes to the inner ly_shout_item layout, which carries the row's click handler.
		row(lv, text).findViewById(R.id.ly_shout_item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void scrollToEnd(ListView lv) {
		// The last position includes any footer, so the list's scroll listener sees the bottom
		// once settled.
		lv.setSelection(lv.getCount() - 1);
		settle();
	}

	/** Lets the next frame lay the screen out. */
	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Drags the list down, past its top, and lets go. */
	private static void pull(ListView lv) {
		// Every event shares down time t. The finger goes down at y=10, moves in ten 40-pixel
		// steps to y=400, and lifts 500 ms later, far enough past the top to trigger a refresh.
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 40; y <= 400; y += 40)
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, 400, 0));
		// Idling lets the refresh request start before the caller's wait begins.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** How many of the logged-in user's shouts have unseen replies. */
	private static int unseen() {
		// The server's Count is read from data.systemdata in the answer.
		return raw(UserInfo.header, "LookingCommunion", "LastID", 0, "UserID", UserInfo.ID, "Count",
				10).optJSONObject("data").optJSONObject("systemdata").optInt("Count");
	}

	/** Posts a communionyes.php call with the given session cookie. */
	private static JSONObject raw(String cookie, String method, Object... params) {
		try {
			// The answer must have yesno 1, and the whole answer is used as the failure message.
			JSONObject answer = Device.post("communionyes", cookie, method, params);
			assertEquals(answer.toString(), 1, answer.getInt("yesno"));
			return answer;
		} catch (Exception e) {
			// Checked exceptions are wrapped so the helper can be called inside lambdas. The
			// AssertionError thrown by assertEquals is an Error, so it passes through this catch
			// unwrapped.
			throw new AssertionError(e);
		}
	}
}
