/*
 * Keeps one shared instance per process, built on the application context. Speech needs three
 * things at once: startSpeaking has set the on flag, the engine's asynchronous onInit has chosen a
 * usable language, and the engine still exists. Guidance text that arrives before onInit finishes
 * is dropped, not queued. destroy shuts the engine down and clears the shared instance, so the
 * next getInstance builds a new one.
 */
package com.dalnovex.tiaohuo.helper;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviInfo;

import java.util.Locale;

/**
 * Voice of the navigation: listens to AMapNavi and reads its guidance text aloud with the
 * system text-to-speech engine. init() prepares the engine, startSpeaking()/stopSpeaking()
 * turn the voice on and off, destroy() releases the engine.
 */
public class TTSController implements AMapNaviListener, TextToSpeech.OnInitListener {

	private static TTSController sInstance;
	private final Context mContext;
	private TextToSpeech mTts;
	private boolean mReady = false;
	private boolean mSpeaking = false;

	public static synchronized TTSController getInstance(Context context) {
		if (sInstance == null) {
			// The application context is kept so that the long-lived singleton does not hold on to
			// an activity.
			sInstance = new TTSController(context.getApplicationContext());
		}
		return sInstance;
	}

	private TTSController(Context context) {
		mContext = context;
	}

	public void init() {
		if (mTts == null) {
			// mReady is cleared before the engine is created because onInit, which sets it, runs
			// later.
			mReady = false;
			mTts = new TextToSpeech(mContext, this);
		}
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS && mTts != null) {
			int r = mTts.setLanguage(Locale.CHINESE);
			// Chinese is used when it is installed; otherwise the device's default language is
			// tried, and speech stays off if neither is available.
			mReady = r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED;
			if (!mReady) {
				// Any result of LANG_AVAILABLE or above, including country or variant matches,
				// counts as usable.
				mReady = mTts.setLanguage(Locale.getDefault()) >= TextToSpeech.LANG_AVAILABLE;
			}
		}
	}

	public void startSpeaking() {
		init();
		mSpeaking = true;
	}

	public void stopSpeaking() {
		mSpeaking = false;
		if (mTts != null) {
			// stop() also discards prompts still waiting in the queue, not only the one being
			// spoken.
			mTts.stop();
		}
	}

	public void destroy() {
		stopSpeaking();
		if (mTts != null) {
			mTts.shutdown();
			mTts = null;
		}
		mReady = false;
		synchronized (TTSController.class) {
			sInstance = null;
		}
	}

	private void speak(String text) {
		if (mSpeaking && mReady && mTts != null && text != null && text.length() > 0) {
			// QUEUE_ADD plays consecutive prompts in turn instead of letting each one cut off the
			// previous one.
			mTts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
		}
	}

	@Override
	public void onGetNavigationText(int index, String text) {
		speak(text);
	}

	@Override
	public void onInitNaviFailure() {
	}

	@Override
	public void onInitNaviSuccess() {
	}

	@Override
	public void onStartNavi(int type) {
	}

	@Override
	public void onTrafficStatusUpdate() {
	}

	@Override
	public void onLocationChange(AMapNaviLocation location) {
	}

	@Override
	public void onEndEmulatorNavi() {
	}

	@Override
	public void onArriveDestination() {
	}

	@Override
	public void onCalculateRouteSuccess() {
	}

	@Override
	public void onCalculateRouteFailure(int errorInfo) {
	}

	@Override
	public void onReCalculateRouteForYaw() {
	}

	@Override
	public void onReCalculateRouteForTrafficJam() {
	}

	@Override
	public void onArrivedWayPoint(int wayID) {
	}

	@Override
	public void onGpsOpenStatus(boolean enabled) {
	}

	@Override
	public void onNaviInfoUpdated(AMapNaviInfo info) {
	}

	@Override
	public void onNaviInfoUpdate(NaviInfo info) {
	}
}
