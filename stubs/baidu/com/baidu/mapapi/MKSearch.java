// Stand-in for the Baidu map API 1.x: the search server, answered from the small tables below.
// Every answer goes to the MKSearchListener on the main thread after the call has returned.
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;

public class MKSearch {
	// POIs around 39.915,116.404: name|address|phone|latE6|lngE6
	private static final String[] POIS = {
		"北京奥迪4S店|北京市朝阳区东三环北路18号|010-65012345|39925792|116440348",
		"北京奥迪4S店(亦庄店)|北京市大兴区亦庄荣华中路6号|010-67881234|39766612|116509527",
		"北京宝马4S店|北京市朝阳区东四环中路62号|010-65678901|39907805|116476696",
		"北京奔驰4S店|北京市朝阳区望京北路9号|010-64701234|39997738|116463799",
		"北京本田4S店|北京市海淀区北四环西路33号|010-62561234|39951872|116318406",
		"北京比亚迪4S店|北京市西城区西二环南路8号|010-63401234|39891618|116357099",
		"北京别克4S店|北京市朝阳区朝阳路28号|010-65801234|39917698|116502492",
		"北京大众4S店|北京市海淀区中关村南大街12号|010-62171234|39962664|116343029",
		"北京大众4S店(通州店)|北京市通州区新华西街58号|010-69541234|39897014|116685405",
		"北京丰田4S店|北京市东城区东直门外大街46号|010-64171234|39941080|116429795",
		"北京福特4S店|北京市朝阳区广渠路31号|010-67731234|39897913|116457936",
		"北京日产4S店|北京市西城区德胜门外大街11号|010-62011234|39954570|116373514",
		"北京现代4S店|北京市朝阳区北三环东路5号|010-64621234|39948275|116454418",
		"北京雪佛兰4S店|北京市海淀区西三环北路72号|010-68431234|39936584|116299646",
		"东华汽车维修中心|北京市东城区东单北大街66号|010-65251234,010-65251235|39920396|116414553",
		"安达汽车维修厂|北京市朝阳区工体北路21号|010-65931234|39931188|116443866",
		"路通汽车维修站|北京市海淀区学院路15号|010-62321234|39978852|116352409",
		"顺达汽车维修服务部|北京市顺义区府前街10号|010-69441234|40112851|116544703",
		"永安汽车修理厂|北京市西城区广安门内大街80号|010-63511234|39902410|116358272",
		"鑫源汽车修理部|北京市朝阳区团结湖路3号||39923993|116462626",
		"理工大学汽车修理厂|北京市海淀区中关村南大街5号|010-68911234|39959966|116334821",
		"车之美汽车美容中心|北京市东城区朝阳门北大街9号|010-65541234|39923094|116426278",
		"靓车汽车美容洗车中心|北京市朝阳区三里屯路19号|010-64161234|39932087|116452073",
		"丽影汽车美容会所|北京市西城区金融大街15号|010-66221234|39916799|116369997",
		"京华汽车美容店(丰台店)|北京市丰台区丰台北路2号|010-63811234|39816075|116298473",
		"炫彩汽车装饰店|北京市东城区崇文门外大街40号|010-67021234|39903309|116408690",
		"卓越汽车装饰广场|北京市朝阳区双井桥东路8号|010-87731234|39893416|116470834",
		"新潮汽车装饰城|北京市海淀区万泉河路68号|010-62621234|39972557|116310198",
		"清风洗车行|北京市东城区北新桥三条8号|010-84031234|39933886|116416898",
		"蓝天洗车场|北京市朝阳区建国路88号|010-85801234|39912302|116488422",
		"东方驾校洗车场|北京市朝阳区东坝中路1号|010-85381234|39965362|116513045",
		"快捷自助洗车店(昌平店)|北京市昌平区回龙观西大街20号|010-81751234|40072381|116333649",
		"东直门加油站|北京市东城区东直门北小街1号|010-64031234|39938382|116421588",
		"长安街加油站|北京市西城区复兴门内大街101号|010-66051234|39914101|116352409",
		"机场路加油站|北京市朝阳区机场辅路7号|010-64591234|40027415|116503664",
		"王府井地下停车场|北京市东城区王府井大街255号|010-65121234|39916799|116407518",
		"国贸停车场|北京市朝阳区建国门外大街1号|010-65051234|39911403|116468489",
		"城东银行停车场|北京市西城区复兴门内大街55号||39914101|116361789",
		"望京公共停车场|北京市朝阳区望京街10号|010-64731234|39992342|116477869",
		"京承高速来广营服务区|北京市朝阳区京承高速来广营出口|010-84921234|39994140|116438003",
		"京沪高速马驹桥服务区|北京市通州区京沪高速马驹桥段|010-80881234|39735136|116550565",
		"京藏高速清河服务区|北京市海淀区京藏高速清河段|010-62911234|40045402|116347719",
	};
	// district centres for reverseGeocode: province|city|district|latE6|lngE6
	private static final String[] DISTRICTS = {
		"北京市|北京市|东城区|39915000|116404000",
		"北京市|北京市|西城区|39912000|116366000",
		"北京市|北京市|朝阳区|39921000|116443000",
		"北京市|北京市|海淀区|39959000|116298000",
		"上海市|上海市|黄浦区|31231000|121484000",
		"上海市|上海市|浦东新区|31221000|121544000",
		"广东省|广州市|天河区|23125000|113361000",
		"广东省|广州市|越秀区|23129000|113267000",
		"广东省|深圳市|福田区|22541000|114055000",
		"广东省|深圳市|南山区|22533000|113930000",
		"浙江省|杭州市|西湖区|30259000|120130000",
		"江苏省|南京市|玄武区|32048000|118797000",
		"天津市|天津市|和平区|39117000|117195000",
		"湖北省|武汉市|江汉区|30601000|114270000",
		"重庆市|重庆市|渝中区|29553000|106569000",
		"广东省|珠海市|香洲区|22271000|113543000",
	};
	private final Handler main = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;
	private int capacity = 10;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return true;
	}

	public void setPoiPageCapacity(int n) {
		capacity = n;
	}

	// error 100: nothing found
	public int poiSearchNearBy(String key, GeoPoint centre, int radius) {
		MKPoiResult result = nearBy(key, centre, radius);
		main.post(() -> listener.onGetPoiResult(result, 0, result == null ? 100 : 0));
		return 0;
	}

	public int poiMultiSearchNearBy(String[] keys, GeoPoint centre, int radius) {
		ArrayList<MKPoiResult> results = new ArrayList<>();
		boolean found = false;
		for (String key : keys) {
			MKPoiResult one = nearBy(key, centre, radius);
			found |= one != null;
			results.add(one != null ? one : new MKPoiResult(new ArrayList<>(), null));
		}
		MKPoiResult result = found ? new MKPoiResult(new ArrayList<>(), results) : null;
		main.post(() -> listener.onGetPoiResult(result, 1, result == null ? 100 : 0));
		return 0;
	}

	// the nearest district of the table
	public int reverseGeocode(GeoPoint point) {
		// Any point, even one far outside China, gets whichever of these centres is closest, and
		// no street or number is given; the real service returns the actual address.
		String[] best = null;
		double bestDistance = Double.MAX_VALUE;
		for (String row : DISTRICTS) {
			String[] f = row.split("\\|");
			double d = distance(point, new GeoPoint(Integer.parseInt(f[3]), Integer.parseInt(f[4])));
			if (d < bestDistance) {
				bestDistance = d;
				best = f;
			}
		}
		MKAddrInfo info = new MKAddrInfo();
		info.addressComponents = new MKAddrInfo.MKAddrComponents();
		info.addressComponents.province = best[0];
		info.addressComponents.city = best[1];
		info.addressComponents.district = best[2];
		// For a Beijing row the province equals the city, so strAddr is 北京市 followed by the
		// district, for example 北京市东城区.
		info.strAddr = (best[0].equals(best[1]) ? "" : best[0]) + best[1] + best[2];
		main.post(() -> listener.onGetAddrResult(info, 0));
		return 0;
	}

	/**
	 * The policy is dropped, so every driving search gives the same single route; the real
	 * MKSearch plans its driving routes by this policy.
	 */
	public void setDrivingPolicy(int policy) {
	}

	// every route search finds one plain route
	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		main.post(() -> listener.onGetDrivingRouteResult(new MKDrivingRouteResult(), 0));
		return 0;
	}

	public int walkingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		// As in drivingSearch, the cities and nodes are never read; the real search routes between
		// the given start and end.
		main.post(() -> listener.onGetWalkingRouteResult(new MKWalkingRouteResult(), 0));
		return 0;
	}

	// the POIs whose name holds the key within radius metres, nearest first, at most capacity; null if none
	// (or without a centre, before the first fix)
	private MKPoiResult nearBy(String key, GeoPoint centre, int radius) {
		ArrayList<MKPoiInfo> pois = new ArrayList<>();
		for (String row : POIS) {
			String[] f = row.split("\\|", -1);
			GeoPoint pt = new GeoPoint(Integer.parseInt(f[3]), Integer.parseInt(f[4]));
			// Only these rows are searched, by a plain substring of the name; the real service
			// queries its whole POI database.
			if (centre != null && f[0].contains(key) && distance(centre, pt) <= radius) {
				MKPoiInfo poi = new MKPoiInfo();
				poi.name = f[0];
				poi.address = f[1];
				poi.phoneNum = f[2];
				poi.pt = pt;
				pois.add(poi);
			}
		}
		pois.sort(Comparator.comparingDouble(p -> distance(centre, p.pt)));
		while (pois.size() > capacity)
			pois.remove(pois.size() - 1);
		return pois.isEmpty() ? null : new MKPoiResult(pois, null);
	}

	// haversine, metres
	private static double distance(GeoPoint a, GeoPoint b) {
		double lat1 = Math.toRadians(a.getLatitudeE6() / 1E6), lat2 = Math.toRadians(b.getLatitudeE6() / 1E6);
		double dLat = lat2 - lat1, dLng = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1E6);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
