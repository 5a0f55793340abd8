// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class AuthCredInfo {
    final String username;
    final String data;

    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.username = username;
        this.data = data;
    }
}
