/*
 * Contract for a storefront login provider that NuoAuthApi loads by reflection and forwards calls
 * to.
 */
package com.ralrovan.nuogameentry.Auth;

public interface INuoAuthProvider {
    void initialize();
    boolean isAvailable();
    void login();
    void logout();
    void setRoleData(String roleId, String roleName, String roleLevel, String serverId, String serverName);
}
