/*
 * Tests the Google sign-in plugin inside Robolectric. signIn starts the web call and catches the
 * activity the plugin launches for a result. It checks the sign-in options built from the app's
 * string resources. It then feeds a result Intent back to MainActivity, which resolves or rejects
 * that same call. MainActivityTest's Strings shadow lets a test override a string resource; its
 * values are cleared after each test so overrides don't leak.
 */
package rbi.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginPluginTest {
    private MainActivity activity;
    private Bridge bridge;

    @Before
    public void launch() {
        // Runs before every test. A test that overrides a resource must call launch again so the
        // new activity reads it.
        activity = MainActivityTest.launch().get();
        bridge = activity.getBridge();
    }

    @After
    public void clearStrings() {
        MainActivityTest.Strings.values.clear();
    }

    /** signIn from the web layer; the sign-in activity's answer (the result Google's sign-in service returns) goes back to MainActivity. */
    private WebCall signIn(int resultCode, Intent answer) throws Exception {
        WebCall call = WebCall.call(bridge, "GoogleLoginPlugin", "signIn", new JSObject());
        // Takes the activity the plugin started for a result; its request code must be RC_SIGN_IN.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleLoginPlugin.RC_SIGN_IN, started.requestCode);
        // The options travel in the intent's config bundle as a SignInConfiguration.
        GoogleSignInOptions options =
            ((SignInConfiguration) started.intent.getBundleExtra("config").getParcelable("config")).zba();
        assertTrue(options.isIdTokenRequested());
        assertEquals(activity.getString(R.string.server_client_id), options.getServerClientId());
        // A server auth code is requested exactly when the forceCodeForRefreshToken string parses
        // as true.
        assertEquals(Boolean.parseBoolean(activity.getString(R.string.forceCodeForRefreshToken)), options.isServerAuthCodeRequested());
        assertTrue(options.getScopes().containsAll(Arrays.asList(new Scope("profile"), new Scope("email"))));
        // Delivers the result to the activity as the system would, which completes the pending
        // call.
        shadowOf(activity).receiveResult(started.intent, resultCode, answer);
        return call;
    }

    @Test
    public void signInAnswersWithTheReturnedAccount() throws Exception {
        GoogleSignInAccount account = GoogleSignInAccount.zaa("42", "id-token", "ada@example.com", "Ada Lovelace",
            "Ada", "Lovelace", null, 0L, "obfuscated", new HashSet<>());

        WebCall call = signIn(Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

        // The display name, email and id token given to the account come back as name, email and
        // providerToken, with providerType GOOGLE.
        assertEquals("Ada Lovelace", call.resolved.getString("name"));
        assertEquals("ada@example.com", call.resolved.getString("email"));
        assertEquals("id-token", call.resolved.getString("providerToken"));
        assertEquals("GOOGLE", call.resolved.getString("providerType"));
    }

    @Test
    @Config(shadows = MainActivityTest.Strings.class)
    public void withRefreshTokensSignInAnswersTheServerAuthCode() throws Exception {
        // The override comes before the relaunch, so the new activity's options request a server
        // auth code, and signIn's check expects that.
        MainActivityTest.Strings.values.put(R.string.forceCodeForRefreshToken, "true");
        launch();
        // Built from JSON so the account can carry a serverAuthCode, which reaches the web layer
        // unchanged.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"42\",\"tokenId\":\"id-token\",\"serverAuthCode\":\"code-1\","
            + "\"expirationTime\":\"0\",\"obfuscatedIdentifier\":\"obfuscated\",\"grantedScopes\":[]}");

        WebCall call = signIn(Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

        assertEquals("code-1", call.resolved.getString("serverAuthCode"));
    }

    @Test
    public void cancelledSignInRejects() throws Exception {
        // A cancelled result with a SIGN_IN_CANCELLED status rejects with a generic message, not
        // the status.
        WebCall call = signIn(Activity.RESULT_CANCELED,
            new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));

        assertNull(call.resolved);
        assertEquals("Something went wrong", call.rejected.getString("message"));
    }

    @Test
    public void refreshRejects() throws Exception {
        // refresh needs no sign-in activity; it rejects straight away with a fixed message.
        WebCall call = WebCall.call(bridge, "GoogleLoginPlugin", "refresh", new JSObject());

        assertEquals("I don't know how to refresh token on Android", call.rejected.getString("message"));
    }

    @Test
    public void signOutResolves() throws Exception {
        // signOut resolves without any result from a sign-in activity.
        WebCall call = WebCall.call(bridge, "GoogleLoginPlugin", "signOut", new JSObject());

        assertNotNull(call.resolved);
        assertNull(call.rejected);
    }
}
