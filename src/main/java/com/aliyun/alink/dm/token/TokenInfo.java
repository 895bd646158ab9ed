/*
 * Holds a token string, its generation time and a validity flag as a plain mutable holder; no
 * setter checks or links the three fields, so callers keep them consistent.
 */
package com.aliyun.alink.dm.token;

public class TokenInfo {
    private String token = null;
    /**
     * -1 marks a time that was never set.
     */
    private long generateTime = -1l;
    private boolean tokenValid = false;

    public String getToken() {
        return token;
    }

    /**
     * Yields, for a fresh instance, "[ token=null, generateTime=-1, isTokenValid=false]"; the
     * token is printed in full.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[ ");
        stringBuilder.append("token=");
        stringBuilder.append(token);
        stringBuilder.append(", generateTime=");
        stringBuilder.append(generateTime);
        stringBuilder.append(", isTokenValid=");
        stringBuilder.append(tokenValid);
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setGenerateTime(long generateTime) {
        this.generateTime = generateTime;
    }

    public void setTokenValid(boolean tokenValid) {
        this.tokenValid = tokenValid;
    }

    public long getGenerateTime() {
        return generateTime;
    }

    public boolean isTokenValid() {
        return tokenValid;
    }
}
