/*
 * Exposes Google Sign-In to the web layer as a Capacitor plugin. load builds the sign-in client
 * once from string resources, asking for an ID token, the email, the profile and email scopes, and
 * optionally an offline server auth code. signIn saves its call and launches the sign-in intent
 * under request code 1337. handleOnActivityResult routes that result to handleSignInResult, which
 * answers the saved call with the account fields or an error, while signOut and refresh answer
 * their own call directly.
 */
package rbi.android.app;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import org.json.JSONArray;
import org.json.JSONException;

@NativePlugin(
    requestCodes = {GoogleLoginPlugin.RC_SIGN_IN}
)
public class GoogleLoginPlugin extends Plugin {
    // Set in load and used by signIn and signOut, so both depend on load having run.
    private GoogleSignInClient googleSignInClient;

    static final int  RC_SIGN_IN = 1337;

    @Override
    public void load() {
        String serverId = getContext().getString(R.string.server_client_id);
        // The resource holds text, so anything other than a case-insensitive "true" turns the flag
        // off.
        boolean forceCodeForRefreshToken = Boolean.parseBoolean(getContext().getString(R.string.forceCodeForRefreshToken));

        GoogleSignInOptions.Builder googleSignInOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(serverId)
            .requestEmail();

        if (forceCodeForRefreshToken) {
            // The true argument forces a code that can be exchanged for a refresh token on every
            // sign-in; that code is what handleSignInResult returns as serverAuthCode.
            googleSignInOptionsBuilder.requestServerAuthCode(serverId, true);
        }

        try {
            JSObject params = new JSObject("{\"scopes\": [\"profile\",\"email\"]}");
            JSONArray scopes = params.getJSONArray("scopes");
            // requestScopes takes one Scope plus varargs, so the first entry is split off: with
            // ["profile","email"], "profile" becomes scopeOne and the array holds a single slot
            // for "email".
            Scope[] googleScopes = new Scope[scopes.length() - 1];
            Scope scopeOne = new Scope(scopes.getString(0));
            for(int i = 1; i < scopes.length(); i++) {
                googleScopes[i - 1] = new Scope(scopes.getString(i));
            }
            googleSignInOptionsBuilder.requestScopes(scopeOne, googleScopes);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }


        GoogleSignInOptions options = googleSignInOptionsBuilder.build();
        googleSignInClient = GoogleSignIn.getClient(getContext(), options);
    }


    @PluginMethod()
    public void signIn(PluginCall call) {
        // The call is kept so the asynchronous activity result can answer it later through
        // getSavedCall.
        saveCall(call);
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(call, signInIntent, RC_SIGN_IN);
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // Any result under this code is parsed, including a cancelled one; a failure then
            // surfaces as an ApiException in handleSignInResult.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        PluginCall savedCall = getSavedCall();
        // With no saved call there is nothing to answer, so the result is dropped.
        if (savedCall == null) {
            return;
        }
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            JSObject response = new JSObject();
            response.put("name", account.getDisplayName());
            response.put("email", account.getEmail());
            response.put("providerToken", account.getIdToken());
            response.put("providerType","GOOGLE");
            // The server auth code is requested only when forceCodeForRefreshToken was set in
            // load.
            response.put("serverAuthCode", account.getServerAuthCode());
            savedCall.success(response);
        } catch (ApiException e) {
            savedCall.error("Something went wrong", e);
        }
    }

    @PluginMethod()
    public void refresh(PluginCall call) {
        // Every refresh call is rejected with this message; no token work happens.
        call.error("I don't know how to refresh token on Android");
    }

    @PluginMethod()
    public void signOut(PluginCall call) {
        // The sign-out Task is not awaited; the call succeeds right after sign-out is requested.
        googleSignInClient.signOut();
        call.success();
    }
}
