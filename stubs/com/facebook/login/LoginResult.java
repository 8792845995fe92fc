// Stand-in for the Facebook SDK's LoginResult: the access token and permissions of a finished login.
package com.facebook.login;

import com.facebook.AccessToken;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class LoginResult {
    private final AccessToken accessToken;
    private final Set<String> recentlyGrantedPermissions;
    public LoginResult(AccessToken accessToken, Collection<String> granted) {
        this.accessToken = accessToken; this.recentlyGrantedPermissions = new LinkedHashSet<>(granted);
    }
    public AccessToken getAccessToken() { return accessToken; }
    public Set<String> getRecentlyGrantedPermissions() { return recentlyGrantedPermissions; }
}
