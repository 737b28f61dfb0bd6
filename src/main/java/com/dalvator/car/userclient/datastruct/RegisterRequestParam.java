package com.dalvator.car.userclient.datastruct;

/**
 * Holds the values sent to register an account: username, password, role, a code and a nickname.
 * The constructor stores them as given.
 */
public class RegisterRequestParam {
    public String strUsername;
    public String strPassword;
    public String strRole;
    public String strCode;
    public String strNick;

    public RegisterRequestParam(String username, String password, String role, String code, String nick) {
        this.strUsername = username;
        this.strPassword = password;
        this.strRole = role;
        this.strCode = code;
        this.strNick = nick;
    }
}
