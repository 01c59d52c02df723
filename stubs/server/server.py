#!/usr/bin/env python3
# Stands in for the app's PHP backend: answers POST /v1/<file>.php with a JSON body
# {"method": M, "params": {...}} by {"yesno": 1, ...} or {"yesno": 0, "error": "..."}, keeps all
# data in memory, and serves uploaded head pictures at GET /head/<UserID>_<HeadVersion><s|m|l>.jpg.
# Start: python3 stubs/server/server.py [--port 8090]   (or env CARINJT_PORT; binds 127.0.0.1)
# Update check settings: env CARINJT_LATEST, CARINJT_OLDEST (default "1.0"), CARINJT_APK_URL;
# GET /download/carinjt.apk serves the file that env CARINJT_APK_FILE names, if any.
import base64
import json
import os
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# Same order as the app's brand table; CarBrandID = index + 1.
BRANDS = ["奥迪", "宝马", "奔驰", "本田", "比亚迪", "别克", "大众", "丰田", "福特", "日产", "现代", "雪佛兰"]
DATA_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "src", "main", "assets", "data")
PAGE = 10  # page size when the client names none (QueryIdInfo's first page of comments)
ANONYMOUS = "匿名用户"

LOCK = threading.Lock()
SESSIONS = {}  # token -> user ID
USERS, SHOUTS, REPLIES, SHOPS, COMMENTS, COLLECTS = {}, {}, {}, {}, {}, {}
REPORTS, FEEDBACKS = [], []
HEADS = {}  # "<ID>_<HeadVersion>" -> JPEG bytes
COUNTERS = {}
ROUTES = {}  # (file, method) -> handler

class Refused(Exception):
	"""A call the backend turns down; its text becomes the answer's error."""

def new_id(table):
	COUNTERS[table] = COUNTERS.get(table, 0) + 1
	return COUNTERS[table]

def now():
	return time.strftime("%Y-%m-%d %H:%M:%S")

def area_name(area_id, files=("area.txt", "city.txt", "province.txt")):
	"""Name of a district (after its city's, as the app names it), city or province id, looked up
	in that order in the app's area files."""
	for name in files:
		try:
			with open(os.path.join(DATA_DIR, name), encoding="utf-8") as f:
				for line in f:
					fields = [x.strip() for x in line.split(",")]
					if len(fields) >= 3 and fields[0] == str(area_id):
						return (area_name(fields[1], ("city.txt",)) if name == "area.txt" else "") + fields[2]
		except OSError:
			pass
	return ""

def brand_name(brand_id):
	return BRANDS[brand_id - 1] if 1 <= brand_id <= len(BRANDS) else ""

def version_key(text):
	parts = [int(x) if x.isdigit() else 0 for x in str(text).strip().split(".")]
	while parts and parts[-1] == 0:
		parts.pop()
	return parts

class Call:
	"""One request: its params, its session and the host it was sent to."""

	def __init__(self, params, token, host):
		self.params = params if isinstance(params, dict) else {}
		self.token = token
		self.host = host
		self.uid = SESSIONS.get(token)
		self.cookie = None

	def s(self, key, default=None):
		value = self.params.get(key, default)
		if value is None:
			raise Refused("缺少参数 " + key)
		return str(value)

	def i(self, key, default=None):
		try:
			return int(float(self.s(key, default)))
		except ValueError:
			raise Refused("参数 %s 不是数字" % key)

	def login(self, uid):
		SESSIONS.pop(self.token, None)
		self.cookie = secrets.token_hex(16)
		SESSIONS[self.cookie] = uid
		return {"data": user_data(USERS[uid], self.host)}

	def user(self, key="UserID"):
		"""The session's user in *yes files, else the one the params name."""
		uid = self.uid if self.uid is not None else self.i(key)
		if uid not in USERS:
			raise Refused("用户不存在")
		return USERS[uid]

def route(file, *methods):
	def register(fn):
		for m in methods:
			ROUTES[(file, m)] = fn
		return fn
	return register

# ---- views ----

def head_urls(u, host):
	if u["HeadVersion"] == 0:
		return ["", "", ""]
	if u["OwnHead"]:
		return ["http://%s/head/%d_%d%s.jpg" % (host, u["ID"], u["HeadVersion"], k) for k in "sml"]
	return list(u["HeadUrls"])

def user_data(u, host):
	s, m, l = head_urls(u, host)
	return {"ID": str(u["ID"]), "UserName": u["UserName"], "Nickname": u["Nickname"], "Sex": str(u["Sex"]),
		"CarBrandID": str(u["CarBrandID"]), "BrandName": brand_name(u["CarBrandID"]),
		"AreaID": str(u["AreaID"]), "AreaName": area_name(u["AreaID"]), "Introduce": u["Introduce"],
		"Email": u["Email"], "HeadVersion": str(u["HeadVersion"]), "RegisterType": str(u["RegisterType"]),
		"HeadRortraitS": s, "HeadRortraitM": m, "HeadRortraitL": l}

def shout_data(sh):
	u = USERS[sh["UserID"]]
	return {"ID": str(sh["ID"]), "UserID": str(u["ID"]), "Telephone": sh["Telephone"], "ContactMan": u["Nickname"],
		"SubmitTime": sh["SubmitTime"], "BrowseCount": str(sh["BrowseCount"]), "ReplyCount": str(sh["ReplyCount"]),
		"Type": str(sh["Type"]), "AreaID": str(sh["AreaID"]), "Content": sh["Content"], "Address": sh["Address"],
		"AddressInfo": sh["AddressInfo"], "Location": sh["Location"], "HeadVersion": str(u["HeadVersion"]),
		"Nickname": u["Nickname"], "BrandName": brand_name(u["CarBrandID"]), "Introduce": u["Introduce"],
		"Sex": str(u["Sex"]), "System": str(sh["System"])}

def reply_data(r):
	u = USERS[r["UserID"]]
	return {"ID": str(r["ID"]), "CommunionID": str(r["CommunionID"]), "UserID": str(u["ID"]), "Sex": str(u["Sex"]),
		"Content": r["Content"], "AddTime": r["AddTime"], "Nickname": u["Nickname"], "System": str(r["System"]),
		"HeadVersion": str(u["HeadVersion"])}

def comment_data(c):
	u = USERS.get(c["UserID"])
	return {"ID": str(c["ID"]), "RepairID": str(c["RepairID"]), "AddTime": c["AddTime"], "Content": c["Content"],
		"Score": str(c["Score"]), "UserID": str(u["ID"] if u else 0),
		"Nickname": u["Nickname"] if u else ANONYMOUS, "HeadVersion": str(u["HeadVersion"] if u else 0)}

def collect_data(col, e6):
	shop = SHOPS[col["RepairID"]]
	location = shop["Location"]
	if e6:
		location = ",".join(str(round(float(x) * 1e6)) for x in location.split(","))
	return {"ID": str(col["ID"]), "RepairID": str(shop["ID"]), "ShopName": shop["ShopName"], "Address": shop["Address"],
		"ContactMan": shop["ContactMan"], "Telephone": shop["Telephone"], "Location": location,
		"Introduce": shop["Introduce"]}

def page(rows, last_id, count):
	"""Newest first; LastID 0 starts at the newest, else IDs below it. Returns (rows, next LastID or -1)."""
	rows = sorted(rows, key=lambda r: r["ID"], reverse=True)
	if last_id > 0:
		rows = [r for r in rows if r["ID"] < last_id]
	count = count if count > 0 else PAGE
	return rows[:count], (rows[count - 1]["ID"] if len(rows) > count else -1)

# ---- login.php / loginyes.php ----

def new_user(c, user_name, password, head_urls_given=("", "", "")):
	uid = new_id("user")
	has_head = any(head_urls_given)
	USERS[uid] = {"ID": uid, "UserName": user_name, "Password": password, "Nickname": c.s("Nickname", ""),
		"Sex": c.i("Sex", 0), "CarBrandID": c.i("CarBrandID", 0), "AreaID": c.i("AreaID", 0),
		"Introduce": c.s("Introduce", ""), "Email": c.s("Email", ""), "HeadVersion": 1 if has_head else 0,
		"OwnHead": False, "HeadUrls": list(head_urls_given), "RegisterType": c.i("RegisterType", 0)}
	return uid

def find_user(user_name):
	return next((u for u in USERS.values() if u["UserName"] == user_name), None)

@route("login", "Register")
def register(c):
	user_name = c.s("UserName")
	if not user_name:
		raise Refused("账号不能为空")
	if find_user(user_name):
		raise Refused("该账号已被注册")
	new_user(c, user_name, c.s("Password"))
	return {}

@route("login", "Login")
def login(c):
	u = find_user(c.s("UserName"))
	if u is None or u["Password"] != c.s("Password"):
		raise Refused("账号或密码错误")
	return c.login(u["ID"])

@route("login", "AutoLogin")
def auto_login(c):
	uid = c.i("UserID")
	if uid not in USERS:
		raise Refused("用户不存在")
	return c.login(uid)

@route("login", "OtherRegister")
def other_register(c):
	open_id = c.s("UserName")
	if not open_id:
		raise Refused("账号不能为空")
	u = find_user(open_id)
	if u is None:
		heads = (c.s("HeadRortraitS", ""), c.s("HeadRortraitM", ""), c.s("HeadRortraitL", ""))
		return c.login(new_user(c, open_id, None, heads))
	return c.login(u["ID"])

@route("login", "YesNoVersion")
def yes_no_version(c):
	sent = version_key(c.s("Version"))
	latest = version_key(os.environ.get("CARINJT_LATEST", "1.0"))
	oldest = version_key(os.environ.get("CARINJT_OLDEST", "1.0"))
	url = os.environ.get("CARINJT_APK_URL") or "http://%s/download/carinjt.apk" % c.host
	ver_type = 2 if sent < oldest else 1 if sent < latest else 0
	return {"data": {"VerType": ver_type, "URL": url}}

@route("login", "Quit")
@route("loginyes", "LoginOut")
def quit_session(c):
	SESSIONS.pop(c.token, None)
	return {}

def updater(method, key, field, number):
	def update(c):
		u = c.user("ID")
		u[field] = c.i(key) if number else c.s(key)
		return {}
	ROUTES[("loginyes", method)] = update

updater("UpdateNickname", "Nickname", "Nickname", False)
updater("UpdateSex", "Sex", "Sex", True)
updater("UpdateCarBrand", "CarBrandID", "CarBrandID", True)
updater("UpdateIntroduce", "Introduce", "Introduce", False)
updater("UpdateAreaID", "AreaID", "AreaID", True)

@route("loginyes", "UpdatePassword")
def update_password(c):
	u = c.user("ID")
	if u["Password"] != c.s("OldPassword"):
		raise Refused("原密码错误")
	u["Password"] = c.s("NewPassword")
	return {}

@route("loginyes", "UpdateHeadRortrait")
def update_head(c):
	u = c.user("ID")
	try:
		data = base64.b64decode(c.s("HeadRortrait"))
	except ValueError:
		raise Refused("头像数据有误")
	if not data:
		raise Refused("头像数据有误")
	u["HeadVersion"] += 1
	u["OwnHead"] = True
	HEADS["%d_%d" % (u["ID"], u["HeadVersion"])] = data
	s, m, l = head_urls(u, c.host)
	return {"params": {"HeadVersion": str(u["HeadVersion"]), "HeadRortraitS": s, "HeadRortraitM": m, "HeadRortraitL": l}}

# ---- communion.php / communionyes.php ----

@route("communion", "GetHeadRortrait")
def get_head(c):
	answer = []
	for part in c.s("UserID").split(","):
		u = USERS.get(int(part)) if part.strip().isdigit() else None
		if u is not None:
			answer.append({"ID": str(u["ID"]), "HeadVersion": str(u["HeadVersion"]), "HeadRortraitM": head_urls(u, c.host)[1]})
	return {"data": answer}

@route("communionyes", "AddMessage")
def add_message(c):
	u = c.user()
	sid = new_id("shout")
	SHOUTS[sid] = {"ID": sid, "UserID": u["ID"], "AreaID": c.i("AreaID", 0), "Type": c.i("Type", 0),
		"Telephone": c.s("Telephone", ""), "Address": c.s("Address", ""), "Location": c.s("Location", ""),
		"AddressInfo": c.s("AddressInfo", ""), "Content": c.s("Content"), "System": c.i("System", 1),
		"SubmitTime": now(), "BrowseCount": 0, "ReplyCount": 0, "Unseen": False}
	return {"data": {"ID": str(sid)}}

@route("communion", "QueryCommunion")
def query_communion(c):
	rows = list(SHOUTS.values())
	for key, field in (("Type", "Type"), ("AreaID", "AreaID"), ("UserID", "UserID")):
		want = c.i(key, 0)
		if want:
			rows = [r for r in rows if r[field] == want]
	brand = c.i("CarBrandID", 0)
	if brand:
		rows = [r for r in rows if USERS[r["UserID"]]["CarBrandID"] == brand]
	part, last = page(rows, c.i("LastID", 0), c.i("Count", PAGE))
	return {"data": {"data": [shout_data(r) for r in part], "systemdata": {"SystemDate": now(), "LastID": last}}}

def shout_of(c):
	sid = c.i("CommunionID")
	if sid not in SHOUTS:
		raise Refused("消息不存在")
	return SHOUTS[sid]

@route("communion", "QueryReplyMessage")
def query_reply(c):
	sh = shout_of(c)
	last_id = c.i("LastID", 0)
	if last_id == 0:  # the first page is asked for when the shout is opened
		sh["BrowseCount"] += 1
	rows = [r for r in REPLIES.values() if r["CommunionID"] == sh["ID"]]
	part, last = page(rows, last_id, c.i("Count", PAGE))
	return {"data": {"data": [reply_data(r) for r in part], "data1": {"LastID": last, "ReplyCount": str(sh["ReplyCount"])}}}

@route("communionyes", "ReplyMessage")
def reply_message(c):
	sh, u = shout_of(c), c.user()
	rid = new_id("reply")
	REPLIES[rid] = {"ID": rid, "CommunionID": sh["ID"], "UserID": u["ID"], "Content": c.s("Content"),
		"System": c.i("System", 1), "AddTime": now()}
	sh["ReplyCount"] += 1
	if u["ID"] != sh["UserID"]:
		sh["Unseen"] = True
	query_id = c.i("QueryID", 0)
	rows = sorted((r for r in REPLIES.values() if r["CommunionID"] == sh["ID"] and r["ID"] > query_id),
		key=lambda r: r["ID"], reverse=True)
	return {"data": {"data": [reply_data(r) for r in rows]}}

@route("communionyes", "LookingCommunion")
def looking_communion(c):
	u = c.user()
	rows = [r for r in SHOUTS.values() if r["UserID"] == u["ID"] and r["Unseen"]]
	part, last = page(rows, c.i("LastID", 0), c.i("Count", PAGE))
	return {"data": {"data": [shout_data(r) for r in part],
		"systemdata": {"SystemDate": now(), "Count": len(rows), "LastID": last}}}

@route("communionyes", "UpdateLooking")
def update_looking(c):
	sid = c.i("ID")
	if sid not in SHOUTS:
		raise Refused("消息不存在")
	SHOUTS[sid]["Unseen"] = False
	return {"yesno": "1"}  # ShoutDetail compares getString("yesno") with "1"

# ---- repaireshop.php / repaireshopyes.php ----

def shop_locations(text):
	""""'116.404,39.915','116.41,39.92'" -> ["116.404,39.915", "116.41,39.92"]"""
	return [x.strip() for x in text.split("'") if x.strip() not in ("", ",")]

@route("repaireshop", "QueryRepairShopStar")
def query_stars(c):
	wanted = set(shop_locations(c.s("Location")))
	return {"data": [{"ID": str(s["ID"]), "Location": s["Location"], "Score": str(s["Score"]),
		"CommentCount": str(s["CommentCount"])} for s in SHOPS.values() if s["Location"] in wanted]}

def comments_of(shop_id):
	return [x for x in COMMENTS.values() if x["RepairID"] == shop_id]

@route("repaireshop", "QueryIdInfo")
def query_id_info(c):
	location, kind = c.s("Location"), c.i("Type", 0)
	shop = next((s for s in SHOPS.values() if s["Location"] == location and s["Type"] == kind), None)
	if shop is None:
		return {"data": {"data1": {"State": 0}}}
	part, last = page(comments_of(shop["ID"]), 0, PAGE)
	return {"data": {"data1": {"State": 1},
		"data": {"ID": str(shop["ID"]), "ShopName": shop["ShopName"], "Introduce": shop["Introduce"],
			"CommentCount": str(shop["CommentCount"]), "Score": str(shop["Score"])},
		"data2": [comment_data(x) for x in part], "data3": {"LastID": last}}}

@route("repaireshop", "AddRepairShopARow")
def add_shop(c):
	sid = new_id("shop")
	SHOPS[sid] = {"ID": sid, "AreaID": c.i("AreaID", 0), "Type": c.i("Type", 0), "ShopName": c.s("ShopName", ""),
		"Telephone": c.s("Telephone", ""), "Address": c.s("Address", ""), "Location": c.s("Location"),
		"ContactMan": "", "Introduce": "", "Score": 0, "CommentCount": 0}
	return {"data": {"ID": str(sid)}}

def shop_of(c):
	shop = SHOPS.get(c.i("RepairID", 0))
	if shop is None and c.params.get("Location"):
		shop = next((s for s in SHOPS.values() if s["Location"] == c.s("Location")), None)
	if shop is None:
		raise Refused("店铺不存在")
	return shop

@route("repaireshop", "QueryComment")
def query_comment(c):
	shop = shop_of(c)
	part, last = page(comments_of(shop["ID"]), c.i("LastID", 0), c.i("Count", PAGE))
	return {"data": {"data": [comment_data(x) for x in part], "data1": {"LastID": last}}}

@route("repaireshop", "AddComment")
def add_comment(c):
	shop = shop_of(c)
	score = c.i("Score")
	if not 0 <= score <= 10:
		raise Refused("评分应在0到10之间")
	cid = new_id("comment")
	COMMENTS[cid] = {"ID": cid, "RepairID": shop["ID"], "UserID": c.i("UserID", 0), "Content": c.s("Content", ""),
		"Score": score, "Imei": c.s("Imei", ""), "System": c.i("System", 1), "AddTime": now()}
	shop["Score"] += score
	shop["CommentCount"] += 1
	query_id = c.i("QueryID", 0)
	rows = sorted((x for x in comments_of(shop["ID"]) if x["ID"] > query_id), key=lambda x: x["ID"], reverse=True)
	return {"data": {"data": [comment_data(x) for x in rows]}}

@route("repaireshop", "AddMistakeReport")
def add_report(c):
	REPORTS.append({"RepairID": shop_of(c)["ID"], "Type": c.s("Type"), "UpdateExplain": c.s("UpdateExplain"),
		"AddTime": now()})
	return {}

@route("repaireshopyes", "AddCollect")
def add_collect(c):
	u, shop = c.user(), shop_of(c)
	cid = new_id("collect")
	COLLECTS[cid] = {"ID": cid, "UserID": u["ID"], "RepairID": shop["ID"]}
	return {"data": collect_data(COLLECTS[cid], False)}

@route("repaireshopyes", "QueryCollect")
def query_collect(c):
	u = c.user()
	rows = sorted((x for x in COLLECTS.values() if x["UserID"] == u["ID"]), key=lambda x: x["ID"])
	return {"data": [collect_data(x, True) for x in rows]}

@route("repaireshopyes", "DeleteCollect")
def delete_collect(c):
	col = COLLECTS.get(c.i("ID"))
	if col is None or col["UserID"] != c.uid:
		raise Refused("收藏不存在")
	del COLLECTS[col["ID"]]
	return {}

# ---- feedback.php ----

@route("feedback", "AddFeedBack")
def add_feedback(c):
	text = c.s("Content", "").strip()
	if not text:
		raise Refused("反馈内容不能为空")
	FEEDBACKS.append({"Content": text, "AddTime": now()})
	return {}

# ---- HTTP ----

class Handler(BaseHTTPRequestHandler):
	def send(self, code, body, content_type, cookie=None):
		self.send_response(code)
		self.send_header("Content-Type", content_type)
		self.send_header("Content-Length", str(len(body)))
		if cookie:
			self.send_header("Set-Cookie", "PHPSESSID=%s; path=/" % cookie)
		self.end_headers()
		self.wfile.write(body)

	def session_token(self):
		for part in (self.headers.get("Cookie") or "").split(";"):
			name, _, value = part.strip().partition("=")
			if name == "PHPSESSID":
				return value
		return None

	def do_POST(self):
		path = self.path.split("?")[0]
		file = path[len("/v1/"):-len(".php")] if path.startswith("/v1/") and path.endswith(".php") else None
		raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
		call = None
		try:
			try:
				body = json.loads(raw.decode("utf-8"))
				method = body["method"]
			except (ValueError, KeyError, TypeError):
				raise Refused("请求格式有误")
			with LOCK:
				call = Call(body.get("params"), self.session_token(), self.headers.get("Host") or "127.0.0.1")
				handler = ROUTES.get((file, method))
				if handler is None:
					raise Refused("unknown method %s in %s" % (method, path))
				if file.endswith("yes") and call.uid is None:
					raise Refused("not logged in")
				answer = {"yesno": 1}
				answer.update(handler(call))
		except Refused as e:
			answer = {"yesno": 0, "error": str(e)}
		except Exception as e:  # a param of the wrong shape: answer, don't drop the connection
			answer = {"yesno": 0, "error": "%s: %s" % (type(e).__name__, e)}
		body = json.dumps(answer, ensure_ascii=False).encode("utf-8")
		self.send(200, body, "application/json; charset=utf-8", call.cookie if call else None)

	def do_GET(self):
		name = self.path.split("?")[0]
		data = None
		if name.startswith("/head/") and name.endswith(".jpg") and name[-5:-4] in ("s", "m", "l"):
			with LOCK:
				data = HEADS.get(name[len("/head/"):-5])
		kind = "image/jpeg"
		if name == "/download/carinjt.apk" and os.environ.get("CARINJT_APK_FILE"):
			with open(os.environ["CARINJT_APK_FILE"], "rb") as f:
				data, kind = f.read(), "application/vnd.android.package-archive"
		if data is None:
			self.send(404, b"not found", "text/plain")
		else:
			self.send(200, data, kind)

def main():
	port = int(os.environ.get("CARINJT_PORT", "8090"))
	if "--port" in sys.argv:
		port = int(sys.argv[sys.argv.index("--port") + 1])
	server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
	print("listening on http://127.0.0.1:%d" % port, flush=True)
	try:
		server.serve_forever()
	except KeyboardInterrupt:
		pass

if __name__ == "__main__":
	main()
