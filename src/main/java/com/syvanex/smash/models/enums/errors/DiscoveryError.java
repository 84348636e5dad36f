/*
 * An exception whose nested Type lists discovery failures, each tied to a numeric code.
 */
package com.syvanex.smash.models.enums.errors;

public class DiscoveryError extends Exception {

    public enum Type {
        TimeOut(1009), Unknown(1000);

        private int code;

        Type(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private Type type;

}
