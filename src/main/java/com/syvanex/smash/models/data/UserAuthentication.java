/*
 * Holds the signed-in user's session: creation time, region, id, username, provider type, and an
 * access Token and a refresh Token. It is marked @Singleton and has an injectable constructor, so
 * Dagger can share one instance. update overwrites every field from another object, which lets
 * that shared instance take the values of a freshly parsed one, such as the result of
 * SharedStorage.getUserToken. ResponseType maps each constant to the lowercase string returned by
 * getName.
 */
package com.syvanex.smash.models.data;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UserAuthentication {

    /*
    Enums
     */

    public enum Provider {
        Anonymous,
        EmailPassword
    }

    public enum ResponseType {

        identity("identity"),
        account("account");

        /*
        Variables
         */

        String name;

        /*
        Constructor
         */

        ResponseType(String string) {
            this.name = string;
        }

        /*
        Getters
         */

        public String getName() {
            return name;
        }
    }

    /*
    Variables
     */

    private String created;
    private String region;
    private String id;
    private Token token;
    private Token refreshToken;
    private String username;
    private Provider type;

    /**
     * Copies references, so both objects then share the same Token instances; a null argument
     * throws a NullPointerException.
     */
    public void update(UserAuthentication user) {
        this.created = user.created;
        this.region = user.region;
        this.id = user.id;
        this.token = user.token;
        this.refreshToken = user.refreshToken;
        this.username = user.username;
        this.type = user.type;
    }

    /*
    Getters
     */

    public String getId() {
        return id;
    }

    public Token getToken() {
        return token;
    }

    public Token getRefreshToken() {
        return refreshToken;
    }

    /**
     * Returns null until type is set by parsing, by update or by setType.
     */
    public Provider getType() {
        return type;
    }

    public void setType(Provider type) {
        this.type = type;
    }

    public String getUsername() {
        return username;
    }

    public String getRegion() {
        return region;
    }

    /*
    Inject
     */

    @Inject
    public UserAuthentication() { }

    /*
    toString
     */

    @Override
    public String toString() {
        // Includes both tokens through Token.toString.
        return "UserAuthentication{" +
                "created='" + created + '\'' +
                ", region='" + region + '\'' +
                ", id='" + id + '\'' +
                ", token=" + token +
                ", refreshToken=" + refreshToken +
                ", username='" + username + '\'' +
                ", type=" + type +
                '}';
    }

}
