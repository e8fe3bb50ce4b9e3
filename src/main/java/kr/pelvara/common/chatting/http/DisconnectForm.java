/*
 * Immutable pair of the other party's token and client type, sent as the body of
 * ChatApi.disconnect. @Keep stops code shrinking from removing or renaming the class.
 */
package kr.pelvara.common.chatting.http;

import androidx.annotation.Keep;

@Keep
public final class DisconnectForm {
    private final String otherToken;
    private final String otherClientType;


    public final String getOtherClientType() {
        return this.otherClientType;
    }


    public final String getOtherToken() {
        return this.otherToken;
    }


    public DisconnectForm(String otherToken, String otherClientType) {
        super();
        this.otherToken = otherToken;
        this.otherClientType = otherClientType;
    }
}
