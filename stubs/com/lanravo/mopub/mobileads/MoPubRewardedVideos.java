// Stand-in for the ad SDK's rewarded-video entry: no ad network and no video. A load succeeds for
// any non-empty ad unit id; a show of a loaded ad unit runs started, completed and closed, and of
// any other a playback error. Each callback goes to the one listener that was set.
package com.lanravo.mopub.mobileads;

import com.lanravo.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class MoPubRewardedVideos
{
    private static MoPubRewardedVideoListener listener;
    private static final Set<String> loaded = new HashSet<>();

    private MoPubRewardedVideos()
    {
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener rewardedVideoListener)
    {
        listener = rewardedVideoListener;
    }

    public static void loadRewardedVideo(String adUnitId)
    {
        if (adUnitId == null || adUnitId.isEmpty())
        {
            listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.MISSING_AD_UNIT_ID);
            return;
        }
        loaded.add(adUnitId);
        listener.onRewardedVideoLoadSuccess(adUnitId);
    }

    public static void showRewardedVideo(String adUnitId)
    {
        if (!loaded.remove(adUnitId))
        {
            listener.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_NOT_AVAILABLE);
            return;
        }
        listener.onRewardedVideoStarted(adUnitId);
        listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward());
        listener.onRewardedVideoClosed(adUnitId);
    }
}
