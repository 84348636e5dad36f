/*
 * Token value whose expiration and issued-at times are kept as strings. The two date getters parse
 * those strings through TextFormatterUtils.stringToDate on every call.
 */
package com.syvanex.smash.models.data;

import com.syvanex.smash.models.utils.TextFormatterUtils;

import java.util.Date;

public class Token {

    /*
    Variables
     */

    private String token;
    private String expiration;
    private String issuedAt;

    /*
    Getters
     */

    public String getToken() {
        return token;
    }

    public Date getExpirationDate() {
        return TextFormatterUtils.stringToDate(expiration);
    }

    public Date getIssuedAtDate() {
        return TextFormatterUtils.stringToDate(issuedAt);
    }

    @Override
    public String toString() {
        // Shows the stored strings as they are, not the parsed dates.
        return "Token{" +
                "token='" + token + '\'' +
                ", expiration='" + expiration + '\'' +
                ", issuedAt='" + issuedAt + '\'' +
                '}';
    }
}
