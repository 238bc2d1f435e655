/*
 * Lists the possible login outcomes, each paired with a user-facing message. Three of the messages
 * carry a {0} placeholder, for a day count, a user name or a minute count.
 */
package com.norberen.ud;

public enum LoginStates {

    STATE_SYSTEMNOTREADY("The Universal CMDB server is currently down."),
    STATE_MASTER_KEY_NOT_SET("The master key is not set. Please go to JMX console and set a value for the master key."),
    STATE_UI_SERVER_NOT_STARTED("Initializing.Please wait."),
    STATE_LICENSE_EXPIRED("The Universal CMDB license has expired."),
    STATE_LOGIN_RESTRICTED_BY_LICENSES("Login is restricted because your active license(s) are not eligible."),
    STATE_LICENSE_ERROR("License file is broken or does not exists."),
    STATE_OUT_OF_COMPLIANCE("The license status is non-compliant."),
    /**
     * Before this text is shown, {0} here must be replaced with the number of days left.
     */
    STATE_LICENSE_WARNING("The Universal CMDB license will expire in fewer than {0} days."),
    STATE_EXECCEED_MAX_NUMBER_OF_SESSIONS("User {0} has exceeded the maximum number of login sessions."),
    STATE_NOT_AUTHORIZED_TO_INTERFACE("You are not authorized to access the UCMDB user interface."),
    STATE_NOT_AUTHORIZED_TO_ANY_MODULES("You are not authorized to access any of the UCMDB user interface modules."),
    STATE_LOCKED("This user is locked out for another {0} minutes due to several failed attempts."),
    STATE_LOGIN_FAILS("Authentication failed."),
    STATE_CHANGE_PASS("This user need to change password"),
    STATE_SUCCESS("Login Success."),
    STATE_FAILED("Login Failed.");

    /**
     * Not final. Each constant is a single shared instance, so any change made through setMessage
     * is seen by every later caller of getMessage on that state.
     */
    private String message;

    LoginStates(String value) {
        this.message = value;
    }

    String getMessage() {
        return message;
    }

    void setMessage(String value) {
        this.message = value;
    }
}
