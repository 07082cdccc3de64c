// Stand-in for the Mobile Ads reward item: an empty object handed to the reward listener (callers read nothing from it).
package com.google.android.gms.ads.rewarded;

public final class RewardItem {
}
