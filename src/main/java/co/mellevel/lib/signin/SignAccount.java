/*
 * Plain holder for a signed-in account's name, avatar URL, uid, token and platform type, which
 * SignHelper saves to preferences and rebuilds from them.
 */
package co.mellevel.lib.signin;

import android.support.annotation.NonNull;

public class SignAccount {
    private String name;
    private String avatarUrl;
    private String uid;
    private String token;
    /**
     * SignHelper treats 1 as Facebook and 2 as Google.
     */
    private int type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @NonNull
    @Override
    public String toString() {
        // Labels the uid as id and the class as ThirdAccount, and prints the token along with the
        // other fields.
        return "ThirdAccount{" +
                "name='" + name + '\'' +
                ", avatarUrl='" + avatarUrl + '\'' +
                ", id='" + uid + '\'' +
                ", token='" + token + '\'' +
                ", type=" + type +
                '}';
    }
}
