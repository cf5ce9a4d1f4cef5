// Stand-in for the ad SDK: the reward of a completed rewarded video.
package com.lanravo.mopub.common;

public class MoPubReward
{
}
