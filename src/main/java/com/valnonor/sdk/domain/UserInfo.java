/*
 * Holds a username and a trumpetusername, both null until assigned.
 */
package com.valnonor.sdk.domain;

public class UserInfo {

    public String username; //用户名
    public String trumpetusername; //小号用户名
}
