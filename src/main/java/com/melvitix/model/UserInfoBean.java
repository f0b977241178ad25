/*
 * Mutable holder for a user's name, nickname and email, each read and written through its own
 * getter and setter and null until set.
 */
package com.melvitix.model;

/**
 * 用户信息Bean类。
 */
public final class UserInfoBean {

    private String userName;
    private String nickName;
    private String email;

    public final String getUserName() {
        return userName;
    }

    public final String getNickName() {
        return nickName;
    }

    public final void setUserName(String userName) {
        this.userName = userName;
    }

    public final String getEmail() {
        return email;
    }

    public final void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    
}
