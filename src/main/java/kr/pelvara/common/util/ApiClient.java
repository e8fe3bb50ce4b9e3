package kr.pelvara.common.util;

import kr.pelvara.common.chatting.http.ChatApi;
import kr.pelvara.common.http.RetrofitManager;

/**
 * Gives access to the chatting API.
 */
public final class ApiClient {

    /**
     * Every call goes through the shared RetrofitManager singleton, so all callers use the same
     * chatting API instance.
     */
    public static ChatApi getChattingApi() {
        return RetrofitManager.INSTANCE.getChattingApi();
    }

}
