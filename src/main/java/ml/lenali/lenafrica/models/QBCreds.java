/*
 * Carries an app id and three string keys. With only a no-argument constructor, values arrive
 * through the setters, and appId reads 0 until it is set.
 */
package ml.lenali.lenafrica.models;

public class QBCreds {
    private long appId;
    private String authKey, authSecret, accountKey;

    public QBCreds() {
    }

    public String getAccountKey() {
        return accountKey;
    }

    public long getAppId() {
        return appId;
    }

    public String getAuthKey() {
        return authKey;
    }

    public String getAuthSecret() {
        return authSecret;
    }

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    /**
     * Any long is accepted, including 0, the default.
     */
    public void setAppId(long appId) {
        this.appId = appId;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public void setAuthSecret(String authSecret) {
        this.authSecret = authSecret;
    }
}
