/*
 * Runs Google sign-in and OAuth authorization for the native engine and reports every outcome back
 * through JEngine, tagged with the caller's callback id. Authenticate asks the Credential Manager
 * for a Google ID credential and passes the account's name and type on. Authorize requests API
 * scopes with offline access. If consent is still needed it launches a UI whose result must reach
 * onActivityResult; otherwise it exchanges the server auth code for tokens at once. Both token
 * exchanges run on a new thread and read the client id, secret, callback id and activity from
 * static fields, so the most recent call's values are the ones used.
 */
package com.quavimex.rlib;

import android.accounts.Account;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GoogleSignIn {
    private static final String TAG = "GoogleSignIn";
    /**
     * Created once for the class, so the credential callbacks of every Authenticate call run one
     * after another on the same background thread.
     */
    private static final Executor CALLBACK_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Set by Authenticate and read by onActivityResult to get an authorization client; it stays
     * null until Authenticate has run at least once.
     */
    private static Activity signin_activity;
    /**
     * Replaced on each successful sign-in and built from the credential's id and type before they
     * are reported.
     */
    private static Account signedin_account;

    /**
     * Nothing comes back as a return value. Success and failure both arrive later through JEngine
     * with callback_id, and failures while building or launching the request are reported the same
     * way on the calling thread.
     */
    public static void Authenticate(Activity activity,
                                    String serverClientId,
                                    int callback_id) throws NoSuchAlgorithmException {
        Log.d(TAG, "Authenticate");

        signin_activity = activity;

        CredentialManager credentialManager = null;
        GetSignInWithGoogleOption googleIdOption;

        try {
            // A builder failure here skips the inner block and is reported by the outer catch.
            googleIdOption = new GetSignInWithGoogleOption.Builder(serverClientId)
                    .build();

            Log.d(TAG, "googleIdOption " + googleIdOption.getServerClientId());

            final GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build();

            try {

                Log.d(TAG, "launching credentialManager");

                // Failures in creating the manager or launching the request land in the inner
                // catch; failures during the credential flow itself arrive through onError
                // instead.
                credentialManager = CredentialManager.create(activity);

                // The callback runs on one shared single-thread executor, so the JEngine calls below
                // happen off the caller's thread.
                credentialManager.getCredentialAsync(
                            activity,
                            request,
                            null,
                            CALLBACK_EXECUTOR,
                            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                                @Override
                                public void onResult(GetCredentialResponse response) {
                                    try {
                                        // Parsing fails if the returned credential is not a Google
                                        // ID token credential. That exception, like any thrown by
                                        // the Account constructor or the JEngine call, is reported
                                        // through onAuthenticationError.
                                        GoogleIdTokenCredential cred = GoogleIdTokenCredential.createFrom(response.getCredential().getData());
                                        signedin_account = new Account(cred.getId(), cred.getType());
                                        JEngine.onAuthenticationResult(
                                                                    signedin_account.name,
                                                                    signedin_account.type,
                                                                    callback_id);
                                    } catch (Exception error) {
                                        Log.d("errorTag", "Other error = " + error.getMessage());
                                        JEngine.onAuthenticationError(error.getMessage(), callback_id);
                                    }
                                    return;
                                }

                                @Override
                                public void onError(GetCredentialException e) {
                                    // Covers user cancellation as well as other request failures;
                                    // only the message is forwarded, and it may be null.
                                    Log.d("errorTag", "exception: " + e.getMessage());
                                    JEngine.onAuthenticationError(e.getMessage(), callback_id);
                                    return;
                                }
                            }
                        );
            }
            catch (Exception e)
            {
                Log.d("errorTag","exception: "+e.getMessage());
                JEngine.onAuthenticationError(e.getMessage(), callback_id);
            }
        }
        catch (Exception e)
        {
            Log.d("errorTag","exception: "+e.getMessage());
            JEngine.onAuthenticationError(e.getMessage(), callback_id);
        }
    }


    /**
     * Shared by both token-exchange paths; the request blocks on this transport, which is why each
     * exchange gets its own thread.
     */
    public static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    public static final JsonFactory JSON_FACTORY = new GsonFactory();

    /**
     * Tags the consent UI launch so onActivityResult can recognise its result and leave any other
     * request code to the caller.
     */
    private static final int REQUEST_AUTHORIZE = 100;

    /**
     * Saved here because the async listeners and onActivityResult need them after Authorize
     * returns. Each call overwrites them, so results go to the latest callback id.
     */
    private static int authorization_callback;
    private static String authorize_client_id, authorize_client_secret;


    /**
     * scopes_string uses the same '|' format in which granted scopes are reported back. Outcomes
     * arrive only through onAuthorizationResult or onAuthorizationError.
     */
    private static void Authorize(Activity activity,
                                  String client_id,
                                  String client_secret,
                                  String account_name,
                                  String reserved,
                                  String scopes_string, // scopes separated by '|'
                                  int callback_id)
    {
        authorization_callback = callback_id;
        authorize_client_id = client_id;
        authorize_client_secret = client_secret;

        try {

            // Step 1: Create a list of API scopes.
            List<Scope> scopes = new ArrayList<>();
            // The brackets make '|' literal; a bare pipe would be a regex alternation of empty
            // patterns and would split between every character. Example: a|b gives a and b, while
            // an empty string gives one empty element.
            String[] scopes_arr = scopes_string.split("[|]");
            for (final String scope : scopes_arr) {
                scopes.add(new Scope(scope));
            }
            // account_name is used as given; type com.google marks it as a Google account.
            Account account = new Account(account_name, "com.google");
            // Offline access asks for a server auth code for this client id, which is exchanged
            // below for access and refresh tokens. The true flag asks for a code that yields a
            // refresh token.
            AuthorizationRequest authorizationRequest = AuthorizationRequest.builder()
                    .setRequestedScopes(scopes)
                    .setAccount(account)
                    .requestOfflineAccess(authorize_client_id, true)
                    .build();

            // Step 2: Authorize the required API scopes.
            Identity.getAuthorizationClient(activity)
                    .authorize(authorizationRequest)
                    .addOnSuccessListener(
                            authorizationResult -> {
                                // A resolution means the user still has to grant consent, so no
                                // auth code is available yet.
                                if (authorizationResult.hasResolution()) {
                                    // The first time this code is run, proceed to show the UI.
                                    PendingIntent pendingIntent = authorizationResult.getPendingIntent();
                                    try {
                                        // The result comes back to the activity's onActivityResult
                                        // with REQUEST_AUTHORIZE and is only handled if the
                                        // activity forwards it to GoogleSignIn.onActivityResult.
                                        activity.startIntentSenderForResult(
                                                pendingIntent.getIntentSender(),
                                                REQUEST_AUTHORIZE,
                                                null, 0, 0, 0, null);
                                    } catch (IntentSender.SendIntentException e) {
                                        JEngine.onAuthorizationError(
                                                "Authorization error, couldn't start Authorization UI: " +
                                                        e.getLocalizedMessage(), authorization_callback);
                                    }
                                } else { // we already hold the scopes being sent
                                    String serverAuthCode = authorizationResult.getServerAuthCode();

                                    final StringBuilder sb = new StringBuilder();
                                    int j = 0;
                                    // Joins the granted scopes with '|' to match the input format,
                                    // adding the separator only before the second and later
                                    // entries. Example: scopes x and y become x|y.
                                    for (String scope : authorizationResult.getGrantedScopes()) {
                                        if (j > 0) sb.append("|");
                                        sb.append(scope);
                                        j++;
                                    }

                                    // execute performs a blocking HTTP request, and Task success
                                    // listeners run on the main thread by default, where Android
                                    // forbids network calls. So the exchange and the JEngine call
                                    // run on a fresh thread.
                                    new Thread(() -> {
                                        try {
                                            GoogleTokenResponse tokenResponse =
                                                    new GoogleAuthorizationCodeTokenRequest(
                                                            HTTP_TRANSPORT,
                                                            JSON_FACTORY,
                                                            authorize_client_id,
                                                            authorize_client_secret,
                                                            serverAuthCode,
                                                            "") // redirect_uri not used
                                                            .execute();
                                            // getExpiresInSeconds returns a Long that is unboxed
                                            // into a long parameter. If it is absent, the
                                            // NullPointerException is caught below and reported as
                                            // an authorization error.
                                            JEngine.onAuthorizationResult(
                                                    tokenResponse.getAccessToken(),
                                                    tokenResponse.getTokenType(),
                                                    tokenResponse.getExpiresInSeconds(),
                                                    serverAuthCode,
                                                    tokenResponse.getRefreshToken(),
                                                    sb.toString(),
                                                    authorization_callback);
                                        } catch (Exception e) {
                                            JEngine.onAuthorizationError(e.getMessage(), authorization_callback);
                                        }
                                    }).start();

                                }
                            })
                    .addOnFailureListener(e -> {
                        // Failures of the authorize call itself end here, as distinct from
                        // failures in the later token exchange.
                        Log.e(TAG, "Failed to authorize: " + e.getMessage());
                        JEngine.onAuthorizationError(e.getMessage(), authorization_callback);
                    });
        }
        catch (Exception e)
        {
            // Catches synchronous failures, such as a null scopes_string, that occur before any
            // listener is registered.
            Log.e(TAG, "Failed to authorize: " + e.getMessage());
            JEngine.onAuthorizationError(e.getMessage(), authorization_callback);
        }
    }

    /**
     * Returns true whenever requestCode is REQUEST_AUTHORIZE, even if reading the result fails, so
     * the caller treats the event as handled. Outcomes go to the callback id saved by Authorize.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_AUTHORIZE) {
            try {
                // Uses the activity saved by Authenticate, so Authenticate must have run before
                // this result arrives. getAuthorizationResultFromIntent throws if the intent does
                // not carry a successful result, and the outer catch reports that.
                AuthorizationResult authorizationResult = Identity.getAuthorizationClient(signin_activity)
                        .getAuthorizationResultFromIntent(data);

                // Unlike the direct path in Authorize, the access token reported here comes from
                // this result; only the type, expiry and refresh token come from the token
                // exchange.
                String accessToken = authorizationResult.getAccessToken();
                String serverAuthCode = authorizationResult.getServerAuthCode();

                final StringBuilder sb = new StringBuilder();
                int i = 0;
                for (String scope : authorizationResult.getGrantedScopes()) {
                    if (i > 0) sb.append("|");
                    sb.append(scope);
                    i++;
                }

                new Thread(() -> {
                    try {
                        GoogleTokenResponse tokenResponse =
                                new GoogleAuthorizationCodeTokenRequest(
                                        HTTP_TRANSPORT,
                                        JSON_FACTORY,
                                        authorize_client_id,
                                        authorize_client_secret,
                                        serverAuthCode,
                                        "") // redirect_uri not used
                                        .execute();

                        JEngine.onAuthorizationResult(
                                accessToken,
                                tokenResponse.getTokenType(),
                                tokenResponse.getExpiresInSeconds(),
                                serverAuthCode,
                                tokenResponse.getRefreshToken(),
                                sb.toString(),
                                authorization_callback);
                    } catch (Exception e) {
                        JEngine.onAuthorizationError(e.getMessage(), authorization_callback);
                    }
                }).start();

            } catch (Exception e) {
                JEngine.onAuthorizationError(e.getMessage(), authorization_callback);
            }
            return true;
        }
        return false;
    }
}
