// Stand-in for the Juyou channel SDK's signed-in user.
package com.el.sdk.bean;

public class CpuserDao {
    private String uid;
    private String uname;
    private String token;

    public CpuserDao(String uid, String uname, String token) {
        this.uid = uid;
        this.uname = uname;
        this.token = token;
    }

    public String getUid() { return uid; }

    public String getUname() { return uname; }

    public String getToken() { return token; }
}
