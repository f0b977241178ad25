/*
 * Shows bank stations as coloured markers on an osmdroid map. The map is centred on the user's
 * fix, on coordinates passed in the launching intent, on the first station, or on a centre saved
 * in preferences. The station list comes either from the static DeviceInfo2.cachedList or from a
 * background BankInfoFetcher, and loadBankList fetches and parses it over HTTP. onCreate picks
 * latitude and longitude according to the intent's flag, then turns them into centerPoint and
 * myLocationItem, which the first showStations call reads. refreshMap clears the overlays, re-adds
 * the own-location overlay when hasLocation is set, and calls showStations, which keeps only
 * stations that lie inside the visible area and match the type filter. onStop writes the screen
 * centre back to preferences so that later starts can fall back to it.
 */
package com.melvitix.core.map;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melvitix.config.ConfigReader;
import com.melvitix.core.model.BankInfo;
import com.melvitix.core.model.CircleItemizedOverlay;
import com.melvitix.core.model.DeviceInfo2;
import com.melvitix.core.model.MarkerIconOverlay;
import com.melvitix.core.parser.MapAnnotationParser;
import com.melvitix.mobilebank.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;
import org.xml.sax.InputSource;

public class BankMapActivity extends Activity {
	private ImageButton locateButton;
	private Spinner bankSpinner;
	private Spinner sortSpinner;
	
	/**
	 * Set in onCreate and passed to every MapItemOverlay that showStations builds; being static,
	 * the last activity created overwrites it.
	 */
	private static ResourceProxy resourceProxy = null;

	public static List bankList;
	/**
	 * onCreate fills this from DeviceInfo2.cachedList when that cache is set; refreshMap and every
	 * centring path test it for null before use.
	 */
	List stationList = null;
	/**
	 * Incremented by each showStations call, before the empty-list check, so even an empty call
	 * counts. The value 1 marks the first query, which uses the screen-projection window and may
	 * change the zoom.
	 */
	int queryCount = 0;
	/**
	 * Starts at 13. Intent flags 1 and 2 raise it to 18, and the first showStations call moves it
	 * up or down by one.
	 */
	int zoomLevel = 13;
	/**
	 * The filter that showStations' own zoom correction passes to refreshMap, whatever type the
	 * triggering call used.
	 */
	String filterType = "all";
	Timer timer = null;
	TimerTask timerTask = null;
	double pendingLatitude = 0; // 记录定时器初始中心纬度
	double pendingLongitude = 0; // 记录定时器初始中心经度
	Boolean keyPressed = true;
	String keyword = "";
	View popupView;
	TextView popupTitleView;
	TextView popupSnippetView;

	LinearLayout popupLayout;
	MapView mapView;
	MapController controller;

	MarkerIconOverlay stationOverlay;
	CircleItemizedOverlay myLocationOverlay;
	List overlays;
	/**
	 * Centre in degrees, written by initCenterFromList, startLocating, the intent extras and
	 * showMyLocation; onCreate and showMyLocation scale these by 1e6 into a GeoPoint.
	 */
	float latitude;
	float longitude;
	/**
	 * Rebuilt from centerPoint in onCreate and showMyLocation; the first showStations query takes
	 * its window centre from this item's point.
	 */
	OverlayItem myLocationItem;

	LocationManager locationManager;
	GeoPoint centerPoint;
	private Drawable redMarker = null;
	private Drawable greenMarker = null;
	private Drawable purpleMarker = null;
	private Drawable blueMarker = null;
	Drawable myLocationIcon = null;

	String provider;
	Location lastLocation;
	Intent intent;
	private SharedPreferences prefs;
	private Thread loadThread;

	GeoPoint screenCenter;
	MapView.Projection projection;

	DisplayMetrics displayMetrics;// 手机屏幕大小类
	GeoPoint lastPoint;

	public DeviceInfo2 deviceInfo;
	private final int defaultMode = 1;
	/**
	 * Set to true at the end of every showMyLocation call.
	 */
	public boolean locationReady = true;
	/**
	 * Becomes true when intent flag 1 or 2 supplies coordinates.
	 */
	private Boolean fromNative = false;
	/**
	 * True only after startLocating finds a last known fix; it gates adding the own-location
	 * overlay in onCreate, showMyLocation and refreshMap.
	 */
	boolean hasLocation = false;

	/**
	 * Returns the parsed station list, or null when any exception is thrown before parsing
	 * finishes. When the response is not 200, or opening the stream fails, source stays null and
	 * is still passed to the parser.
	 */
	public static List loadBankList() {
		String urlpath = ConfigReader.getUrlMap();

		List list = null;
		HttpURLConnection httpconnection = null;

		try {
			URL url = new URL(urlpath);
			httpconnection = (HttpURLConnection) url.openConnection();

			httpconnection.setRequestMethod("GET");
			// Only connecting is bounded, at 10000 ms; no read timeout is set here.
			httpconnection.setConnectTimeout(10000);
			int responseCode = httpconnection.getResponseCode();
			System.out.println("地图交易responseCode===" + responseCode);
			InputSource source = null;
			if (responseCode == HttpURLConnection.HTTP_OK) {
				try {

					InputStream inputStream = httpconnection.getInputStream();
					System.out.println("从网络服务器获取xml信息。。。。。。。。。。。。。。。"
							+ inputStream);
					// The body is always decoded as UTF-8, whatever charset the response declares.
					InputStreamReader inputreader = new InputStreamReader(
							inputStream, "utf-8");
					source = new InputSource(inputreader);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			MapAnnotationParser parser = new MapAnnotationParser();
			list = parser.parseMapAnnotations(source);
			System.out.println("解析获取到的流信息----------------" + list);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;

	}

	/**
	 * Wraps degree coordinates in a GeoPoint. In showStations the uid is the station id, the title
	 * is the bank title and the snippet is the joined address.
	 */
	private static OverlayItem createItem(double lat, double lng, String uid,
			String title, String snippet) {

		GeoPoint point = new GeoPoint(lat, lng);
		return new OverlayItem(uid, title, snippet, point);
	}

	// 用列表中第一个网点的坐标作为中心点
	private void initCenterFromList(List list) {
		System.out.println("判断gps状态为关闭，开始加载xml文件中的网点信息！");
		// A null or empty list leaves latitude and longitude as they were, which is 0 on first
		// use. The coordinates are strings, so a non-numeric value throws NumberFormatException to
		// the caller.
		if (list != null && list.size() != 0) {
			latitude = Float.parseFloat(((BankInfo) list.get(0)).lat);
			longitude = Float.parseFloat(((BankInfo) list.get(0)).lon);
			System.out.println("latitude==111=" + latitude);
			System.out.println("longitude==111=" + longitude);
			System.out.println("xml文件中的网点信息初始化完毕！");
		}

	}

	/**
	 * Matches the pin type name case-insensitively against four names; any other value, including
	 * the blue one's absent twin names, falls back to the red marker. The drawables stay null
	 * until onCreate loads them.
	 */
	private Drawable getMarkerDrawable(String type) {
		if (type.equalsIgnoreCase("MKPinAnnotationColorRed")) {
			return redMarker;
		} else if (type.equalsIgnoreCase("MKPinAnnotationColorGreen")) {
			return greenMarker;
		} else if (type.equalsIgnoreCase("MKPinAnnotationColorPurple")) {
			return purpleMarker;
		} else if (type.equalsIgnoreCase("MKPinAnnotationColorGreenBlue")) {
			return blueMarker;
		} else {
			return redMarker;
		}
	}

	/**
	 * Picks the best enabled provider for a coarse, low-power fix, registers locationListener and
	 * reads the last known location. Without a fix the centre comes from the first station, else
	 * from the saved preference, else from the configured default. Any exception is printed and
	 * swallowed, leaving the fields as far as they had been set.
	 */
	final void startLocating() {
		try {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setSpeedRequired(false);
			criteria.setCostAllowed(true);

			provider = locationManager.getBestProvider(criteria, true);

			System.out.println("getGpsLoca---gps---provider=" + provider);
			// 位置监视每2秒执行一次，每次跟前一次GPS信号改变5米以上（大于等于5米），才更新
			locationManager.requestLocationUpdates(provider, 2000, 5,
					locationListener);

			lastLocation = locationManager.getLastKnownLocation(provider);
			System.out.println("当前location-------" + lastLocation);
			System.out.println("-=-=-=-=-=" + intent.getExtras());

			System.out.println("正常开始获取当前地图左边，并开始定位！");

			// A fix sets hasLocation, so the own-location overlay will be drawn.
			if (lastLocation != null) {
				latitude = (float) lastLocation.getLatitude();
				longitude = (float) lastLocation.getLongitude();
				hasLocation = true;

				System.out.println("当前坐标" + latitude * 1e6 + "------"
						+ longitude * 1e6);

			} else {
				System.out.println("获取当前地图坐标失败，开始加载xml文件中网点信息!");
				if (stationList != null) {
					latitude = Float.parseFloat(((BankInfo) stationList.get(0)).lat);
					longitude = Float.parseFloat(((BankInfo) stationList.get(0)).lon);
					System.out.println("是否取到默认值--------------" + latitude);
					System.out.println("是否取到默认值--------------" + longitude);
				} else {
					// These keys are written by onStop; the configured string default, parsed as a
					// float, applies only when nothing has been saved yet.
					latitude = prefs.getFloat("centerLat", Float.parseFloat(ConfigReader.getBankMapLatitude()));
					longitude = prefs.getFloat("centerLon", Float.parseFloat(ConfigReader.getBankMapLongitude()));
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 位置变化时更新当前位置标注
	final void showMyLocation(Location changedLocation) {
		// With GPS on, locating is run again. This registers the listener again and prefers the
		// last known fix over the location passed in.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			startLocating();
			if (lastLocation != null) {
				changedLocation = lastLocation;
			}
		}
		// A null location with GPS off changes nothing except locationReady. Otherwise a fresh
		// overlay and item are built at the new point, and they are only shown when hasLocation is
		// set.
		if (changedLocation != null) {
			latitude = (float) changedLocation.getLatitude();
			longitude = (float) changedLocation.getLongitude();
			centerPoint = null;
			myLocationItem = null;
			myLocationOverlay = null;
			myLocationOverlay = new CircleItemizedOverlay(myLocationIcon, mapView);
			centerPoint = new GeoPoint((int) (latitude * 1e6),
					(int) (longitude * 1e6));
			controller.setCenter(centerPoint);
			myLocationItem = new OverlayItem("我在这", "我目前的位置", centerPoint);
			if (hasLocation) {
				// Clearing removes the station markers too; only the own-location overlay is added
				// back, and stations return on the next refreshMap.
				mapView.getOverlays().clear();
				overlays.remove(overlays);
				myLocationOverlay.addItem(myLocationItem);
				overlays.add(myLocationOverlay);
				controller.animateTo(centerPoint);
			}
			System.out.println("-------updateLocation=getLatitude--------" + changedLocation.getLatitude());
			System.out.println("-------updateLocation=getLatitude------" + changedLocation.getLongitude());
		}
		locationReady = true;
	}

	/**
	 * Built when the activity is constructed, registered by startLocating and unregistered in
	 * onDestroy.
	 */
	private final LocationListener locationListener = new LocationUpdateListener(this);

	/**
	 * Shows a modal message with a single OK button whose handling is left to
	 * DialogDismissListener.
	 */
	protected final void showAlert(String word) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(word);
		dialog.setTitle("提示框");
		dialog.setPositiveButton("OK", new DialogDismissListener(this));
		AlertDialog alertDialog = dialog.create();
		alertDialog.show();
	}

	/**
	 * The visible window is recomputed for each station, and stations strictly inside it that pass
	 * the type filter become markers in one new overlay. On the first query, too many or too few
	 * hits change the zoom by one level and redraw.
	 */
	public final void showStations(String word, String type, List list) {
		System.out.println("执行显示网点-----------------list.size----" + list.size()
				+ "query==" + word + "name===" + type + "list==" + list);
		ArrayList overlayList = null;
		queryCount++;
		int number = 0;
		if (list == null || list.size() == 0) {
			return;
		}
		overlayList = new ArrayList();

		for (int i = 0; i < list.size(); i++) {

			BankInfo bank = (BankInfo) list.get(i);
			String stationId = bank.id;
			String infoType = bank.type;
			String bodyType = bank.pin;
			String bodyString = bank.title;
			String infoLati = bank.lat;
			String infoLongi = bank.lon;
			String bankName = bank.title;
			String bankAddress1 = bank.address1;
			String bankAddress2 = bank.address2;
			String bankPhone = bank.phone;
			String businesstime = bank.description;
			String bankAddress = bankAddress1 + (bankAddress2 == null ? "" : bankAddress2);

			System.out.println(stationId + "------" + infoType + "---"
					+ bodyType + "---" + bodyString + "---" + infoLati + "---"
					+ infoLongi + "---" + bankAddress + "---" + bankAddress1
					+ "---" + bankAddress2 + "---" + bankPhone + "---"
					+ businesstime);
			double mLongSpan;
			double mLatiSpan;
			double mLongi;
			double mLati;
			// The first query measures from the location item, with half-spans from the projected
			// screen centre to the screen's top-left corner, and relies on myLocationItem already
			// being set by onCreate. Later queries use the map centre and half of the visible spans.
			if (queryCount == 1) {
				// The window is measured from the display's full pixel size, not the map view's
				// own size. Example: a projected screen centre at longitude 121.60 and a top-left
				// corner at 121.58 give a half-span of 0.02.
				projection = this.mapView.getProjection();
				displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				int screenHeight = displayMetrics.heightPixels;
				int screenWidth = displayMetrics.widthPixels;
				screenCenter = (GeoPoint) projection.fromPixels(
						screenWidth / 2,
						screenHeight / 2);
				projection.toPixels(screenCenter, null);

				mLongi = myLocationItem.getPoint().getLongitudeE6() / (1E6);// 当前位置经度
				mLati = myLocationItem.getPoint().getLatitudeE6() / (1E6);

				mLongSpan = Math.abs(screenCenter.getLongitudeE6() - projection.fromPixels(0, 0).getLongitudeE6()) / (1E6);// 当前屏幕的经纬度

				mLatiSpan = Math.abs(screenCenter.getLatitudeE6() - projection.fromPixels(0, 0).getLatitudeE6()) / (1E6);

			} else {
				mLongi = this.mapView.getMapCenter().getLongitudeE6() / (1E6);// 当前屏幕中心点经度
				mLati = this.mapView.getMapCenter().getLatitudeE6() / (1E6);
				mLongSpan = this.mapView.getLongitudeSpan() / (1E6);// 当前屏幕的经纬度
				mLongSpan = mLongSpan / 2;
				mLatiSpan = this.mapView.getLatitudeSpan() / (1E6);
				mLatiSpan = mLatiSpan / 2;
			}

			// The bounds are strict, so a station exactly on an edge is left out. With centre
			// 121.60 and half-span 0.02, longitude 121.61 passes and 121.62 does not. Coordinates
			// are parsed from strings each time, and a non-numeric one throws out of this method.
			if (mLongi - mLongSpan < Double.parseDouble(infoLongi)
					&& Double.parseDouble(infoLongi) < mLongi + mLongSpan
					&& mLati - mLatiSpan < Double.parseDouble(infoLati)
					&& Double.parseDouble(infoLati) < mLati + mLatiSpan) {

				// Counts every station inside the window, before the type filter, and drives the
				// zoom correction below.
				number++;
				// The four "all" branches build identical items, so the colour comes only from
				// getMarkerDrawable. The other filters require the station's type to equal the
				// filter ignoring case, and an unrecognised filter adds nothing.
				if (type.equalsIgnoreCase("all")) {
					if (bodyType.equalsIgnoreCase("MKPinAnnotationColorRed")) {

						OverlayItem overlayItem1 = createItem(Double
								.parseDouble(infoLati), Double
								.parseDouble(infoLongi), stationId, bodyString,
								bankAddress);
						overlayItem1.setMarker(getMarkerDrawable(bodyType));

						overlayList.add(overlayItem1);

					} else if (bodyType
							.equalsIgnoreCase("MKPinAnnotationColorGreen")) {
						OverlayItem overlayItem1 = createItem(Double
								.parseDouble(infoLati), Double
								.parseDouble(infoLongi), stationId, bodyString,
								bankAddress);
						overlayItem1.setMarker(getMarkerDrawable(bodyType));
						overlayList.add(overlayItem1);
					} else if (bodyType
							.equalsIgnoreCase("MKPinAnnotationColorPurple")) {
						OverlayItem overlayItem1 = createItem(Double
								.parseDouble(infoLati), Double
								.parseDouble(infoLongi), stationId, bodyString,
								bankAddress);
						overlayItem1.setMarker(getMarkerDrawable(bodyType));
						overlayList.add(overlayItem1);
					} else {
						OverlayItem overlayItem1 = createItem(Double
								.parseDouble(infoLati), Double
								.parseDouble(infoLongi), stationId, bodyString,
								bankAddress);
						overlayItem1.setMarker(getMarkerDrawable(bodyType));
						overlayList.add(overlayItem1);
					}
				} else if (type.equalsIgnoreCase("branch")) {

					if (infoType.equalsIgnoreCase("branch")) {
						System.out.println("进入branch");
						OverlayItem overlayItem1 = createItem(Double
								.parseDouble(infoLati), Double
								.parseDouble(infoLongi), stationId, bodyString,
								bankAddress);
						overlayItem1.setMarker(getMarkerDrawable(bodyType));
						overlayList.add(overlayItem1);
					}
				} else if (type.equalsIgnoreCase("atm")) {

					if (infoType.equalsIgnoreCase("atm")) {
						System.out.println("进入atm");
						OverlayItem overlayItem1 = createItem(Double
								.parseDouble(infoLati), Double
								.parseDouble(infoLongi), stationId, bodyString,
								bankAddress);
						overlayItem1.setMarker(getMarkerDrawable(bodyType));
						overlayList.add(overlayItem1);
					}
				}
				 else if (type.equalsIgnoreCase("selfservice")) {

					if (infoType.equalsIgnoreCase("selfservice")) {
						System.out.println("进入selfservice");
						OverlayItem overlayItem1 = createItem(Double
								.parseDouble(infoLati), Double
								.parseDouble(infoLongi), stationId, bodyString,
								bankAddress);
						overlayItem1.setMarker(getMarkerDrawable(bodyType));
						overlayList.add(overlayItem1);
					}
				}else if (type.equalsIgnoreCase("merchant")) {

					if (infoType.equalsIgnoreCase("merchant")) {
						System.out.println("进入merchant");
						OverlayItem overlayItem1 = createItem(Double
								.parseDouble(infoLati), Double
								.parseDouble(infoLongi), stationId, bodyString,
								bankAddress);
						overlayItem1.setMarker(getMarkerDrawable(bodyType));
						overlayList.add(overlayItem1);
					}
				}
			}
		}

		// No overlay is added when nothing matched. The gesture listener receives the full list
		// passed in, not the filtered overlayList.
		if (overlayList.size() > 0) {
			stationOverlay = new MapItemOverlay(this, this, overlayList,
					new BankItemGestureListener(this, list), resourceProxy);
			stationOverlay.populateItems();
			stationOverlay.refreshItems();
			stationOverlay.setDrawFocusedItem(true);
			this.mapView.getOverlays().add(stationOverlay);
		}
		System.out.println("获得数：" + number);
		System.out.println("number值：" + queryCount);
		// The correction runs at most once: refreshMap calls showStations again with queryCount
		// already 2. Example: 5 stations in view at zoom 13 gives zoom 14 and a redraw; 0 stations
		// gives zoom 12. The nested redraw uses the map centre and visible spans, and filterType.
		if (number > 3 && queryCount == 1) {
			zoomLevel++;
			this.controller.setZoom(zoomLevel);
			refreshMap(filterType);
			this.controller.animateTo(this.mapView.getMapCenter());

		}
		if (number == 0 && queryCount == 1) {
			zoomLevel--;
			this.controller.setZoom(zoomLevel);
			refreshMap(filterType);
			this.controller.animateTo(this.mapView.getMapCenter());

		}
	}

	/**
	 * Projects the midpoint of the whole display, not of the map view; onStop stores this point.
	 */
	public final GeoPoint getScreenCenter() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenHeight = dm.heightPixels;
		int screenWidth = dm.widthPixels;
		GeoPoint screenCenter = (GeoPoint) mapView.getProjection().fromPixels(
				screenWidth / 2,
				screenHeight / 2);
		return screenCenter;
	}

	/**
	 * Rebuilds the overlays from scratch: the own-location overlay first when hasLocation is set,
	 * then the stations for the given filter. Message 1 is sent only when a station list exists.
	 */
	public final void refreshMap(String name) {

		this.mapView.getOverlays().clear();
		if (hasLocation) {
			// 先添加当前位置标注
			myLocationOverlay.updateLocationItem(myLocationItem);
			overlays.add(myLocationOverlay);
		}

		if (stationList != null) {
			showStations("", name, stationList);
			handler.sendEmptyMessage(1);
		}

	}

	// 处理消息
	final Handler handler = new MapMessageHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mainmap);

		deviceInfo = new DeviceInfo2(this.getApplicationContext());

		// Holds the centre saved by onStop, which is read back as a fallback centre.
		prefs = getSharedPreferences("DaLianMap", Context.MODE_APPEND);
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		intent = getIntent();
		System.out.println("----------类型-----------"
				+ intent.getStringExtra("csii__maptype"));
		System.out.println("----------经度-----------"
				+ intent.getStringExtra("csii__maplon"));
		System.out.println("----------维度-----------"
				+ intent.getStringExtra("csii__maplat"));
		// On a cache hit the list is ready for the centring code below. On a miss it is fetched on
		// another thread, so that code may still see stationList as null and fall back to the
		// saved or configured centre.
		if (DeviceInfo2.cachedList == null) {
			loadThread = new Thread(new BankInfoFetcher(this));
			loadThread.start();
		} else {
			stationList = DeviceInfo2.cachedList;
			handler.sendEmptyMessage(0);
		}

		System.out.println("判断是否包含已知location-------------"
				+ intent.getExtras());

		bankSpinner = (Spinner) findViewById(R.id.bank_spinner);
		sortSpinner = (Spinner) findViewById(R.id.sort_spinner);
		locateButton = (ImageButton) findViewById(R.id.map_location);
		// 设置银行选单
		bankSpinner
				.setAdapter(ArrayAdapter.createFromResource(this,
						R.array.bank_spinner_array, R.layout.spinnerxml));
		// 设置排序选单

		sortSpinner.setAdapter(ArrayAdapter.createFromResource(this,
				R.array.sort_spinner_array, R.layout.spinnerxml));
		// 设置地图标注图标
		redMarker = getResources().getDrawable(R.drawable.red);
		greenMarker = getResources().getDrawable(R.drawable.green);
		purpleMarker = getResources().getDrawable(R.drawable.purple);
		blueMarker = getResources().getDrawable(R.drawable.blue);
		myLocationIcon = getResources().getDrawable(R.drawable.mylocation);

		locateButton.setOnClickListener(new LocateClickListener(this));

		bankSpinner.setOnItemSelectedListener(new MapSourceSelectListener(this));

		sortSpinner.setOnItemSelectedListener(new CategorySelectListener(this));

		// 实例化地图
		mapView = (MapView) findViewById(R.id.map);

		System.out.println("设置成google地图的布局 完成");

		popupView = getLayoutInflater().inflate(R.layout.map_popupview, null);
		mapView.addView(popupView, new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.TOP_LEFT, 1, 1));
		popupView.setVisibility(View.GONE);

		// The tile source receives the configured tile base URL with a fixed query suffix
		// appended.
		mapView.setTileSource(new BankMapTileSource(this, "Google Maps0",
				ResourceProxy.string.unknown, ".png",
				ConfigReader.getUrlMapTiles() + "v=w2.97&hl=zh-CN&gl=cn&src=app"));

		System.out.println("设置成google地图的数据源 完成");
		mapView.setUseDataConnection(true);
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		// The map is not made clickable: osmdroid's MapView hands a touch to its gesture detector
		// (drag, tap and long press on a marker) only when the view itself does not take it, and
		// a clickable view takes every touch.
		mapView.setFocusable(true);

		System.out.println("实例化mapview组件完成");
		controller = mapView.getController();
		// Applied again after the intent is read, because flags 1 and 2 change zoomLevel to 18.
		controller.setZoom(zoomLevel);

		// Replaced at the end of onCreate by a MapScrollListener.
		mapView.setMapListener(new ZoomTrackingListener(this));

		resourceProxy = new DefaultResourceProxyImpl(
				this.getApplicationContext());
		// My Location Overlay
		overlays = this.mapView.getOverlays();
		System.out.println("mapOverlayse----" + overlays.size());
		Drawable locationIcon = this.getResources().getDrawable(R.drawable.mylocation);
		// The initial own-location overlay; showMyLocation later replaces it with a new instance.
		myLocationOverlay = new CircleItemizedOverlay(locationIcon, mapView);

		// 创建GPS定位管理（获取地图坐标开始）
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Boolean gpsEnabled = false;
		if (locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			gpsEnabled = true;
			Toast normalToast = Toast
					.makeText(BankMapActivity.this, "GPS模块正常",
							Toast.LENGTH_SHORT);
			normalToast.show();
		} else {
			Toast askGPSToast = Toast.makeText(BankMapActivity.this, "请开启GPS！",
					Toast.LENGTH_SHORT);
			askGPSToast.show();
		}

		// Without extras only the first station can set the centre. With extras the flag chooses:
		// 0 means GPS or fallbacks, 1 means given coordinates, 2 means coordinates plus type, 3
		// means type plus GPS or fallbacks. Any other flag keeps the current values.
		if (intent.getExtras() == null) {
			if (stationList != null) {
				initCenterFromList(stationList);
			}
		} else {
			// Bundle.getInt returns 0 for a missing key, so extras without "flag" take case 0.
			switch (intent.getExtras().getInt("flag")) {
			case 0:
				if (gpsEnabled) {
					System.out.println("gps状态为开启，进行正常定位！");
					startLocating();
				} else {
					System.out.println("gps状态为关闭，加载xml内的网点信息");

					if (stationList != null) {
						initCenterFromList(stationList);
					} else {
						latitude = prefs.getFloat("centerLat", Float.parseFloat(ConfigReader.getBankMapLatitude()));
						longitude = prefs.getFloat("centerLon", Float.parseFloat(ConfigReader.getBankMapLongitude()));
					}
				}
				break;
			case 1:
				// 根据经纬度定位
				if (intent.getExtras().getString("csii__maplon") != null
						&& intent.getExtras().getString("csii__maplat") != null
						&& intent.getExtras().getString("csii__maptype") == null) {
					System.out
							.println("bankMapActivity------NativeCall_Android_MapLocation");
					zoomLevel = 18;
					fromNative = true;
					// Float.parseFloat throws NumberFormatException for a non-numeric string, and
					// nothing in onCreate catches it.
					longitude = Float.parseFloat(intent.getExtras().getString(
							"csii__maplon"));
					latitude = Float.parseFloat(intent.getExtras().getString(
							"csii__maplat"));
				} else {
					if (stationList != null) {
						initCenterFromList(stationList);
					}
				}
				break;
			case 2:
				// 根据经纬度和类型定位
				if (intent.getExtras().getString("csii__maplon") != null
						&& intent.getExtras().getString("csii__maplat") != null
						&& intent.getExtras().getString("csii__maptype") != null) {
					System.out
							.println("bankMapActivity------NativeCall_Android_MapLocationAndType");
					String type = intent.getExtras().getString("csii__maptype");
					zoomLevel = 18;
					fromNative = true;
					longitude = Float.parseFloat(intent.getExtras().getString(
							"csii__maplon"));
					latitude = Float.parseFloat(intent.getExtras().getString(
							"csii__maplat"));
					// 根据类型确定排序列表
					if (type.equals("all")) {
						// Spinner positions follow the sort array: all 0, atm 1, branch 3,
						// merchant 4. Any other type leaves the selection as it is.
						sortSpinner.setSelection(0);
					} else if (type.equals("atm")) {
						sortSpinner.setSelection(1);
					} else if (type.equals("branch")) {
						sortSpinner.setSelection(3);
					} else if (type.equals("merchant")) {
                         sortSpinner.setSelection(4);
					}
				} else {
					if (stationList != null) {
						initCenterFromList(stationList);
					}
				}
				break;
			case 3:
				// 根据类型设置排序列表
				if (intent.getExtras().getString("csii__maptype") != null) {
					System.out
							.println("bankMapActivity------NativeCall_Android_MapType");
					String type = intent.getExtras().getString("csii__maptype");
					if (type.equals("all")) {
						sortSpinner.setSelection(0);
					} else if (type.equals("atm")) {
						sortSpinner.setSelection(1);
					} else if (type.equals("branch")) {
						sortSpinner.setSelection(3);
					} else if (type.equals("merchant")) {
                         sortSpinner.setSelection(4);
					}
				}
				if (gpsEnabled) {
					System.out.println("gps状态为开启，进行正常定位！");
					startLocating();
				} else {
					System.out.println("gps状态为关闭，加载xml内的网点信息");
					if (stationList != null) {
						initCenterFromList(stationList);
					} else {
						latitude = prefs.getFloat("centerLat", Float.parseFloat(ConfigReader.getBankMapLatitude()));
						longitude = prefs.getFloat("centerLon", Float.parseFloat(ConfigReader.getBankMapLongitude()));
					}
				}
				break;

			}
		}

		System.out.println("latitude=111111==" + latitude);
		System.out.println("longitude=111111==" + longitude);
		// Degrees are scaled to integer millionths: a latitude of 39.5 becomes 39500000. float
		// holds only about seven significant digits, so the last places carry little precision.
		centerPoint = new GeoPoint((int) (latitude * 1e6),
				(int) (longitude * 1e6));
		controller.setZoom(zoomLevel);
		controller.setCenter(centerPoint);

		// 设置当前位置标注
		myLocationItem = new OverlayItem("我在这", "我目前的位置", centerPoint);
		// Without a real fix the item exists, which the first showStations query needs, but no
		// overlay is shown.
		if (hasLocation) {
			myLocationOverlay.addItem(myLocationItem);
			overlays.add(myLocationOverlay);

			 controller.animateTo(centerPoint);
		}

		System.out.println("当前经纬度范围" + ((mapView).getLatitudeSpan() + ":"
				+ (mapView).getLongitudeSpan()));

		// Swaps out the ZoomTrackingListener set earlier in onCreate.
		mapView.setMapListener(new MapScrollListener(this));

	}

	@Override
	protected void onDestroy() {

		// Drops all overlays before the activity goes away.
		mapView.getOverlays().clear();
		System.gc();

		// A Drawable's callback refers to a view. Clearing it stops these resource drawables from
		// keeping this activity's views reachable.
		myLocationIcon.setCallback(null);
		redMarker.setCallback(null);
		greenMarker.setCallback(null);
		purpleMarker.setCallback(null);
		blueMarker.setCallback(null);

		try {
			// Stops the updates that startLocating registered; a failure is printed, and
			// destruction goes on.
			locationManager.removeUpdates(locationListener);
			locationManager = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.finish();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Any key press clears keyPressed, and the key is still handled as usual.
		keyPressed = false;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Saves the screen centre as float degrees, so that startLocating and onCreate can reuse it,
	 * e.g. 38914000 becomes 38.914. A long toast is shown when the app's process is in the
	 * background or the screen is locked.
	 */
	@Override
	protected void onStop() {
		// Save current map center
		SharedPreferences.Editor edit = prefs.edit();
		// 由于center会发生变化，此处保存shareprefernce中的center，来保持地图布局
		edit
				.putFloat("centerLat",
						(float) (getScreenCenter().getLatitudeE6() / 1E6));
		edit
				.putFloat("centerLon",
						(float) (getScreenCenter().getLongitudeE6() / 1E6));
		edit.commit();

		// 增加提示
		boolean existApp = false;
		// 获取应用的系统包
		String apkPrefix = ConfigReader.getApplicationPackageName();
		ActivityManager mActivityManager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		// 锁屏管理器
		KeyguardManager mKeyguardManager = (KeyguardManager) this
				.getSystemService(Context.KEYGUARD_SERVICE);
		if (mActivityManager != null) {
			// Only the first process whose name starts with the configured package prefix is
			// checked, because of the break. It counts as background unless its importance is
			// foreground or visible.
			for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
					.getRunningAppProcesses()) {
				if (appProcess.processName.startsWith(apkPrefix)) {
					// 当前手机正在运行的该客户端的APP优先级状态
					boolean inBackground = (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
							&& (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
					// 当前手机处于锁屏状态
					boolean screenLocked = mKeyguardManager
							.inKeyguardRestrictedInputMode();// 如果为true表示，处于锁屏状态；

					if (inBackground || screenLocked) {
						existApp = true;
					}
					break;
				}
			}
		}

		if (existApp) {
			Toast.makeText(this, "手机银行客户端尚未退出，请考虑使用安全退出功能！", Toast.LENGTH_LONG)
					.show();
		}

		super.onStop();
	}

}
