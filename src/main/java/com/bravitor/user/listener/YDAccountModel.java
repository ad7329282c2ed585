/*
 * Mutable holder for one account's login data. The fields are public and each setter only assigns,
 * with no checks.
 */
package com.bravitor.user.listener;

/**
 * 登录账号信息
 */
public class YDAccountModel {
    public String uid;
    public String accountName;
    public String phoneNumber;
    public String password;
    public String birthday;
    /**
     * An int, so when unset it reads 0 rather than null.
     */
    public int authState;
    public String openId;
    public String token;
    public String sign;
    public String ts;

    /**
     * The only getter; other fields are read directly.
     */
    public String getToken() {
        return token;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setAuthState(int authState) {
        this.authState = authState;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }
}
