package com.lanravo.mopub.mobileads;

import com.lanravo.react.LanravoReactNativeController;

/**
 * Loads and shows rewarded videos of one ad unit through the ad SDK. Its callbacks go to
 * analytics, the log and the React layer.
 */
public class AdProviderMoPub
{
    static final String LOGS_TAG = "AdProviderMoPub";

    private final String adUnit;

    public AdProviderMoPub(String adUnit, LanravoReactNativeController reactController)
    {
        this.adUnit = adUnit;
        MoPubRewardedVideos.setRewardedVideoListener(new AdProviderMoPubRewardedVideoListener(adUnit, reactController));
    }

    public void loadRewardedVideo()
    {
        MoPubRewardedVideos.loadRewardedVideo(adUnit);
    }

    public void showRewardedVideo()
    {
        MoPubRewardedVideos.showRewardedVideo(adUnit);
    }
}
