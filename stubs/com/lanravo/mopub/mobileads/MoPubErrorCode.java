// Stand-in for the ad SDK: why a rewarded video failed.
package com.lanravo.mopub.mobileads;

public enum MoPubErrorCode
{
    MISSING_AD_UNIT_ID,
    VIDEO_NOT_AVAILABLE
}
