/*
 * Tests the account calls of ElverenApiClient against the server. Each test starts the server,
 * builds a client on the Robolectric application, and registers PHONE. The tests check the
 * client's logged-in state, the tokens it keeps in its session store, and the ordered list of
 * calls the server recorded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import keystore.FakeAndroidKeyStore;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.ReplacementServer;

/** The account calls of ElverenApiClient against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountSessionTest {
    private static final String PHONE = "13812345678";
    private ReplacementServer server;
    private ElverenApiClient client;

    @Before
    public void setUp() throws Exception {
        FakeAndroidKeyStore.install();
        server = ReplacementServer.start().useAsAppServer();
        client = new ElverenApiClient(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void registerThenLogIn() throws Exception {
        // Registration already signs the client in; logging out first makes the login call start
        // from a signed-out client.
        client.authenticate("/api/auth/register", PHONE, "secret1", "Android", "");
        client.logout();

        JSONObject login = client.authenticate("/api/auth/login", PHONE, "secret1", "Android", "");

        assertEquals(PHONE, login.getJSONObject("user").getString("phone"));
        assertTrue(client.isLoggedIn());
        // A new account's membership plan is trial.
        assertEquals("trial", client.requestAuthed("GET", "/api/me", null).getJSONObject("membership").getString("plan"));
    }

    @Test
    public void expiredAccessTokenIsRefreshedOnceAndRetried() throws Exception {
        client.authenticate("/api/auth/register", PHONE, "secret1", "Android", "");
        // Kept so the test can check that a different access token was stored afterwards.
        String expired = client.getSessionStore().loadTokens().accessToken;
        server.accounts.expireAccessTokens();
        // Cleared so that only the next request's traffic is recorded.
        server.calls.clear();

        JSONObject me = client.requestAuthed("GET", "/api/me", null);

        assertEquals(PHONE, me.getString("phone"));
        // The order proves that the first request failed, a single refresh followed, and the
        // request was retried once.
        assertEquals(List.of("GET /api/me", "POST /api/auth/refresh", "GET /api/me"), server.calls);
        assertNotEquals(expired, client.getSessionStore().loadTokens().accessToken);
    }

    @Test
    public void logoutClearsStoredSession() throws Exception {
        client.authenticate("/api/auth/register", PHONE, "secret1", "Android", "");
        String refreshToken = client.getSessionStore().loadTokens().refreshToken;

        client.logout();

        assertFalse(client.isLoggedIn());
        try {
            // A plain request with no access token that presents the old refresh token directly;
            // the server must refuse it.
            client.requestJson("POST", "/api/auth/refresh", new JSONObject().put("refreshToken", refreshToken), null);
            fail("the server still takes the logged-out refresh token");
        } catch (OrderApiException expected) {
            // fail() runs only when no exception is thrown; a 401 shows the token was revoked on
            // logout.
            assertEquals(401, expected.code);
        }
    }
}
