/*
 * Tests the progression manager end to end under Robolectric. Each test makes real HTTP calls to a
 * local server that defines three keys, with a signed-in user stored, and waits for the callback
 * by draining the main looper. It then checks values, failure messages, cached reads and analytics
 * lines. Stopping the server mid-test tells a cached read from a network one, since an uncached
 * read then fails with the no-internet message.
 */
package com.lanravo.progression.userdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.progression.ProgressionCallback;
import com.lanravo.progression.ProgressionValue;
import com.lanravo.server.LanravoApiServer;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProgressionUserDataManagerTest
{
    /**
     * The failure message the tests expect once the server can no longer be reached.
     */
    private static final String NO_INTERNET = "Looks like you're not connected to the internet. Please enable it to use Lanravo.";

    private final Context context = RuntimeEnvironment.getApplication();
    private LanravoApiServer server;
    private ProgressionUserDataManager manager;

    /**
     * Records one request's outcome; done is set by whichever of success or failure runs, and
     * await stops on it.
     */
    private static class Result implements ProgressionCallback
    {
        Map<String, ProgressionValue> values;
        Throwable failure;
        boolean done;

        @Override
        public void success(Map<String, ProgressionValue> values)
        {
            this.values = values;
            done = true;
        }

        @Override
        public void failure(Throwable throwable)
        {
            failure = throwable;
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception
    {
        server = new LanravoApiServer()
                .define("PlayerData", "coins", "Integer", "Coins", "{\"max\":999}", "10")
                .define("PlayerData", "best level", "String", "Best level", "{}", "forest")
                .define("InGameItems", "sword", "Integer", "Sword", "{}", "1");
        LanravoApplicationDelegate.init(context, server.start());
        LanravoPreferences.instance(context).setCurrentUserId("42");
        LanravoUserPreferences.instance(context).setUsername("player");
        manager = new ProgressionUserDataManager();
        // The cache is static and outlives each test, so it is cleared here. A later test shows
        // that clearing also lifts the rate limit, so each test starts with neither.
        manager.clearCache();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    private Result get(String namespace, String... keys) throws InterruptedException
    {
        final Result result = new Result();
        manager.getUserData(namespace, List.of(keys), result);
        return await(result);
    }

    private Result update(String namespace, Map<String, Object> params) throws InterruptedException
    {
        final Result result = new Result();
        manager.updateUserData(namespace, params, result);
        return await(result);
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each time because
     * the callbacks run there. If no callback comes in that time, the test fails.
     */
    private static Result await(Result result) throws InterruptedException
    {
        for (int i = 0; i < 500 && !result.done; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no callback", result.done);
        return result;
    }

    private static String message(Result result)
    {
        return result.failure.getMessage();
    }

    private static boolean tracked(String event)
    {
        // Matches the start of an Analytics line, which is the event name followed by its
        // attributes, such as "PLAYERDATA_GET_API_REQUEST {result=2}".
        return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(item -> item.msg.startsWith(event));
    }

    @Test
    public void getParsesServerValuesThenServesThemFromTheCache() throws Exception
    {
        final ProgressionValue coins = get("PlayerData", "coins", "best level").values.get("coins");
        assertEquals("10", coins.value);
        assertEquals("Integer", coins.valueType);
        assertEquals("Coins", coins.displayName);
        // Gson reads JSON numbers into an Object map as Double, so the meta value 999 arrives as
        // 999.0.
        assertEquals(999.0, coins.meta.get("max"));
        // The server sends an empty date_updated for a key never updated, which is expected to
        // read as the epoch.
        assertEquals(new Date(0), coins.dateUpdated);
        assertTrue(tracked("PLAYERDATA_GET_API_REQUEST {result=2}"));

        // With the server gone, this read of best level can succeed only from the cache filled by
        // the first get.
        server.stop();
        assertEquals("forest", get("PlayerData", "best level").values.get("best level").value);

        // sword was never read, so it misses the cache and fails.
        assertEquals(NO_INTERNET, message(get("InGameItems", "sword")));
        assertTrue(tracked("VIRTUALGOOD_GET_API_REQUEST {result=1}"));
    }

    @Test
    public void updateSendsValuesAsTextAndDropsThemFromTheCache() throws Exception
    {
        get("PlayerData", "coins");
        // The update takes Object values that the server stores as text, so 25 is read back as
        // "25".
        final Result updated = update("PlayerData", Map.of("coins", 25, "best level", "cave"));
        assertNull(updated.failure);
        // A successful update calls success with null values.
        assertNull(updated.values);
        assertTrue(tracked("PLAYERDATA_UPDATE_API_REQUEST {result=2}"));

        // The coins read before the update would still be cached, so reading 25 shows that the
        // update dropped those keys from the cache.
        final Map<String, ProgressionValue> values = get("PlayerData", "coins", "best level").values;
        assertEquals("25", values.get("coins").value);
        assertEquals("cave", values.get("best level").value);
        // The server stamps an updated key with the current UTC time, which is past the epoch.
        assertTrue(values.get("coins").dateUpdated.getTime() > 0);
    }

    @Test
    public void refusesInvalidRequestsBeforeTheServer() throws Exception
    {
        assertEquals("No keys were provided.", message(get("PlayerData")));
        final Map<String, Object> tooMany = new HashMap<>();
        // 26 keys is one more than the 25 allowed.
        for (int i = 0; i < 26; i++)
            tooMany.put("key" + i, i);
        assertEquals("No more than 25 keys can be updated at once.", message(update("PlayerData", tooMany)));
        assertEquals("The Default namespace cannot be updated.", message(update("DefaultPlayerData", Map.of("coins", 1))));

        // Only the username is removed and the user id stays, yet the request is expected to fail
        // as not logged in.
        LanravoUserPreferences.instance(context).setUsername(null);
        assertEquals("The user is not logged in.", message(get("PlayerData", "coins")));
    }

    @Test
    public void clearCacheEmptiesTheCacheAndLiftsTheRateLimit() throws Exception
    {
        get("PlayerData", "coins");
        final List<String> refusals = new ArrayList<>();
        // Each empty get is refused with "No keys were provided.", yet the test expects them to
        // count toward the rate limit, so that within 10 tries one is refused as too many. The
        // loop stops at that first refusal.
        for (int i = 0; i < 10 && !refusals.contains("Too many requests. Please try again later."); i++)
            refusals.add(message(get("PlayerData")));
        assertTrue(refusals.contains("Too many requests. Please try again later."));

        // After clearCache this read is neither refused nor served from the cache but goes to the
        // server. Because the server is stopped, the no-internet message proves both.
        manager.clearCache();
        server.stop();
        assertEquals(NO_INTERNET, message(get("PlayerData", "coins")));
    }

    @Test
    public void cachedValuesExpireAfterTheCacheTime() throws Exception
    {
        get("PlayerData", "coins");
        // At 4 minutes the entry is under the 5-minute default. This read must come from the
        // cache: a server read would refresh the entry, and the read one minute later would then
        // hit the cache.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        assertEquals("10", get("PlayerData", "coins").values.get("coins").value);

        // The entry is now exactly 5 minutes old, enough to expire because the check is age at
        // least the cache time.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        server.stop();
        assertEquals(NO_INTERNET, message(get("PlayerData", "coins")));
    }

    @Test
    public void serverErrorsAreReportedAsMessageAndParam() throws Exception
    {
        get("PlayerData", "coins");
        // gems is not defined, so the server answers 422, and the failure joins its message and
        // param. The whole read fails even though coins alone is cached.
        assertEquals("Unknown key: gems", message(get("PlayerData", "coins", "gems")));
        // Only the asked key comes back, not the rest of the namespace.
        assertEquals(Map.of("best level", "forest").keySet(), get("PlayerData", "best level").values.keySet());
        // An unknown namespace passes the client's checks and is refused by the server, in the
        // same message form.
        assertEquals("Unknown namespace: Levels", message(update("Levels", Map.of("coins", 1))));
    }

    @Test
    public void testModeIsAStaticFlag()
    {
        // Set back to false afterwards because the flag is static and would carry into other
        // tests.
        ProgressionUserDataManager.setTestMode(true);
        assertTrue(ProgressionUserDataManager.getTestMode());
        ProgressionUserDataManager.setTestMode(false);
    }
}
