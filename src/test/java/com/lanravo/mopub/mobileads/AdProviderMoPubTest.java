/*
 * Checks that rewarded-video callbacks reach analytics, the provider's log and the React layer, by
 * searching Robolectric's captured log lines by tag. One test loads and shows a video for a named
 * ad unit. The other uses an empty ad unit, so the load fails and the show finds nothing loaded.
 */
package com.lanravo.mopub.mobileads;

import static org.junit.Assert.assertTrue;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.react.LanravoReactNativeController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdProviderMoPubTest
{
    @Before
    public void setUp()
    {
        // init creates the analytics manager whose Analytics lines these tests search; no request
        // is sent to the URL.
        LanravoApplicationDelegate.init(RuntimeEnvironment.getApplication(), "http://localhost/");
    }

    /** Whether a line of the tag holds every part. */
    private static boolean logged(String tag, String... parts)
    {
        // For example, logged("React", "emit", "Closed") is true if any React line contains both
        // parts, in any order.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> java.util.Arrays.stream(parts).allMatch(item.msg::contains));
    }

    @Test
    public void loadedVideoIsTrackedShownAndEmitted()
    {
        final AdProviderMoPub provider = new AdProviderMoPub("unit-1", new LanravoReactNativeController());
        provider.loadRewardedVideo();
        provider.showRewardedVideo();

        assertTrue(logged("Analytics", "LANRAVO_REWARDED_VIDEO_LOAD_SUCCEEDED {adUnitId=unit-1}"));
        assertTrue(logged(AdProviderMoPub.LOGS_TAG, "Reward video started, ad unit id: unit-1"));
        // Completed and closed both come because a show of a loaded unit runs started, completed
        // and closed in turn.
        assertTrue(logged("React", "emit RewardedVideoCompleted"));
        assertTrue(logged("React", "emit RewardedVideoClosed"));
    }

    @Test
    public void failuresAreTrackedWithTheirErrorAndEmitted()
    {
        final AdProviderMoPub provider = new AdProviderMoPub("", new LanravoReactNativeController());
        provider.loadRewardedVideo();
        // The empty id leaves "adUnitId=" with nothing after it, so the line is matched by parts
        // rather than whole.
        assertTrue(logged("Analytics", "LANRAVO_REWARDED_VIDEO_LOAD_FAILED", "adUnitId=", "error=MISSING_AD_UNIT_ID"));
        assertTrue(logged("React", "emit RewardedVideoLoadFailed"));

        // The failed load left nothing loaded, so the show reports VIDEO_NOT_AVAILABLE.
        provider.showRewardedVideo();
        assertTrue(logged("Analytics", "LANRAVO_REWARDED_VIDEO_PLAY_FAILED", "adUnitId=", "error=VIDEO_NOT_AVAILABLE"));
        assertTrue(logged("React", "emit RewardedVideoPlaybackError"));
    }
}
