/*
 * An immutable user record of id, name and avatar, all set in the constructor; UserAdapter shows
 * the name.
 */
package com.gardavex.oxeplayer.oxe.bean;

public class User {

    private final String userId;
    private final String name;
    private final String avatar;

    public User(String userId, String name, String avatar) {
        this.userId = userId;
        this.name = name;
        this.avatar = avatar;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }
}
