// Stand-in for the Facebook SDK's LoginManager: signs in one stand-in account, with no network.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import java.util.Collection;

public class LoginManager {
    public static volatile String accountId = "1000";
    public static volatile String accountEmail = "facebook.user@example.com";
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;
    public static LoginManager getInstance() { return INSTANCE; }
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) { this.callback = callback; }
    /**
     * Ignores the fragment and permissions and reports success for accountId without the Facebook
     * login screen.
     */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        String id = accountId;
        LoginResult result = new LoginResult(new AccessToken("standin-token-" + id, id));
        FacebookCallback<LoginResult> cb = callback;
        if (cb != null) new Handler(Looper.getMainLooper()).post(() -> cb.onSuccess(result));
    }
}
