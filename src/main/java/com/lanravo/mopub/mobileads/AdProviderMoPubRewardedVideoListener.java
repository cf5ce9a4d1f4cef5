/*
 * Relays rewarded-video lifecycle callbacks to analytics, logs and the React Native layer. Load
 * success, load failure and playback error each record a tracking event keyed by the callback's ad
 * unit id, and the two failures also record the error code. Failures, close and completion emit a
 * named event through the controller, while start and click only log. The listener holds no state
 * beyond the two values fixed in its constructor.
 */
package com.lanravo.mopub.mobileads;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.mopub.common.MoPubReward;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.util.ContraUtils;

import java.util.HashMap;
import java.util.Set;

class AdProviderMoPubRewardedVideoListener implements MoPubRewardedVideoListener
{
    /**
     * Set once at construction; every log line prints this value, whereas tracking attributes use
     * the id passed into each callback.
     */
    final String adUnit;
    /**
     * Receives the string events sent to the React Native side; a null controller would throw on
     * the first callback that emits.
     */
    final LanravoReactNativeController reactController;

    AdProviderMoPubRewardedVideoListener(String adUnit, LanravoReactNativeController reactController)
    {
        this.adUnit = adUnit;
        this.reactController = reactController;
    }

    //whatever should be done after the ad loaded.
    @Override
    public void onRewardedVideoLoadSuccess(String adUnitId)
    {
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("adUnitId", adUnitId);
        // A successful load is only tracked and logged; nothing is emitted to React here.
        LanravoApplicationDelegate.getCognitoTrackManager()
                .trackEvent("LANRAVO_REWARDED_VIDEO_LOAD_SUCCEEDED", attributes, null);
        ContraUtils.log(AdProviderMoPub.LOGS_TAG, "d", "Reward video load successful, ad unit id: " + this.adUnit);
    }

    //whatever should be done after the ad failed to load.
    @Override
    public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode moPubErrorCode)
    {
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("adUnitId", adUnitId);
        // The error code's toString is the tracked value, so a null code would throw before any
        // tracking happens.
        attributes.put("error", moPubErrorCode.toString());
        LanravoApplicationDelegate.getCognitoTrackManager()
                .trackEvent("LANRAVO_REWARDED_VIDEO_LOAD_FAILED", attributes, null);
        ContraUtils.log(AdProviderMoPub.LOGS_TAG, "e", "Reward video load failed, ad unit id: " + this.adUnit);
        // Emitted after tracking and logging, so both are recorded even if emission throws.
        reactController.emit("RewardedVideoLoadFailed");
    }

    //whatever should happen after video playback from SDK has error.
    @Override
    public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode moPubErrorCode)
    {
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("adUnitId", adUnitId);
        attributes.put("error", moPubErrorCode.toString());
        LanravoApplicationDelegate.getCognitoTrackManager()
                .trackEvent("LANRAVO_REWARDED_VIDEO_PLAY_FAILED", attributes, null);
        ContraUtils.log(AdProviderMoPub.LOGS_TAG, "d", "Reward video playback error, ad unit id: " + this.adUnit);
        reactController.emit("RewardedVideoPlaybackError");
    }

    //whatever should happen after video playback starts.
    @Override
    public void onRewardedVideoStarted(String adUnitId)
    {
        ContraUtils.log(AdProviderMoPub.LOGS_TAG, "d", "Reward video started, ad unit id: " + this.adUnit);
    }

    //whatever should happen after video is closed.
    @Override
    public void onRewardedVideoClosed(String adUnitId)
    {
        ContraUtils.log(AdProviderMoPub.LOGS_TAG, "d", "Reward video closed, ad unit id: " + this.adUnit);
        reactController.emit("RewardedVideoClosed");
    }

    //whatever should happen after video playback complete and user should be rewarded.
    @Override
    public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward moPubReward)
    {
        ContraUtils.log(AdProviderMoPub.LOGS_TAG, "d", "Reward video completed, ad unit id: " + this.adUnit);
        // Neither the reward nor the set of ad unit ids is forwarded; React receives only the
        // event name.
        reactController.emit("RewardedVideoCompleted");
    }

    @Override
    public void onRewardedVideoClicked(String adUnitId)
    {
        // Clicks are logged only, with no tracking event or emission.
        ContraUtils.log(AdProviderMoPub.LOGS_TAG, "d", "Reward video clicked, ad unit id: " + this.adUnit);
    }
}
