/*
 * Checks the showMap web action through NavigationActivity, using the AMap map and navigation
 * classes and Robolectric's TTS shadow. Before each test Chinese is made available to the speech
 * engine, and after it the AMapNavi instance is destroyed so no route carries over to the next
 * test. markers reads the map's on-screen markers, with the fix first and the centre second. map
 * opens the activity directly with a tenantId extra. The tests cover driving and walking routes
 * with spoken guidance, and failures for an unknown centre, a centre without a place and a missing
 * fix.
 */
package com.dalnovex.tiaohuo.ui;

import static com.dalnovex.tiaohuo.ui.WebActionsTest.home;
import static com.dalnovex.tiaohuo.ui.WebActionsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.amap.api.navi.AMapNavi;
import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The web "showMap" action -> NavigationActivity -> route -> NaviCustomActivity, spoken by TTSController. */
public class NavigationTest extends AppTestBase {

	@Before
	public void voice() {
		// Lets the shadow engine accept the Chinese locale the guidance is spoken in.
		ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
	}

	@After
	public void noNavi() {
		// AMapNavi.getInstance returns a shared instance, so it is destroyed after each test.
		AMapNavi.getInstance(RuntimeEnvironment.getApplication()).destroy();
	}

	static List<Marker> markers(NavigationActivity nav) {
		return ((MapView) nav.findViewById(R.id.map)).getMap().getMapScreenMarkers();
	}

	/**
	 * Skips the web action; tenantId picks the delivery centre whose detail is fetched.
	 */
	static NavigationActivity map(String tenantId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class).putExtra("tenantId", tenantId);
		return Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
	}

	@Test
	public void routeIsPlannedAndGuided() {
		HomeActivity home = home();
		open(home, "dalnovex://showMap?tenantId=7");
		NavigationActivity nav = next(home, NavigationActivity.class);
		// Two markers means both the fix and the centre from the detail request are placed.
		waitUntil(() -> markers(nav).size() == 2);
		Marker centre = markers(nav).get(1);
		assertEquals("张三便利店", centre.getTitle());
		assertEquals(30.2805, centre.getPosition().latitude, 0);
		assertTrue(centre.isInfoWindowShown());

		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The shadow engine never initialises by itself; reporting SUCCESS here lets the guidance
		// speak once the route starts.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready

		nav.findViewById(R.id.linear_drive).performClick();
		NaviCustomActivity guide = next(nav, NaviCustomActivity.class);
		// Marker 0 is the current fix, at latitude 30.274.
		assertEquals(30.274, markers(nav).get(0).getPosition().latitude, 0);
		assertEquals("全程1.0公里，约2分钟", texts(guide.getWindow().getDecorView()).get(0));
		waitUntil(() -> shadowOf(tts).getLastSpokenText() != null);
		assertTrue(shadowOf(tts).getLastSpokenText().startsWith("开始导航"));

		nav.findViewById(R.id.linear_walk).performClick();
		guide = next(nav, NaviCustomActivity.class);
		// The same 1.0 km route on foot is estimated at 12 minutes instead of 2 by car.
		assertEquals("全程1.0公里，约12分钟", texts(guide.getWindow().getDecorView()).get(0));
	}

	@Test
	public void noCentreOrNoFixPlansNothing() {
		// unknown centre: no marker but the fix's, and nothing to drive to
		NavigationActivity nav = map("404");
		// Waiting for the detail request means the answer for the unknown centre has been handled
		// before driving is tried.
		waitUntil(() -> shop.hits.containsKey("ajax/deliveryCenter/detail/404.jhtml"));
		nav.findViewById(R.id.linear_drive).performClick();
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("路线计算失败,检查参数情况", ShadowToast.getTextOfLatestToast());
		// Only the fix's marker is shown, since no centre was placed.
		assertEquals(1, markers(nav).size());

		// a centre without a place: walking there fails in the engine
		nav = map("9");
		NavigationActivity unplaced = nav;
		waitUntil(() -> shop.hits.containsKey("ajax/deliveryCenter/detail/9.jhtml"));
		unplaced.findViewById(R.id.linear_walk).performClick();
		// This centre loads but has no place, so the route engine itself reports the error.
		waitUntil(() -> "路径规划出错".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, markers(unplaced).size());

		// no fix
		System.clearProperty("amap.lat");
		NavigationActivity noFix = map("7");
		waitUntil(() -> markers(noFix).size() == 2);
		noFix.findViewById(R.id.linear_drive).performClick();
		waitUntil(() -> "定位出现异常".equals(ShadowToast.getTextOfLatestToast()));
		// No NaviCustomActivity is started when there is no fix.
		assertNull(shadowOf(noFix).getNextStartedActivity());
	}
}
