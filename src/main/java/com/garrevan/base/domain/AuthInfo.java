/*
 * Holds the credentials and context of one session as plain fields with getters and setters. Two
 * values are derived: getDerivedSecret builds a string from the stored secret, and isComplete
 * checks that the two required fields are set.
 */
package com.garrevan.base.domain;

public class AuthInfo {
    private String token;
    private String secret;
    private String account;
    private String nonce;
    private String signature;
    private String region;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getSecret() {
        return secret;
    }

    /**
     * 去掉前16位，重复剩下的部分
     */
    public String getDerivedSecret() {
        // With a 20-character secret such as "0123456789ABCDEFwxyz", the result is "wxyzwxyz". A
        // null secret gives null. A non-null secret must have at least 16 characters, or substring
        // throws.
        String result = null;
        if (secret != null) {
            result = secret.substring(16);
            result += result;
        }
        return result;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public boolean isComplete() {
        // Only token and secret are checked; account, nonce, signature and region may still be
        // null.
        return token != null && secret != null;
    }

    public String getNonceValue() {
        // Reads the same nonce field as getNonce.
        return nonce;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
