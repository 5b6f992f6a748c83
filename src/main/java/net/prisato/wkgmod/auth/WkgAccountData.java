/*
 * Mutable account record that Gson fills from and writes to the stored JSON through its fields,
 * with setters and getters for the rest of the mod. Only hasValidToken combines fields: it needs a
 * non-blank token and either a zero expiry or one still in the future. The expiry and login time
 * have setters but no getters, so hasValidToken is the only reader shown here.
 */
package net.prisato.wkgmod.auth;

/**
 * Konto des angemeldeten Spielers, wie es {@link WkgAccountManager} per Gson in
 * {@code config/wkg-account.json} speichert.
 */
public class WkgAccountData {
    private String userId;
    private String username;
    private String minecraftName;
    private long shards;
    private long weeklyMinutes;
    private String clientType;
    /**
     * Blank or null counts as no token in hasValidToken.
     */
    private String accessToken;
    /** Ablauf des Tokens in Epoch-Millisekunden; 0 heißt: läuft nicht ab. */
    private long accessTokenExpiresAt;
    private long loggedInAt;

    /** Ein Token ist vorhanden und noch nicht abgelaufen. */
    public boolean hasValidToken() {
        // Expiry 0 passes at any time; expiry 5000 with the current time at 6000 fails, and a
        // token of only spaces fails before the time is checked.
        return accessToken != null && !accessToken.isBlank()
                && (accessTokenExpiresAt == 0 || accessTokenExpiresAt > System.currentTimeMillis());
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMinecraftName() {
        return minecraftName;
    }

    public void setMinecraftName(String minecraftName) {
        this.minecraftName = minecraftName;
    }

    public long getShards() {
        return shards;
    }

    public void setShards(long shards) {
        this.shards = shards;
    }

    public long getWeeklyMinutes() {
        return weeklyMinutes;
    }

    public void setWeeklyMinutes(long weeklyMinutes) {
        this.weeklyMinutes = weeklyMinutes;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Only hasValidToken reads this; store 0 for a token that should not expire.
     */
    public void setAccessTokenExpiresAt(long accessTokenExpiresAt) {
        this.accessTokenExpiresAt = accessTokenExpiresAt;
    }

    public void setLoggedInAt(long loggedInAt) {
        this.loggedInAt = loggedInAt;
    }
}
