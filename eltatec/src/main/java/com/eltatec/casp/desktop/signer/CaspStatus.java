/*
 * Carries the result of a library call as an integer code plus an optional description and
 * suggestion. DY_SUCCESS (0) marks success, and every other constant names a kind of failure. The
 * static factories build the common success and generic failure cases, and
 * constructFailed(Throwable) also logs the exception through CaspLog. Instances cannot be changed
 * once built.
 */
package com.eltatec.casp.desktop.signer;

public class CaspStatus {
    private final int code;
    private final String description;
    private final String suggestion;
    /**
     * Codes run from 0 through 33 except DY_EPERMISSION_NOT_GRANTED, which is 500. Callers compare
     * getCode() with these constants.
     */
    public final static int DY_SUCCESS = 0;
    public final static int DY_EFAIL = 1;
    public final static int DY_EINVALID_ARG = 2;
    public final static int DY_ENO_ENTITY = 3;
    public final static int DY_ECOMM = 4;
    public final static int DY_EDUP = 5;
    public final static int DY_EUNKNOWN = 6;
    public final static int DY_EBUSY = 7;
    public final static int DY_ECRYPT = 8;
    public final static int DY_ESIZE = 9;
    public final static int DY_EUSERABORT = 10;
    public final static int DY_ETOUCHID_NOAVAIL = 11;
    public final static int DY_EINCORRECT_PIN = 12;
    public final static int DY_EKEYSYNC = 13;
    public final static int DY_ESTATE_CHANGED = 14;
    public final static int DY_ETIMEOUT = 15;
    public final static int DY_ELOCKED = 16;
    public final static int DY_EPROTOCOL = 17;
    public final static int DY_EINVALIDSIG = 18;
    public final static int DY_EEXPIRED = 19;
    public final static int DY_EINIT = 20;
    public final static int DY_EOS = 21;
    public final static int DY_ETOUCHID_PASSCODE_NOT_SET = 22;
    public final static int DY_ETOUCHID_NOT_ENROLLED =23;
    public final static int DY_ETOUCHID_LOCKED=24;
    public final static int DY_ESERVER_MISSING_DATA=25;
    public final static int DY_EPERMISSION_NOT_GRANTED=500;
    public final static int DY_EDISABLED=26;
    public final static int DY_EINVALID_CRED=27;
    public final static int DY_ESERVER_KEY_MISMATCH=28;
    public final static int DY_ESETTING_MISMATCH=29;
    public final static int DY_EREFRESH_REQUIRED=30;
    public final static int DY_EPOW_REQUIRED=31;
    public final static int DY_EUSER_NOT_AUTHENTICATED=32;
    public final static int DY_KEYGAURD_REQUESTED=33;

    public String getSuggestion() {
        return suggestion;
    }

    public String getDescription() {
        // Turns a null description into an empty string. getSuggestion has no such guard and
        // returns exactly what the three-argument constructor was given.
        return description != null && !description.equals("") ? description : "";
    }

    public int getCode() {
        return code;
    }

    /**
     * A description alone means a generic failure: the code is DY_EFAIL and the suggestion empty.
     */
    public CaspStatus(String description) {
        this.description = description;
        this.suggestion = "";
        this.code = DY_EFAIL;
    }

    public CaspStatus(int code, String description, String suggestion) {
        this.code = code;
        this.description = description;
        this.suggestion = suggestion;
    }

    public CaspStatus(int code, String description) {
        this.code = code;
        this.description = description;
        this.suggestion = "";
    }

    public static CaspStatus constructSucceed(){
        return new CaspStatus(DY_SUCCESS, "");
    }

    public static CaspStatus constructFailed(){
        return new CaspStatus(DY_EFAIL, "");
    }

    public static CaspStatus constructFailed(String error_message){
        return new CaspStatus(DY_EFAIL, error_message);
    }

    /**
     * The exception message becomes the description and may be null; getDescription then returns
     * an empty string. The exception is logged at ERROR level before the status is returned.
     */
    public static CaspStatus constructFailed(Throwable e){
        CaspLog.e("Casp", e.getMessage(), e);
        return new CaspStatus(DY_EFAIL, e.getMessage());
    }

    @Override
    public String toString() {
        return "CaspStatus{" +
                "code=" + code +
                ", description='" + description + '\'' +
                ", suggestion='" + suggestion + '\'' +
                '}';
    }

    /**
     * Wraps a raw numeric code with an empty description and suggestion, and does not check that
     * the number matches a defined constant.
     */
    public static CaspStatus constructByValue(int statusNumber) {
        return new CaspStatus(statusNumber, "");
    }
}
