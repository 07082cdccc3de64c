package com.welvenex.software.pinballhd.collection.economy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns all ad objects: the interstitial and one rewarded video per incentive
 * (wheel spin, ToD retry). The SDK is only initialized when consent allows ad requests.
 */
public final class AdsManager {
	/** Rewarded slot indexes. */
	public static final int REWARD_WHEEL = 0;
	/**
	 * Slot indexes must match the order of the rewarded array.
	 */
	public static final int REWARD_TOD = 1;

	/** How long a loaded ad may sit unshown before it is discarded and reloaded — just under an hour. */
	private static final long AD_MAX_AGE_MS = 55L * 60L * 1000L;

	/** Application context: the SDK outlives any single Activity. */
	private final Context app;
	/** Posts work to the UI thread. */
	private final Handler main = new Handler(Looper.getMainLooper());
	/** UMP consent information. */
	private ConsentInformation consent;
	/** Guards SDK init: the SDK must initialize once. */
	private final AtomicBoolean initStarted = new AtomicBoolean(false);
	/**
	 * Set only on the main looper once MobileAds.initialize completes. Until then every load
	 * returns early and nothing reports ready.
	 */
	private volatile boolean adsReady;

	private InterstitialAd interstitial;
	/** True while an interstitial load is in flight. */
	private boolean interstitialLoading;
	/** SystemClock.elapsedRealtime() when the loaded interstitial arrived. */
	private long interstitialLoadedAt;
	/** Consecutive interstitial load failures; feeds the retry backoff. */
	private int interstitialFailures;

	/** One rewarded video slot with its own ad unit, in-flight guard, and failure count. */
	private final class RewardedSlot {
		private final String unitId;
		private RewardedAd ad;
		private boolean loading;
		/** SystemClock.elapsedRealtime() when this slot's rewarded ad arrived. */
		private long loadedAt;
		private int failures;

		RewardedSlot(String unitId) { this.unitId = unitId; }

		/** True when a rewarded ad is ready to show, evicting one aged past
		 *  {@link #AD_MAX_AGE_MS} and kicking its replacement. */
		boolean ready() {
			// elapsedRealtime is monotonic, so wall-clock changes do not affect ad age.
			// AD_MAX_AGE_MS is 3,300,000 ms.
			if (ad != null && SystemClock.elapsedRealtime() - loadedAt > AD_MAX_AGE_MS) {
				ad = null;
				load();
			}
			return ad != null;
		}

		void load() {
			// Prevents duplicate requests: no load before init, none while an ad is held, none
			// while one is in flight.
			if (!adsReady || ad != null || loading) return;
			loading = true;
			RewardedAd.load(app, unitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
				@Override
				public void onAdLoaded(RewardedAd loaded) {
					loading = false;
					failures = 0;
					ad = loaded;
					loadedAt = SystemClock.elapsedRealtime();
					QaHooks.log("ads", "rewarded loaded " + unitId);
				}
				@Override
				public void onAdFailedToLoad(LoadAdError error) {
					loading = false;
					// Counts consecutive failures and is reset on success; the first retry waits 15 s.
					failures++;
					QaHooks.log("ads", "rewarded failed " + error.getCode());
					// Retry with backoff.
					main.postDelayed(new Runnable() { @Override public void run() { load(); } }, backoffMs(failures));
				}
			});
		}

		/** Shows the ad; the callback reports whether the reward was earned once the ad
		 *  closes, or false if it fails to show. */
		boolean show(Activity activity, RewardCallback callback) {
			// ad must be non-null here. showRewarded checks ready() first.
			RewardedAd show = ad;
			// Clearing the slot also lets load() in the callbacks go ahead, since load() returns
			// early while an ad is held.
			ad = null;  // ad objects are single-use
			// A one-element array lets the lambda mark the reward from inside a capture.
			boolean[] earned = {false};
			show.setFullScreenContentCallback(new FullScreenContentCallback() {
				@Override
				public void onAdDismissedFullScreenContent() {
					QaHooks.log("ads", "rewarded closed earned=" + earned[0]);
					load();
					callback.onClosed(earned[0]);
				}
				@Override
				public void onAdFailedToShowFullScreenContent(AdError error) {
					load();
					callback.onClosed(false);
				}
			});
			// The reward listener only marks the reward; it is reported when the ad closes.
			show.show(activity, item -> earned[0] = true);
			// Always true once reached. Failures to show arrive through the callback.
			return true;
		}
	}

	/**
	 * An index outside the slot range throws ArrayIndexOutOfBoundsException.
	 */
	private final RewardedSlot[] rewarded = {
		new RewardedSlot("YOUR_AD_UNIT_ID_REWARDED_WHEEL"),  // REWARD_WHEEL
		new RewardedSlot("YOUR_AD_UNIT_ID_REWARDED_TOD"),  // REWARD_TOD
	};

	/** Whether interstitials should be loaded and shown. */
	private boolean interstitialsWanted = true;

	/**
	 * Retry delay: 15, 30, 60... seconds, capped at ten minutes.
	 */
	private static long backoffMs(int n) {
		// n counts failures from 1: n=1 15 s, n=2 30 s, n=3 60 s ... From n=7 on, 960 s is capped
		// at 600 s. Clamping n keeps the shift from overflowing.
		return Math.min(15000L << Math.min(n - 1, 6), 600000L);
	}

	public AdsManager(Context context) {
		this.app = context.getApplicationContext();
	}

	/**
	 * Gathers consent, shows the form if required, then initializes the SDK.
	 */
	public void start(final Activity activity) {
		// Must be set before any startSdkIfAllowed call, which returns early while consent is
		// null.
		consent = UserMessagingPlatform.getConsentInformation(activity);
		ConsentRequestParameters.Builder params = new ConsentRequestParameters.Builder();
		if (QaHooks.forceEea()) {
			ConsentDebugSettings.Builder debug =
				new ConsentDebugSettings.Builder(activity)
					.setDebugGeography(1); // EEA
			String device = QaHooks.testDeviceHash();
			// A null or empty hash is skipped.
			if (device != null && !device.isEmpty()) debug.addTestDeviceHashedId(device);
			params.setConsentDebugSettings(debug.build());
		}
		consent.requestConsentInfoUpdate(activity, params.build(), new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
			@Override
			public void onConsentInfoUpdateSuccess() {
				UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, form -> {
					QaHooks.log("consent", "form " + (form == null ? "done" : form.getMessage())
						+ " canRequestAds=" + consent.canRequestAds());
					// Runs whether the form showed, was not needed, or failed. canRequestAds
					// decides.
					startSdkIfAllowed();
				});
			}
		}, error -> {
			QaHooks.log("consent", "update failed " + error.getMessage());
			// A failed update still tries to start, since stored consent may already allow
			// requests.
			startSdkIfAllowed();
		});
		// Consent from an earlier session may already allow ad requests.
		startSdkIfAllowed();
	}

	private void startSdkIfAllowed() {
		// Returns before initStarted is set, so a later call can still initialize once consent
		// allows it.
		if (consent == null || !consent.canRequestAds()) return;
		// Init once.
		if (initStarted.getAndSet(true)) return;
		// Initialize off the main thread; the callback hops back to the main looper.
		new Thread(new Runnable() {
			@Override
			public void run() {
				MobileAds.initialize(app, status -> main.post(new Runnable() {
					@Override
					public void run() {
						// Must be set before the loads below, which return early while it is
						// false.
						adsReady = true;
						QaHooks.log("ads", "initialized");
						loadInterstitial();
						for (RewardedSlot slot : rewarded) slot.load();
					}
				}));
			}
		}, "pb-ads-init").start();
	}

	/** True when the app must offer an entry point to the privacy options. */
	public boolean privacyOptionsRequired() {
		return consent != null && consent.getPrivacyOptionsRequirementStatus()
			== ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
	}

	/** Shows the UMP privacy options form, then starts the SDK if consent allows it. */
	public void showPrivacyOptions(Activity activity) {
		// Called after the form closes, with or without an error.
		UserMessagingPlatform.showPrivacyOptionsForm(activity, error -> startSdkIfAllowed());
	}

	/** Turns interstitials on or off; turning them off drops a loaded ad, turning them
	 *  on starts a load. */
	public void setInterstitialsWanted(boolean wanted) {
		interstitialsWanted = wanted;
		// A load already in flight may still deliver an ad. interstitialReady hides it while
		// interstitialsWanted is false.
		if (!wanted) interstitial = null;
		else loadInterstitial();
	}

	/** True when an interstitial is ready to show. Ads older than
	 *  {@link #AD_MAX_AGE_MS} are discarded here and a replacement starts loading. */
	public boolean interstitialReady() {
		// Stale ads are evicted even when interstitials are unwanted. loadInterstitial then does
		// nothing.
		if (interstitial != null && SystemClock.elapsedRealtime() - interstitialLoadedAt > AD_MAX_AGE_MS) {
			interstitial = null;
			loadInterstitial();
		}
		return adsReady && interstitialsWanted && interstitial != null;
	}

	private void loadInterstitial() {
		if (!adsReady || !interstitialsWanted || interstitial != null || interstitialLoading) return;
		interstitialLoading = true;
		InterstitialAd.load(app, "YOUR_AD_UNIT_ID_INTERSTITIAL", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd loaded) { interstitialLoading = false; interstitialFailures = 0; interstitial = loaded; interstitialLoadedAt = SystemClock.elapsedRealtime(); QaHooks.log("ads", "interstitial loaded"); }
			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				interstitialLoading = false;
				interstitialFailures++;
				QaHooks.log("ads", "interstitial failed " + error.getCode());
				// Uses the same backoff as rewarded slots. The count resets on the next success.
				main.postDelayed(new Runnable() { @Override public void run() { loadInterstitial(); } }, backoffMs(interstitialFailures));
			}
		});
	}

	/**
	 * Shows the ready interstitial, then loads the next one. {@code onDone} fires after the ad
	 * closes or fails to show. Returns false, without calling {@code onDone}, if no ad is ready.
	 */
	public boolean showInterstitial(Activity activity, final Runnable onDone) {
		// The ready check also evicts an aged ad.
		if (activity == null || !interstitialReady()) return false;
		final InterstitialAd show = interstitial;
		// Cleared before showing, so the same ad is never shown twice. This also lets
		// loadInterstitial in the callbacks fetch a new one.
		interstitial = null;
		show.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdDismissedFullScreenContent() {
				QaHooks.log("ads", "interstitial closed");
				loadInterstitial();
				if (onDone != null) onDone.run();
			}
			@Override
			public void onAdFailedToShowFullScreenContent(AdError error) {
				QaHooks.log("ads", "interstitial show failed " + error.getCode());
				loadInterstitial();
				if (onDone != null) onDone.run();
			}
		});
		QaHooks.log("ads", "interstitial show");
		show.show(activity);
		return true;
	}

	/** True when the slot's rewarded ad is ready to show. */
	public boolean rewardedReady(int reward) {
		// adsReady is checked first. An out-of-range reward throws.
		return adsReady && rewarded[reward].ready();
	}

	/**
	 * Reports whether the reward was earned when a rewarded ad closes.
	 */
	public interface RewardCallback {
		void onClosed(boolean earned);
	}

	/** Shows the slot's rewarded ad. Returns false with the callback never called if
	 *  no ad is ready. See {@link RewardedSlot#show}. */
	public boolean showRewarded(Activity activity, int reward,
			final RewardCallback callback) {
		if (activity == null || !rewardedReady(reward)) return false;
		return rewarded[reward].show(activity, callback);
	}
}
