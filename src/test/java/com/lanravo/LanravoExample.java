/*
 * Runs a game's whole use of the SDK under Robolectric against a local API server, printing each
 * result instead of asserting. It defines three keys, starts the SDK with the server's URL and
 * stores a signed-in user. Then, waiting after each request, it updates, reads, reads again, reads
 * another namespace and reads with no keys. It ends with rewarded-video loads and a show.
 */
package com.lanravo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.progression.ProgressionCallback;
import com.lanravo.progression.ProgressionValue;
import com.lanravo.progression.userdata.ProgressionUserDataManager;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.server.LanravoApiServer;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

/**
 * A game's use of the SDK against the stand-in API server. Run: mvn -q test -Dtest=LanravoExample
 */
@RunWith(RobolectricTestRunner.class)
public class LanravoExample
{
    /**
     * Count of requests whose callback has not run yet: print raises it, each callback lowers it,
     * and await polls it.
     */
    private int pending;

    /**
     * Call this once per request, as that request's callback argument, so the count matches the
     * callbacks to come.
     */
    private ProgressionCallback print(String request)
    {
        pending++;
        return new ProgressionCallback()
        {
            @Override
            public void success(Map<String, ProgressionValue> values)
            {
                pending--;
                System.out.println(request + ": done");
                // An update succeeds with null values, so only gets print key lines.
                if (values != null)
                    values.forEach((key, v) -> System.out.println("  " + key + " = " + v.value + " (" + v.valueType
                            + ", \"" + v.displayName + "\", updated " + v.dateUpdated + ", meta " + v.meta + ")"));
            }

            @Override
            public void failure(Throwable throwable)
            {
                pending--;
                System.out.println(request + ": failed: " + throwable.getMessage());
            }
        };
    }

    /**
     * The HTTP call runs off the main thread, but the callbacks wait on the main looper, which
     * Robolectric runs only when idled. So this loop sleeps, then drains the looper until the
     * count is zero. It has no time limit, so a request that never calls back hangs the run.
     */
    private void await() throws InterruptedException
    {
        while (pending > 0)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        final LanravoApiServer server = new LanravoApiServer()
                .define("PlayerData", "coins", "Integer", "Coins", "{\"max\":9999}", "0")
                .define("PlayerData", "level", "String", "Level", "{}", "forest")
                .define("InGameItems", "sword", "Integer", "Sword", "{\"rarity\":\"rare\"}", "1");
        final Context context = RuntimeEnvironment.getApplication();

        // The game's Application starts the SDK; the sign-in stores the user.
        LanravoApplicationDelegate.init(context, server.start());
        // Both the id and the username are stored, as the sign-in does; the tests expect a missing
        // username to fail requests.
        LanravoPreferences.instance(context).setCurrentUserId("1001");
        LanravoUserPreferences.instance(context).setUsername("player_one");

        final ProgressionUserDataManager progression = new ProgressionUserDataManager();
        progression.updateUserData("PlayerData", Map.of("coins", 150, "level", "cave"), print("update coins, level"));
        await();
        progression.getUserData("PlayerData", List.of("coins", "level"), print("get coins, level"));
        await();
        // The same keys within the default 5-minute cache time, so this read is expected to come
        // from the cache.
        progression.getUserData("PlayerData", List.of("coins", "level"), print("get coins, level (cached)"));
        await();
        progression.getUserData("InGameItems", List.of("sword"), print("get sword"));
        await();
        // The tests expect an empty key list to be refused before the server with "No keys were
        // provided."
        progression.getUserData("PlayerData", List.of(), print("get no keys"));
        await();

        final AdProviderMoPub ads = new AdProviderMoPub("rewarded-unit", new LanravoReactNativeController());
        ads.loadRewardedVideo();
        ads.showRewardedVideo();
        // The new provider's listener replaces the previous one, and its empty ad unit id makes
        // the load fail with MISSING_AD_UNIT_ID.
        new AdProviderMoPub("", new LanravoReactNativeController()).loadRewardedVideo();
        server.stop();
    }
}
