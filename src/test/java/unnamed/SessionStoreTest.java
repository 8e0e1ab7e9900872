/*
 * Checks SecureSessionStore. Tokens saved through one ElverenApiClient come back through another
 * client, because both read the same stored prefs. Stored tokens that can't be decrypted are kept
 * through repeated failures and cleared only when both the failure count and the time since the
 * first failure allow it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import org.robolectric.RuntimeEnvironment;
import keystore.FakeAndroidKeyStore;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {
    private Context context;

    @Before
    public void setUp() {
        FakeAndroidKeyStore.install();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void savedTokensComeBackThroughANewClient() throws Exception {
        new ElverenApiClient(context).saveTokens(new JSONObject()
                .put("accessToken", "a1").put("refreshToken", "r1").put("expiresIn", 600));

        // A new client, not the one that saved, so the tokens must come from storage and not from
        // memory.
        AuthTokens tokens = new ElverenApiClient(context).getSessionStore().loadTokens();
        assertEquals("a1", tokens.accessToken);
        assertEquals("r1", tokens.refreshToken);
        assertEquals(600L, tokens.expiresIn);
    }

    @Test
    public void undecryptableTokensAreClearedOnlyOnTheFifthFailureAfterTwoMinutes() {
        SharedPreferences prefs = context.getSharedPreferences("elveren_secure_session", Context.MODE_PRIVATE);
        // Bytes the store never encrypted, so every load fails to decrypt. commit writes them
        // before the store is built.
        prefs.edit().putString("encrypted_tokens", Base64.encodeToString(new byte[40], Base64.NO_WRAP)).commit();
        SecureSessionStore store = new SecureSessionStore(context, 0);

        // The first four failures only raise the count; the entry is kept.
        for (int i = 0; i < 4; i++) {
            assertNull(store.loadTokens());
            assertTrue(prefs.contains("encrypted_tokens"));
        }
        assertEquals(4, prefs.getInt("tokens_decrypt_failure_count", 0));
        long firstFailure = prefs.getLong("tokens_decrypt_failed_at", 0L);
        // Moves the first failure 121 s into the past, beyond two minutes. The fifth failure then
        // removes both the entry and the counter.
        prefs.edit().putLong("tokens_decrypt_failed_at", firstFailure - 121_000L).commit();
        assertNull(store.loadTokens());
        assertFalse(prefs.contains("encrypted_tokens"));
        assertFalse(prefs.contains("tokens_decrypt_failure_count"));
    }
}
