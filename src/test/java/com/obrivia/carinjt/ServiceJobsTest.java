package com.obrivia.carinjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKSearch;
import com.obrivia.carinjt.activity.CarJTCorrect;
import com.obrivia.carinjt.activity.CarJTDetail;
import com.obrivia.carinjt.activity.CarJTSetting;
import com.obrivia.carinjt.activity.Main;
import com.obrivia.carinjt.activity.MyCollection;
import com.obrivia.carinjt.activity.MyCollectionDetail;
import com.obrivia.carinjt.activity.R;
import com.obrivia.carinjt.activity.RoadLine;
import com.obrivia.carinjt.db.TodoDB;
import com.obrivia.carinjt.global.CarJTvar;
import com.obrivia.carinjt.global.GSwitch;
import com.obrivia.carinjt.global.UserInfo;
import com.obrivia.carinjt.object.Score;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Nearby services, their rows, shop detail, favourites and traffic, with their rules. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	// "lng,lat" of the map stand-in's shops, as the app sends them
	private static final String BENZ = "116.463799,39.997738", XINYUAN = "116.462626,39.923993",
			LUTONG = "116.352409,39.978852", ZHUOYUE = "116.470834,39.893416",
			ANDA = "116.443866,39.931188";

	@After
	public void restoreRange() {
		// searchkey is static, and the search-range setting changes it. Putting it back to 0
		// returns every test to the 10 km default.
		CarJTvar.searchkey = 0;
	}

	/** 4S shops of the user's brand; nothing within 10 km, then 20 km; stars; map. */
	@Test
	public void searchFindsServicesOfTheBrandInRange() throws Exception {
		Main main = signUp(); // with the third brand: 奔驰
		// Makes sure the server knows the BENZ shop as type 1 and gives it one comment with score
		// 8, so its row has a count and a star.
		int shop = shopId(BENZ, 1, "北京奔驰4S店");
		post("repaireshop", "AddComment", "RepairID", shop, "UserID", 0, "Score", 8, "Content", "好",
				"QueryID", 0);
		// The server's totals are read after that comment, so the row can be compared with them.
		JSONObject known = info(BENZ, 1).getJSONObject("data");
		int count = known.getInt("CommentCount"), score = known.getInt("Score");
		ListView list = search(main, R.id.btn_choice_4s);
		// The 10 km default finds nothing in range, which shows as a map tip and an empty list.
		assertEquals("附近10km内没有搜到4S店", main.txt_map_tip.getText().toString());
		assertEquals(0, list.getAdapter().getCount());
		Device.click(main, R.id.btn_carjt_area);
		CarJTSetting setting = Device.next(main);
		assertEquals("4S店搜索设置", text(setting, R.id.title));
		assertEquals("奔驰", text(setting, R.id.btn_carbrand));
		Device.click(setting, R.id.btn_distance);
		// Item 1 of the distance list is 20 km, as the condition text later shows.
		pick(1);
		Device.click(setting, R.id.btn_search);
		Device.back(setting, main);
		// Coming back from the setting screen runs a new search. pDialog hiding means that search
		// has ended.
		Device.until(() -> !main.pDialog.isShowing(), 5000);
		assertEquals("", main.txt_map_tip.getText().toString());
		assertEquals("4S 奔驰 20km", text(main, R.id.txt_carjt_condition));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("北京奔驰4S店", text(row(list, 0), R.id.txt_name));
		// The comment count reaches the row after the row is drawn, so the test polls for it.
		Device.until(() -> text(row(list, 0), R.id.txt_pcount).equals("(评论" + count + ")"), 5000);
		ImageView stars = (ImageView) row(list, 0).findViewById(R.id.img_score);
		// The star image is CarJTvar.scores at the integer average. A score of 16 over 2 comments
		// picks index 8.
		assertEquals(CarJTvar.scores[score / count], shadowOf(stars.getDrawable()).getCreatedFromResId());
		Device.click(main, R.id.btn_carjt_tomap);
		assertTrue(main.map_view.isShown());
		assertFalse(list.isShown());
		assertEquals(2, main.map_view.getOverlays().size()); // the own place and the shop
		Device.click(main, R.id.btn_carjt_tolist);
		assertTrue(list.isShown());
	}

	/** A row expands; call, route by car and on foot, detail. */
	@Test
	public void rowActionsCallRouteAndDetail() throws Exception {
		Main main = Device.start();
		ListView list = search(main, R.id.btn_choice_repaire);
		// Tapping the row's button toggles its lower panel. The other rows stay closed.
		tap(row(list, 0), R.id.btn_carjt_item);
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ly_below).getVisibility());
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.ly_below).getVisibility());
		tap(row(list, 0), R.id.btn_carjt_item);
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.ly_below).getVisibility());

		tap(row(list, 0), R.id.btn_carjt_item_call);
		// Row 0's shop has two numbers, and item 1 is the second.
		pick(1);
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:010-65251235", call.getDataString());
		tap(row(list, 3), R.id.btn_carjt_item_call); // 鑫源: no phone
		assertEquals("该厂商电话未知", toast());

		List<String> asked = new ArrayList<String>(); // the route searches the map server gets
		// This MKSearch subclass records each route request's target latitude in E6 units, then
		// passes the request on. Initialising it with the app's listener means results still reach
		// RoadLine.
		GSwitch.mMKSearch = new MKSearch() {
			public int drivingSearch(String a, MKPlanNode from, String b, MKPlanNode to) {
				asked.add("car " + to.pt.getLatitudeE6());
				return super.drivingSearch(a, from, b, to);
			}

			public int walkingSearch(String a, MKPlanNode from, String b, MKPlanNode to) {
				asked.add("walk " + to.pt.getLatitudeE6());
				return super.walkingSearch(a, from, b, to);
			}
		};
		GSwitch.mMKSearch.init(null, GSwitch.searchlistener);
		tap(row(list, 0), R.id.btn_carjt_item_route);
		RoadLine road = Device.next(main);
		assertEquals("东华汽车维修中心", text(road, R.id.title));
		// The route by car arrives first. The walk button then replaces entry 0 of listroute,
		// which is checked by identity.
		Device.until(() -> road.listroute.size() == 1 && !road.fDialog.isShowing(), 5000);
		Object byCar = road.listroute.get(0);
		Device.click(road, R.id.btn_map_forwalk);
		Device.until(() -> road.listroute.get(0) != byCar && !road.fDialog.isShowing(), 5000);
		// Both requests aim at the same point, latitude 39920396 E6, which is the first row's
		// shop.
		assertEquals("[car 39920396, walk 39920396]", asked.toString());
		assertEquals(2, road.mapView.getOverlays().size()); // the own place and the walk

		tap(row(list, 0), R.id.btn_carjt_item_detail);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(CarJTDetail.class.getName(), detail.getComponent().getClassName());
		// The detail intent carries the row's position, 0 here.
		assertEquals(0, detail.getIntExtra("position", -1));
	}

	/** A shop the server lacks is added; score, favourite, reports; comment pages; next, previous. */
	@Test
	public void shopDetailCommentsScoresAndReports() throws Exception {
		Main main = signUp();
		// Eleven comments with score 6 give the shop more than the first page of 10, so a second
		// page exists.
		int lutong = shopId(LUTONG, 2, "路通汽车维修站");
		for (int i = 0; i < 11; i++)
			post("repaireshop", "AddComment", "RepairID", lutong, "UserID", 0, "Score", 6, "Content", "c" + i,
					"QueryID", 0);
		int comments = info(LUTONG, 2).getJSONObject("data").getInt("CommentCount");
		// State 0 means the server lacks the XINYUAN shop. After its detail opens, State becomes
		// 1, showing that the app added it.
		assertEquals(0, info(XINYUAN, 2).getJSONObject("data1").getInt("State"));
		ListView list = search(main, R.id.btn_choice_repaire);
		SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		// The orientation sensor must exist before the detail opens, or the detail has nothing to
		// register a listener on.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		CarJTDetail detail = detail(main, 3);
		assertEquals(1, shadowOf(sensors).getListeners().size()); // the compass follows the heading
		// One orientation reading is delivered to the registered listener.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[3]).build());
		assertEquals(1, info(XINYUAN, 2).getJSONObject("data1").getInt("State"));
		assertEquals("鑫源汽车修理部", text(detail, R.id.txt_name));
		assertEquals("5.1km", text(detail, R.id.txt_distance));

		String words = "不错" + System.nanoTime();
		// The adapter holds one item before the comments. The newest comment therefore sits at
		// position 1, and the count includes the pages plus 1.
		score(detail, 4, words);
		assertEquals("评论次数(1)", text(detail, R.id.txt_pcount));
		ListView scores = (ListView) detail.findViewById(R.id.lvTrackscore);
		assertEquals(words, text(row(scores, 1), R.id.txtcontent));
		assertEquals("4.0分", text(row(scores, 1), R.id.txtscore));
		Device.click(detail, R.id.btn_detail_score); // the menu again shows the 5 stars it would send
		assertEquals("5.0分", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_score));
		ShadowDialog.getLatestDialog().dismiss();

		Device.click(detail, R.id.btn_detail_collect);
		pick(0);
		settle();
		assertEquals("收藏成功", toast());

		Device.click(detail, R.id.btn_detail_correction);
		CarJTCorrect correct = Device.next(detail);
		assertEquals("鑫源汽车修理部", text(correct, R.id.title));
		Device.click(correct, R.id.btn_type);
		// Picking type item 3 and adding a description makes the report valid.
		// correctionRefusesInOrder covers the refusals.
		pick(3);
		Device.type(correct, R.id.edtDes, "门牌号应为5号");
		Device.click(correct, R.id.btn_submit);
		Device.back(correct, detail);
		assertEquals("信息已上报，谢谢您的支持", toast());

		ShadowToast.reset();
		tap(detail.getWindow().getDecorView(), R.id.ly_phone); // no phone known: report one
		Dialog phone = ShadowDialog.getLatestDialog();
		((EditText) phone.findViewById(R.id.edt_content)).setText("010-6592");
		tap(phone.getWindow().getDecorView(), R.id.btn_yes);
		settle();
		assertEquals("信息已上报，谢谢您的支持", toast());

		Device.click(detail, R.id.btn_detail_back); // next: 路通, with its comments in pages
		settle();
		assertEquals("路通汽车维修站", text(detail, R.id.txt_name));
		assertEquals("评论次数(" + comments + ")", text(detail, R.id.txt_pcount));
		// Only the first page of 10 comments is listed, plus item 0.
		assertEquals(1 + 10, scores.getAdapter().getCount());
		// Scrolling to position 10 loads the next page, so the count grows to 1 plus the comments,
		// capped at 20 for two pages.
		scores.setSelection(10);
		Device.until(() -> scores.getAdapter().getCount() == 1 + Math.min(comments, 20), 5000);
		settle();
		// Forward goes back to XINYUAN, whose own list still shows its single comment.
		Device.click(detail, R.id.btn_detail_forward);
		settle();
		assertEquals("鑫源汽车修理部", text(detail, R.id.txt_name));
		assertEquals("评论次数(1)", text(detail, R.id.txt_pcount));

		Device.network(false); // the next shop can't be asked for: it has no ID to act on
		Device.click(detail, R.id.btn_detail_back);
		Device.click(detail, R.id.btn_detail_collect);
		assertEquals("网络错误，请重新查询详细", toast());
		Device.network(true);
	}

	/** The compass points at a shop south-west of the user. */
	@Test
	public void compassPointsAtAShopSouthOfTheUser() throws Exception {
		Main main = Device.start();
		search(main, R.id.btn_choice_repaire);
		CarJTDetail detail = detail(main, 2);
		assertEquals("永安汽车修理厂", text(detail, R.id.txt_name));
		float bearing = ReflectionHelpers.getField(detail, "angle"); // degrees clockwise from north
		// A bearing between -180 and -90 degrees points south-west.
		assertTrue("" + bearing, bearing > -180 && bearing < -90);
	}

	/** A commenter's head picture comes with the comment page that first names them. */
	@Test
	public void commentersHeadsComeWithLaterPages() throws Exception {
		Main main = signUp();
		byte[] head = main.getResources().openRawResource(R.drawable.icon).readAllBytes();
		// Uploads the app icon, base64-encoded, as the user's head picture, and tags the ANDA
		// comment with this user's ID.
		Device.post("loginyes", UserInfo.header, "UpdateHeadRortrait", "ID", UserInfo.ID, "HeadRortrait",
				Base64.getEncoder().encodeToString(head));
		int anda = shopId(ANDA, 2, "安达汽车维修厂");
		post("repaireshop", "AddComment", "RepairID", anda, "UserID", UserInfo.ID, "Score", 8, "Content",
				"有头像", "QueryID", 0);
		for (int i = 0; i < GSwitch.msgcount; i++) // newer: the first page is anonymous
			post("repaireshop", "AddComment", "RepairID", anda, "UserID", 0, "Score", 6, "Content", "c" + i,
					"QueryID", 0);
		search(main, R.id.btn_choice_repaire);
		CarJTDetail detail = detail(main, 1);
		assertEquals("安达汽车维修厂", text(detail, R.id.txt_name));
		ListView scores = (ListView) detail.findViewById(R.id.lvTrackscore);
		// Scrolling to msgcount loads the second page. The user's own comment, the oldest one, is
		// at 1 + msgcount.
		scores.setSelection(GSwitch.msgcount);
		Device.until(() -> scores.getAdapter().getCount() > 1 + GSwitch.msgcount, 5000);
		Score mine = (Score) scores.getAdapter().getItem(1 + GSwitch.msgcount);
		assertEquals("有头像", mine.getContent());
		// The head picture arrives after the page itself, so the test polls the Score item for it.
		Device.until(() -> mine.getHeadbmp() != null, 5000);
	}

	/** Favourites from the local table, from the server, detail, call, route, delete. */
	@Test
	public void favouritesComeBackFromTheServerAndAreDeleted() throws Exception {
		Main main = signUp();
		search(main, R.id.btn_choice_repaire);
		CarJTDetail detail = detail(main, 0);
		Device.click(detail, R.id.btn_detail_collect);
		pick(0);
		settle();
		Device.click(main, R.id.btn_bottom_more);
		// The dialog count before opening favourites is kept. An unchanged count shows the list
		// came from the local table with no progress dialog.
		int dialogs = ShadowDialog.getShownDialogs().size();
		Device.click(main, R.id.btn_more_collection);
		MyCollection local = Device.next(main);
		ListView rows = (ListView) local.findViewById(R.id.lvCollection);
		assertEquals("东华汽车维修中心", text(row(rows, 0), R.id.txt_name));
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size()); // read locally, no request

		// Column 0 is the row id. Emptying the local favourites table makes the next open ask the
		// server.
		Cursor c = GSwitch.db.fetchAllData(TodoDB.DB_T2);
		while (c.moveToNext())
			GSwitch.db.deleteData(TodoDB.DB_T2, c.getLong(0));
		Device.click(main, R.id.btn_more_collection);
		MyCollection served = Device.next(main);
		settle();
		ListView again = (ListView) served.findViewById(R.id.lvCollection);
		assertEquals(1, again.getAdapter().getCount());
		View item = row(again, 0);
		assertEquals("东华汽车维修中心", text(item, R.id.txt_name));
		// The server's copy keeps both numbers, joined by a comma.
		assertEquals("010-65251234,010-65251235", text(item, R.id.txt_phone));

		tap(item, R.id.btn_call);
		pick(0);
		assertEquals("tel:010-65251234", shadowOf(main).getNextStartedActivity().getDataString());
		tap(item, R.id.btn_route);
		Intent route = shadowOf(main).getNextStartedActivity();
		assertEquals(RoadLine.class.getName(), route.getComponent().getClassName());
		// Lat is compared with a tolerance of 1.
		assertEquals(39920396, route.getIntExtra("Lat", 0), 1);
		tap(item, R.id.btn_detail);
		MyCollectionDetail shown = Device.next(served);
		assertEquals("东华汽车维修中心", text(shown, R.id.txt_name));
		assertEquals("1.08km", text(shown, R.id.txt_distance));
		tap(shown.getWindow().getDecorView(), R.id.ly_phone);
		pick(1);
		assertEquals("tel:010-65251235", shadowOf(main).getNextStartedActivity().getDataString());
		tap(shown.getWindow().getDecorView(), R.id.ly_address);
		assertEquals("东华汽车维修中心", shadowOf(main).getNextStartedActivity().getStringExtra("Name"));

		// Item 0 of the confirmation deletes the favourite. A fresh open afterwards shows that the
		// server no longer has it either.
		tap(item, R.id.btn_delete);
		pick(0);
		settle();
		assertEquals("删除成功", toast());
		assertEquals(0, again.getAdapter().getCount());
		assertEquals("没有任何收藏", text(served, R.id.txt_collect_tip));
		Device.click(main, R.id.btn_more_collection);
		MyCollection none = Device.next(main);
		settle();
		assertEquals("没有任何收藏", text(none, R.id.txt_collect_tip));
	}

	/** The traffic tab shows the map with traffic on; the services tab turns it off. */
	@Test
	public void trafficTabShowsTheMapWithTraffic() throws Exception {
		Main main = Device.start();
		Device.click(main, R.id.btn_bottom_traffic);
		assertTrue(main.map_view.isShown());
		assertTrue(traffic(main));
		assertTrue(main.findViewById(R.id.ly_road_menu).isShown());
		assertFalse(main.findViewById(R.id.ly_choice).isShown());
		Device.click(main, R.id.btn_bottom_carjt);
		assertFalse(traffic(main));
		assertTrue(main.findViewById(R.id.ly_choice).isShown());
	}

	/** Whether the map stand-in draws traffic, as the app last set it. */
	private static boolean traffic(Main main) {
		return org.robolectric.util.ReflectionHelpers.<Boolean> getField(main.map_view, "traffic");
	}

	/** Rules: the star is the average score, 0 without comments. */
	@Test
	public void scoreIsTheAverageAndZeroWithoutComments() {
		// 23 over 5 gives 4, so the average is truncated from 4.6. A count of 0 gives 0.
		assertEquals(4, CarJTvar.getScore(23, 5));
		assertEquals(10, CarJTvar.getScore(10, 1));
		assertEquals(0, CarJTvar.getScore(0, 0));
	}

	/** Rules: results of several keywords merge nearest first; names with filter words are left out. */
	@Test
	public void resultsAreSortedByDistanceWithoutFilterWords() throws Exception {
		Main main = Device.start();
		ListView list = search(main, R.id.btn_choice_repaire);
		// Results are ordered by distance, nearest first.
		assertEquals("[东华汽车维修中心, 安达汽车维修厂, 永安汽车修理厂, 鑫源汽车修理部, 路通汽车维修站]", names(list).toString());
		search(main, R.id.btn_choice_stop);
		// Parking results go to lvCarJT2 rather than lvCarJT1.
		assertEquals("[王府井地下停车场, 国贸停车场]", names(main.lvCarJT2).toString());
	}

	/** Rules: CarJTCorrect refuses a missing type, then a missing text; then it reports. */
	@Test
	public void correctionRefusesInOrder() throws Exception {
		Device.prepare();
		Intent it = new Intent(RuntimeEnvironment.getApplication(), CarJTCorrect.class).putExtra("Name", "店");
		CarJTCorrect correct = Robolectric.buildActivity(CarJTCorrect.class, it).setup().get();
		// The type is checked before the text, so an empty form gets the type message.
		Device.click(correct, R.id.btn_submit);
		assertEquals("请选择修改类型", toast());
		Device.click(correct, R.id.btn_type);
		// Item 2 is the type whose label the button then shows.
		pick(2);
		assertEquals("电话", text(correct, R.id.btn_type));
		Device.click(correct, R.id.btn_submit);
		assertEquals("请填写修改内容", toast());
		assertFalse(correct.isFinishing());
		Device.type(correct, R.id.edtDes, "电话已停机");
		Device.click(correct, R.id.btn_submit);
		assertTrue(correct.isFinishing());
		// A valid report finishes the activity with result code 1.
		assertEquals(1, shadowOf(correct).getResultCode());
	}

	/**
	 * Rules: a comment on a shop the server did not know lands in that shop's own list; the next
	 * comment asks only for comments newer than the newest shown (item 0), even for a shop further
	 * down the search list than it has comments.
	 */
	@Test
	public void commentsOfANewShopStayInItsOwnList() throws Exception {
		Main main = signUp();
		search(main, R.id.btn_choice_refit);
		CarJTDetail detail = detail(main, 0);
		// Before its detail opens, the server lacks the ZHUOYUE shop as type 4. Moving to it from
		// row 0 adds it.
		assertEquals(0, info(ZHUOYUE, 4).getJSONObject("data1").getInt("State"));
		Device.click(detail, R.id.btn_detail_back); // the next row: 卓越汽车装饰广场
		settle();
		ListView scores = (ListView) detail.findViewById(R.id.lvTrackscore);
		for (String words : new String[] { "第一条", "第二条" }) {
			// Each new comment appears at position 1 and pushes the older one down to 2.
			score(detail, 5, words);
			assertEquals(words, text(row(scores, 1), R.id.txtcontent));
		}
		assertEquals(1 + 2, scores.getAdapter().getCount());
		assertEquals("第一条", text(row(scores, 2), R.id.txtcontent));
		assertEquals("评论次数(2)", text(detail, R.id.txt_pcount));
	}

	/** Rules: TodoDB inserts up to the first null, fetches by id and deletes once. */
	@Test
	public void localTableInsertsFetchesAndDeletes() {
		TodoDB db = new TodoDB(RuntimeEnvironment.getApplication());
		db.open();
		// Nothing is stored after the null in column 4: column 5 reads null, not "dropped".
		long id = db.insertData(TodoDB.DB_T2, null, "7", "8", "店", null, "dropped");
		Cursor row = db.fetchData(TodoDB.DB_T2, id);
		assertEquals("店", row.getString(3));
		assertEquals(null, row.getString(4));
		assertEquals(null, row.getString(5));
		assertTrue(db.deleteData(TodoDB.DB_T2, id));
		// A second delete of the same id finds nothing and returns false.
		assertFalse(db.deleteData(TodoDB.DB_T2, id));
		assertEquals(0, db.fetchAllData(TodoDB.DB_T2).getCount());
		db.close();
	}

	// ---- helpers ----

	private static Main signUp() throws Exception {
		// A unique address on every call means each sign-up creates a new account.
		return Device.signUp("x" + System.nanoTime() + "@test.cn", "pw123456");
	}

	/** Opens the services tab, picks a category and waits for the search to end. */
	private static ListView search(Main main, int choice) {
		Device.click(main, R.id.btn_bottom_carjt);
		Device.click(main, choice);
		// The search is over when pDialog hides. All categories except parking list their results
		// in lvCarJT1.
		Device.until(() -> !main.pDialog.isShowing(), 5000);
		return main.lvCarJT1;
	}

	/** Lets the background task behind the latest progress dialog end. */
	private static void settle() {
		// Waits up to 10 s on whichever dialog was shown last, so it must follow the action that
		// opened the progress dialog.
		Device.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
	}

	private static CarJTDetail detail(Main main, int row) throws Exception {
		// Opening a detail also waits for its load, so the returned screen already shows the shop.
		tap(row(main.lvCarJT1, row), R.id.btn_carjt_item_detail);
		CarJTDetail detail = Device.next(main);
		settle();
		return detail;
	}

	/** Scores the shop with stars and words through the detail's menu. */
	private static void score(CarJTDetail detail, float stars, String words) {
		Device.click(detail, R.id.btn_detail_score);
		Dialog menu = ShadowDialog.getLatestDialog();
		((RatingBar) menu.findViewById(R.id.rb_score)).setRating(stars);
		((EditText) menu.findViewById(R.id.edt_content)).setText(words);
		tap(menu.getWindow().getDecorView(), R.id.btn_yes);
		settle();
		// Every scoring must end with the success toast, so later checks never run on a failed
		// send.
		assertEquals("评分成功", toast());
	}

	private static void tap(View parent, int id) {
		parent.findViewById(id).performClick();
		// Device.run(0) lets work posted by the click run before the caller looks at the result.
		Device.run(0);
	}

	private static void pick(int item) {
		// Clicks an item in the latest AlertDialog's list, such as a phone number, a menu choice
		// or a distance.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(text(row(list, i), R.id.txt_name));
		return names;
	}

	private static View row(ListView list, int i) {
		// Builds a new row view from the adapter instead of reading a laid-out child. Rows that
		// are not on screen can still be read and tapped that way.
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static JSONObject info(String location, int type) throws Exception {
		// Asks the server about a shop by "lng,lat" and type. data1.State is 1 when the shop is
		// known, and data then holds its ID, CommentCount and Score.
		return post("repaireshop", "QueryIdInfo", "Location", location, "Type", type).getJSONObject("data");
	}

	/** The server's ID of the shop, added first if it lacks it. */
	private static int shopId(String location, int type, String name) throws Exception {
		JSONObject d = info(location, type);
		if (d.getJSONObject("data1").getInt("State") == 1)
			return d.getJSONObject("data").getInt("ID");
		// Adds the shop with an empty phone and address, and returns the ID the server assigns.
		return post("repaireshop", "AddRepairShopARow", "AreaID", 0, "Type", type, "ShopName", name,
				"Telephone", "", "Address", "", "Location", location).getJSONObject("data").getInt("ID");
	}

	private static JSONObject post(String file, String method, Object... params) throws Exception {
		// Posts without a user header and fails the test unless yesno is 1, so every setup step is
		// checked.
		JSONObject answer = Device.post(file, null, method, params);
		assertEquals(answer.toString(), 1, answer.getInt("yesno"));
		return answer;
	}
}
