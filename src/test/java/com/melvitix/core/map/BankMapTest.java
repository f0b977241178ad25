/*
 * Robolectric tests of BankMapActivity, opened through the page's MyJavaScriptInterface calls,
 * with BankServer supplying station data. Before each test, BankServer starts and MainActivity
 * opens its page. openedMap takes the started intent and builds the map; settle then runs the main
 * looper until the first query ran and timer is null. The helpers read the activity's fields to
 * list markers, tap one on screen and compare the centre. Tests cover centring, zooming out,
 * saving on stop, missing data, type filters, tiles, popups, dragging and locating.
 */
package com.melvitix.core.map;

import static com.melvitix.mobilebank.AppLauncher.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvitix.config.ConfigReader;
import com.melvitix.core.model.CircleItemizedOverlay;
import com.melvitix.core.model.DeviceInfo2;
import com.melvitix.mobilebank.AppLauncher;
import com.melvitix.mobilebank.MainActivity;
import com.melvitix.mobilebank.R;

import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import standin.BankServer;

/** The branch and ATM map over the stand-in's stubs/data/pmbweb1/map.xml, opened by the page's CSII calls. */
@RunWith(RobolectricTestRunner.class)
public class BankMapTest {

    /**
     * Drawable resource names, compared with the entry name of each marker's resource.
     */
    private static final String RED = "red", GREEN = "green", PURPLE = "purple", BLUE = "blue";
    /**
     * The page's JavaScript bridge; tests call its NativeCall_Android_* methods as the page would.
     */
    private MainActivity.MyJavaScriptInterface csii;
    private MainActivity main;

    @Before
    public void startMain() throws Exception {
        // Started before each test; the missing-data test stops it and restarts it in finally.
        BankServer.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        csii = AppLauncher.openPage(main);
    }

    /** The map the page opened, once its points are shown and it stopped moving. */
    private BankMapActivity openedMap() throws InterruptedException {
        // Runs pending main-looper work so that the page's call has started the map before its
        // intent is taken.
        idle();
        // getNextStartedActivity consumes the intent, so each call returns the next activity
        // started.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return settle(Robolectric.buildActivity(BankMapActivity.class, intent).setup().get());
    }

    /**
     * Each pass sleeps 10 ms for background threads and advances the main looper by 20 ms. The
     * loop ends once queryCount is non-zero and timer is null, or after 1001 passes, so a map that
     * never settles fails an assertion instead of hanging.
     */
    private static BankMapActivity settle(BankMapActivity map) throws InterruptedException {
        int i = 0;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (i++ < 1000 && (map.queryCount == 0 || map.timer != null));
        return map;
    }

    /** Station markers shown: id to marker drawable name. */
    private static Map<String, String> markers(BankMapActivity map) {
        Map<String, String> shown = new TreeMap<String, String>();
        // Only MapItemOverlay instances hold station markers; the location mark and other overlays
        // are skipped.
        for (Object overlay : map.mapView.getOverlays()) {
            if (overlay instanceof MapItemOverlay) {
                for (int i = 0; i < ((ItemizedOverlay) overlay).size(); i++) {
                    OverlayItem item = ((ItemizedOverlay) overlay).getItem(i);
                    // The resource the state-0 marker was created from gives its drawable name,
                    // for example red for a branch.
                    int res = shadowOf(item.getMarker(0)).getCreatedFromResId();
                    shown.put(item.getUid(), map.getResources().getResourceEntryName(res));
                }
            }
        }
        return shown;
    }

    /**
     * Pairs alternating arguments: of("A001", GREEN) gives {A001=green}, of() gives an empty map,
     * and an odd count throws.
     */
    private static Map<String, String> of(String... idsAndColours) {
        Map<String, String> map = new TreeMap<String, String>();
        for (int i = 0; i < idsAndColours.length; i += 2) {
            map.put(idsAndColours[i], idsAndColours[i + 1]);
        }
        return map;
    }

    private static void assertCentre(BankMapActivity map, double lat, double lon) {
        // E6 values are microdegrees; dividing by 1E6 gives degrees, compared within 2E-4.
        IGeoPoint centre = map.mapView.getMapCenter();
        assertEquals(lat, centre.getLatitudeE6() / 1E6, 2E-4);
        assertEquals(lon, centre.getLongitudeE6() / 1E6, 2E-4);
    }

    private static void touch(BankMapActivity map, int action, long downTime, long after, float x, float y) {
        // The event time is downTime plus after, so after sets how long each event follows the
        // press.
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + after, action, x, y, 0));
    }

    /** Taps the marker of the station with this id, on the pin just above its foot. */
    private static void tap(BankMapActivity map, String id) {
        for (Object overlay : map.mapView.getOverlays()) {
            for (int i = 0; overlay instanceof MapItemOverlay && i < ((ItemizedOverlay) overlay).size(); i++) {
                OverlayItem item = ((ItemizedOverlay) overlay).getItem(i);
                if (item.getUid().equals(id)) {
                    // Map pixels minus the view's scroll, plus half the view size, give the
                    // point's position inside the view.
                    Point p = map.mapView.getProjection().toMapPixels(item.getPoint(), null);
                    float x = p.x - map.mapView.getScrollX() + map.mapView.getWidth() / 2f;
                    // 8 px up, so the touch lands on the pin rather than its foot.
                    float y = p.y - map.mapView.getScrollY() + map.mapView.getHeight() / 2f - 8;
                    long down = SystemClock.uptimeMillis();
                    touch(map, MotionEvent.ACTION_DOWN, down, 0, x, y);
                    // Down and up 50 ms apart at one point form the tap.
                    touch(map, MotionEvent.ACTION_UP, down, 50, x, y);
                    idle();
                }
            }
        }
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void pageOpensTheMapOnItsPointWithTheMarkersInViewInTheirColours() throws Exception {
        // Longitude comes first, latitude second, as the assertCentre call below shows.
        csii.NativeCall_Android_MapLocation("121.6150", "38.9150");
        BankMapActivity map = openedMap();

        assertCentre(map, 38.9150, 121.6150);
        assertTrue(map.mapView.getZoomLevel() >= 18);
        // One station of each type is in view, each drawn in its type's colour.
        assertEquals(of("A001", GREEN, "B001", RED, "M001", BLUE, "S001", PURPLE), markers(map));
    }

    @Test
    public void theFirstQueryWithNoStationInViewZoomsTheMapOutOneLevel() throws Exception {
        csii.NativeCall_Android_MapLocation("121.7000", "38.9500");
        BankMapActivity map = openedMap();
        assertCentre(map, 38.9500, 121.7000);
        // No station is in view here, so the first query leaves the map at zoom 17.
        assertEquals(17, map.mapView.getZoomLevel());

        // the stations arriving once the map is drawn, as from the network (here the first query ran before)
        map.queryCount = 0;
        map.handler.sendEmptyMessage(0);
        assertEquals(16, settle(map).mapView.getZoomLevel());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void stoppingTheMapSavesTheCentreItShows() throws Exception {
        csii.NativeCall_Android_MapLocation("121.6150", "38.9150");
        idle();
        ActivityController<BankMapActivity> controller = Robolectric.buildActivity(BankMapActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // The box shown before stopping; the saved centre must lie inside it.
        BoundingBoxE6 shown = settle(controller.get()).mapView.getBoundingBox();
        // A missing entry reads as 0, which puts the point at 0,0, outside the box.
        SharedPreferences saved = controller.get().getSharedPreferences("DaLianMap", 0);

        // Pause then stop, in lifecycle order, is what saves the centre.
        controller.pause().stop();
        assertTrue(shown.contains(new GeoPoint(saved.getFloat("centerLat", 0), saved.getFloat("centerLon", 0))));
    }

    @Test
    public void withoutTheMapDataTheMapOpensOnTheConfiguredCentreAndSaysSo() throws Exception {
        BankServer.stop();
        // The static list is cleared, so no station list loaded by an earlier test can be used.
        DeviceInfo2.cachedList = null;
        try {
            csii.NativeCall_Android_OpenMap();
            idle();
            BankMapActivity map = Robolectric.buildActivity(BankMapActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            // waits for the map's alert (an earlier test's page may still show its load timeout meanwhile)
            String expected = "获取不到地图数据, 地图功能不可用，请检查手机网络！";
            // Polls up to 1000 times, 10 ms apart, until the latest dialog carries the expected
            // message.
            for (int i = 0; i < 1000 && (ShadowAlertDialog.getLatestAlertDialog() == null
                    || !expected.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())); i++) {
                Thread.sleep(10);
                idle();
            }
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(expected, shadowOf(alert).getMessage().toString());
            // With no data, the centre comes from ConfigReader's configured latitude and
            // longitude.
            assertCentre(map, Double.parseDouble(ConfigReader.getBankMapLatitude()),
                    Double.parseDouble(ConfigReader.getBankMapLongitude()));
            assertEquals(of(), markers(map));
        } finally {
            // Restarted so later tests have station data again.
            BankServer.start();
        }
    }

    @Test
    public void theStationFetchersThreadEndsOnceTheStationsAreLoaded() throws Exception {
        csii.NativeCall_Android_OpenMap();
        // The fetcher runs on a plain thread that must have ended within 10 s, not just be
        // waiting.
        Thread fetcher = new Thread(new BankInfoFetcher(openedMap()));
        fetcher.start();
        fetcher.join(10000);
        assertFalse(fetcher.isAlive());
    }

    @Test
    public void typeFromThePageOrTheSortSpinnerShowsOnlyThatType() throws Exception {
        csii.NativeCall_Android_MapType("merchant");
        BankMapActivity map = openedMap();
        Spinner sort = (Spinner) map.findViewById(R.id.sort_spinner);
        assertEquals("商户", sort.getSelectedItem());
        // The merchant type from the page leaves only the merchant markers.
        assertEquals(of("M001", BLUE, "M002", BLUE), markers(map));

        // Position 3 is the branch entry and position 2 the one showing only S001; each settle
        // lets the new query finish.
        sort.setSelection(3);
        settle(map);
        assertEquals("网点", sort.getSelectedItem());
        assertEquals(of("B001", RED, "B002", RED), markers(map));
        sort.setSelection(2);
        settle(map);
        assertEquals(of("S001", PURPLE), markers(map));

        // Reopens the map with both a point and a type from the page.
        csii.NativeCall_Android_MapLocationAndType("121.6150", "38.9150", "atm");
        map = openedMap();
        assertEquals("ATM", ((Spinner) map.findViewById(R.id.sort_spinner)).getSelectedItem());
        assertCentre(map, 38.9150, 121.6150);
        assertEquals(of("A001", GREEN), markers(map));
    }

    @Test
    public void roadSatelliteAndHybridTakeTheirTilesFromTheConfiguredBase() throws Exception {
        csii.NativeCall_Android_OpenMap();
        BankMapActivity map = openedMap();
        Spinner layers = (Spinner) map.findViewById(R.id.bank_spinner);
        String[] names = { "地图", "卫星", "混合" };
        String[] params = { "v=w2.97", "lyrs=s", "lyrs=h" };
        // Ends on position 0, so every selection differs from the one before it.
        for (int layer : new int[] { 1, 2, 0 }) {
            layers.setSelection(layer);
            settle(map);
            assertEquals(names[layer], layers.getSelectedItem());
            OnlineTileSourceBase source = (OnlineTileSourceBase) map.mapView.getTileProvider().getTileSource();
            // MapTile takes zoom, x, y, so the URL reads x=3, y=5, z=4 after the configured base,
            // the layer's parameter and the fixed language and region part.
            assertEquals(ConfigReader.getUrlMapTiles() + params[layer] + "&hl=zh-CN&gl=cn&src=app&x=3&y=5&z=4",
                    source.getTileURLString(new MapTile(4, 3, 5)));
        }
    }

    @Test
    public void tappingAMarkerShowsItsPopupWhichOpensThePointsDetails() throws Exception {
        csii.NativeCall_Android_MapLocation("121.6150", "38.9150");
        BankMapActivity map = openedMap();

        map.mapView.draw(new Canvas(Bitmap.createBitmap(map.mapView.getWidth(), map.mapView.getHeight(),
                Bitmap.Config.ARGB_8888)));
        tap(map, "B001");
        assertEquals(View.VISIBLE, map.popupView.getVisibility());
        assertEquals("中山路支行", text(map, R.id.tv_popup_title));
        assertEquals("中山路 88 号一层大厅", text(map, R.id.tv_popup_description));
        // Clicking the popup starts TextDisplay with the tapped station's details.
        map.popupLayout.performClick();
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(TextDisplay.class.getName(), intent.getComponent().getClassName());
        TextDisplay details = Robolectric.buildActivity(TextDisplay.class, intent).setup().get();
        assertEquals("中山路支行", text(details, R.id.title_tv));
        assertEquals("一层大厅", text(details, R.id.address_tv2));
        assertEquals("0411-80000002", text(details, R.id.fax_tv));
        // Misc entries are joined with newlines.
        assertEquals("外币兑换:可以\n无障碍通道:有", text(details, R.id.misc_tv));

        // an ATM without a second address line or misc
        tap(map, "A001");
        assertEquals(View.VISIBLE, map.popupView.getVisibility());
        assertEquals("中山路 88 号门外", text(map, R.id.tv_popup_description));
        map.popupLayout.performClick();
        details = Robolectric.buildActivity(TextDisplay.class, shadowOf(map).getNextStartedActivity()).setup().get();
        assertEquals("中山路支行 ATM", text(details, R.id.title_tv));
        // With no second address line, address_tv2 is hidden, and misc is empty.
        assertEquals(View.GONE, details.findViewById(R.id.address_tv2).getVisibility());
        assertEquals("", text(details, R.id.misc_tv));
    }

    @Test
    public void draggingTheMapShowsTheNewViewsPointsOnceTheMainThreadRuns() throws Exception {
        csii.NativeCall_Android_MapLocation("121.6150", "38.9150");
        BankMapActivity map = openedMap();
        float x = map.mapView.getWidth() / 2f, y = map.mapView.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // 120 px east at zoom 19 leaves A001 (121.6152) just outside the view, the others inside
        touch(map, MotionEvent.ACTION_DOWN, down, 0, x, y);
        // Moves 120 px right 100 ms after the press and releases at 1000 ms.
        touch(map, MotionEvent.ACTION_MOVE, down, 100, x + 120, y);
        touch(map, MotionEvent.ACTION_UP, down, 1000, x + 120, y);
        // Waits only for timer to clear, without running the main looper, so the markers are not
        // yet replaced.
        for (int i = 0; i < 1000 && map.timer != null; i++) {
            Thread.sleep(10);
        }
        // The old set is still shown until the main thread runs.
        assertEquals(of("A001", GREEN, "B001", RED, "M001", BLUE, "S001", PURPLE), markers(map));
        settle(map);
        // Once the main looper runs, A001 is gone.
        assertEquals(of("B001", RED, "M001", BLUE, "S001", PURPLE), markers(map));
    }

    @Test
    public void locateButtonCentresOnTheLastKnownLocationAndKeepsOneMarkForIt() throws Exception {
        csii.NativeCall_Android_OpenMap();
        BankMapActivity map = openedMap();
        // without a location yet, its mark has no item and draws nothing
        assertEquals(0, map.myLocationOverlay.size());
        map.myLocationOverlay.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)), map.mapView, false);
        // The same location is set for every provider, so whichever one the activity asks returns
        // it.
        ShadowLocationManager locations = shadowOf(map.locationManager);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.9135);
        here.setLongitude(121.6165);
        for (String provider : map.locationManager.getAllProviders()) {
            locations.setLastKnownLocation(provider, here);
        }

        // The locate button centres on the last known location.
        map.findViewById(R.id.map_location).performClick();
        settle(map);
        assertCentre(map, 38.9135, 121.6165);
        Spinner sort = (Spinner) map.findViewById(R.id.sort_spinner);
        // Switching the sort to 1 and back to 0 rebuilds the overlays; the location mark must stay
        // a single item.
        sort.setSelection(1);
        settle(map);
        sort.setSelection(0);
        settle(map);
        CircleItemizedOverlay mark = null;
        for (Object overlay : map.mapView.getOverlays()) {
            // Keeps the last CircleItemizedOverlay in the list.
            mark = overlay instanceof CircleItemizedOverlay ? (CircleItemizedOverlay) overlay : mark;
        }
        assertNotNull(mark);
        assertEquals(1, mark.size());
        // The mark sits on the location within 1E-5 degrees.
        assertEquals(38.9135, mark.getItem(0).getPoint().getLatitudeE6() / 1E6, 1E-5);
        assertEquals(121.6165, mark.getItem(0).getPoint().getLongitudeE6() / 1E6, 1E-5);

        // the providers turned off afterwards: the map stays where it is
        for (String provider : map.locationManager.getAllProviders()) {
            // With every provider disabled, the centre must not move.
            locations.setProviderEnabled(provider, false);
        }
        settle(map);
        assertCentre(map, 38.9135, 121.6165);
    }
}
