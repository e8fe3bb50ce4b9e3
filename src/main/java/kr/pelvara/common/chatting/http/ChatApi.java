/*
 * Declares the client's HTTP calls to the chat backend as Retrofit methods. They cover accounts
 * and settings, rooms, messages of each media kind, blocking and reports, connect and disconnect,
 * server properties, payments and matching history. Retrofit builds the implementation, and each
 * method maps to one request that is sent when the returned stream is subscribed. The parameter
 * annotations decide how each argument travels: as a path segment, a query parameter, a
 * url-encoded form field, a multipart part or a converted body. A Completable carries only success
 * or error, while an Observable emits the decoded response body.
 */
package kr.pelvara.common.chatting.http;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.core.Completable;

import java.util.List;
import java.util.Map;

import kr.pelvara.common.PointProperty;
import kr.pelvara.common.VersionProperty;
import kr.pelvara.common.auth.AuthIdTokenRequest;
import kr.pelvara.common.avatar.AvatarDto;
import kr.pelvara.common.country.CountryDto;
import kr.pelvara.common.friend.MessageForm;
import kr.pelvara.common.friend.OtherUserDto;
import kr.pelvara.common.matching.MatchingHistoryDto;
import kr.pelvara.common.message.MessageBulkForm;
import kr.pelvara.common.message.MessageDto;
import kr.pelvara.common.payment.PurchaseRequest;
import kr.pelvara.common.payment.SkuItemDto;
import kr.pelvara.common.payment.SubscribeDto;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.room.RoomCountDto;
import kr.pelvara.common.room.RoomDto;
import kr.pelvara.common.safety.AttestKeyDto;
import kr.pelvara.common.safety.AttestVerifyRequest;
import kr.pelvara.common.setting.FaqDto;
import kr.pelvara.common.setting.premium.SubscribeBenefitDto;
import kr.pelvara.common.twilio.TwilioAccessTokenDto;
import kr.pelvara.common.twilio.TwilioRoomDto;
import kr.pelvara.common.twilio.TwilioRoomType;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit endpoint definitions for the chat server; single results come back as Observable and calls
 * without a body as Completable.
 */
public interface ChatApi {

    @GET("/api/v1/avatars")
    Observable<List<AvatarDto>> getAvatars();

    /**
     * The avatar id is substituted into the URL path, and this PUT sends no body.
     */
    @PUT("/api/v1/avatars/{avatarId}")
    Completable updateAvatar(@Path("avatarId") long avatarId);

    @GET("/api/v2/country/me")
    Observable<CountryDto> getCountry();

    @FormUrlEncoded
    @POST("/api/v1/rooms")
    Observable<Integer> createRoom(@Field("otherUserId") Long otherUserId);

    @GET("/api/v2/rooms/count")
    Observable<RoomCountDto> getRoomCount();

    /**
     * The room id goes in the query string, so roomId 7 requests /api/v1/rooms?roomId=7 with no
     * body.
     */
    @DELETE("/api/v1/rooms")
    Completable leaveRoom(@Query("roomId") Long roomId);

    @GET("/api/v1/ranchatusers")
    Observable<RanchatUserDto> getRanchatUser();

    @DELETE("/api/v1/ranchatusers")
    Completable deleteAccount();

    /**
     * ID 토큰 인증
     */
    @POST("/api/v1/ranchatusers/auth/token")
    Completable authenticateToken(@Body AuthIdTokenRequest form);

    /**
     * 닉네임 설정
     */
    @FormUrlEncoded
    @PUT("/api/v1/ranchatusers/nickname")
    Completable updateNickname(@Field("nickname") String nickname);

    /**
     * 검색기능 활성화 사용
     */
    @FormUrlEncoded
    @PUT("/api/v1/ranchatusers/use-search")
    Completable setUseSearch(@Field("use") boolean use);

    /**
     * 자동수락 활성화 사용
     */
    @FormUrlEncoded
    @PUT("/api/v1/ranchatusers/use-allow-room-accept")
    Completable setAllowRoomAccept(@Field("use") boolean use);

    /**
     * The boolean is sent as the form value true or false, like the other use-* toggles.
     */
    @FormUrlEncoded
    @PUT("/api/v1/ranchatusers/use-alarm")
    Completable setUseAlarm(@Field("use") boolean use);

    /**
     * 새로운 FCM 토큰 업데이트
     */
    @FormUrlEncoded
    @PUT("/api/v1/ranchatusers/fcm-token")
    Completable updateFcmToken(@Field("fcmToken") String fcmToken);

    /**
     * Retrofit URL-encodes the search text in the query string, and a null query drops the
     * parameter entirely.
     */
    @GET("/api/v1/ranchatusers/others")
    Observable<List<OtherUserDto>> searchOtherUsers(@Query("query") String query);

    /**
     * 차단
     */
    @FormUrlEncoded
    @POST("/api/v1/ranchatusers/block")
    Completable blockUser(@Field("otherUserId") Long otherUserId);

    /**
     * 차단유저 조회
     */
    @GET("/api/v1/ranchatusers/blocked")
    Observable<List<OtherUserDto>> getBlockedUsers();

    /**
     * 차단 해제
     */
    @DELETE("/api/v1/ranchatusers/blocked")
    Completable unblockUser(@Query("userId") Long otherUserId);

    /**
     * 다자간 메세지 전송
     */
    @POST("/api/v1/bulk-messages")
    Observable<List<String>> sendBulkMessages(@Body MessageBulkForm form);

    /**
     * The whole form object is handed to the configured body converter and becomes the request
     * body.
     */
    @POST("/api/v1/facetalk-message/send")
    Completable sendFaceTalkMessage(@Body FaceTalkForm form);

    @Multipart
    @POST("/api/v3/image-message/send")
    Completable sendImageMessage(@Part("fcmOtherToken") RequestBody fcmOtherToken, @Part MultipartBody.Part media, @Part("width") int width, @Part("height") int height, @Part("otherClientType") RequestBody otherClientType, @Part("roomId") Long roomId);

    /**
     * This takes the same parts as sendImageMessage plus a timeout part, and the long is converted
     * like the other non-RequestBody parts.
     */
    @Multipart
    @POST("/api/v2/image-timeout-message/send")
    Completable sendImageTimeoutMessage(@Part("fcmOtherToken") RequestBody fcmOtherToken, @Part MultipartBody.Part media, @Part("timeout") long timeout, @Part("width") int width, @Part("height") int height, @Part("otherClientType") RequestBody otherClientType, @Part("roomId") Long roomId);

    /**
     * Unlike the image, audio and video calls, the text message travels as a single converted body
     * rather than as multipart parts.
     */
    @POST("/api/v3/text-message/send")
    Completable sendTextMessage(@Body ChatForm form);
    /**
     * Only the token, the media file, the client type and the room id are sent, with no width or
     * height parts.
     */
    @Multipart
    @POST("/api/v3/audio-message/send")
    Completable sendAudioMessage(@Part("fcmOtherToken") RequestBody fcmOtherToken, @Part MultipartBody.Part media, @Part("otherClientType") RequestBody otherClientType, @Part("roomId") Long roomId);
    /**
     * Two prebuilt file parts, the video and the thumb, are sent, along with thumbWidth and
     * thumbHeight as separate converted parts.
     */
    @Multipart
    @POST("/api/v2/video-message/send")
    Completable sendVideoMessage(@Part("fcmOtherToken") RequestBody fcmOtherToken, @Part MultipartBody.Part video, @Part MultipartBody.Part thumb, @Part("thumbWidth") int thumbWidth, @Part("thumbHeight") int thumbHeight, @Part("otherClientType") RequestBody otherClientType, @Part("roomId") Long roomId);

    @POST("/api/v1/voicetalk-message/send")
    Completable sendVoiceTalkMessage(@Body VoiceTalkForm form);
    @POST("/api/v2/messages")
    Completable sendMessage(@Body MessageForm form);

    @POST("/api/v3/typing")
    Completable sendTyping(@Body TypingForm form);

    @GET("/api/v1/messages")
    Observable<List<MessageDto>> getMessages();

    /**
     * Both ids go as form fields, and a null id is omitted rather than sent as an empty value.
     */
    @FormUrlEncoded
    @POST("/api/v1/read-message")
    Completable markMessageRead(@Field("otherUserId") Long otherUserId, @Field("roomId") Long roomId);

    /**
     * Unlike the other DELETE calls here, which return Completable, this one decodes a response
     * body into a list of MessageDto.
     */
    @DELETE("/api/v1/messages")
    Observable<List<MessageDto>> deleteMessages(@Query("messageId") Long messageId);

    /**
     * 신고하기
     */
    @FormUrlEncoded
    @POST("/api/v3/report")
    Completable reportUser(@Field("otherUserId") Long otherUserId, @Field("reasonType") String reasonType, @Field("reasonDetail") String reasonDetail);

    /**
     * The whole map is handed to the body converter as the request body, so each entry becomes one
     * key and value of that body.
     */
    @POST("/api/v1/error")
    Completable reportError(@Body Map<String, String> body);

    @FormUrlEncoded
    @POST("/api/v1/feedbacks")
    Completable sendFeedback(@Field("feedback") String feedback);

    @FormUrlEncoded
    @PUT("/api/v1/rooms/allow")
    Completable allowRoom(@Field("roomId") Long roomId);

    /**
     * 채팅 연결
     */
    @POST("/api/v3/connect")
    Completable connectChat(@Body ConnectForm form);

    /**
     * 채팅 연결 해제
     * @param disconnectForm 해제정보
     */
    @POST("/api/v2/disconnect")
    Completable disconnect(@Body DisconnectForm disconnectForm);

    /**
     * 연결가능 언어권을 가져옵니다.
     * @return 연결가능 언어권
     */
    @GET("/api/v2/enable-languages")
    Observable<List<String>> getEnabledLanguages();

    /**
     * Retrofit URL-encodes roomName before inserting it, so a name containing a slash becomes %2F
     * instead of adding a path segment.
     */
    @GET("/api/v1/twilio/token/{roomName}")
    Observable<TwilioAccessTokenDto> getTwilioToken(@Path("roomName") String roomName);

    /**
     * The enum becomes a form value through Retrofit's string conversion, which falls back to the
     * value's toString.
     */
    @FormUrlEncoded
    @POST("/api/v1/twilio/rooms")
    Observable<TwilioRoomDto> createTwilioRoom(@Field("type") TwilioRoomType type);

    /**
     * This and the following property, FAQ and SKU lookups take no arguments and only decode the
     * response.
     */
    @GET("/api/v1/properties/point")
    Observable<PointProperty> getPointProperty();

    @GET("/api/v1/properties/version")
    Observable<VersionProperty> getVersionProperty();

    @GET("/api/v1/properties/attest_key")
    Observable<AttestKeyDto> getAttestKey();

    @GET("/api/v1/faqs")
    Observable<List<FaqDto>> getFaqs();

    @GET("/api/v2/payments/skunames")
    Observable<List<SkuItemDto>> getSkuNames();

    /**
     * 재화 구매 요금청구
     * @param form 상품 구매 요청정보
     */
    @POST("/api/v2/payments/charge")
    Completable chargePurchase(@Body PurchaseRequest form);

    @GET("/api/v1/payments/subscribe")
    Observable<SubscribeDto> getSubscription();

    @GET("/api/v1/payments/subscribe/benefit")
    Observable<SubscribeBenefitDto> getSubscribeBenefit();

    /**
     * 대화목록 조회
     * @return 대화목록
     */
    @GET("/api/v2/rooms")
    Observable<List<RoomDto>> getRooms();

    /**
     * 매칭 히스토리 조회
     * @return 매칭 히스토리 목록
     */
    @GET("/api/v1/matching/histories")
    Observable<List<MatchingHistoryDto>> getMatchingHistories();

    /**
     * 매칭 히스토리 확인
     */
    @POST("/api/v1/matching/histories/{id}/ack")
    Completable ackMatchingHistory(@Path("id") long matchingHistoryId);

    /**
     * This mixes a path value with a form field: otherUserId 5 and amount 100 post amount=100 to
     * /api/v1/ranchatusers/5/transfer/point.
     */
    @FormUrlEncoded
    @POST("/api/v1/ranchatusers/{otherUserId}/transfer/point")
    Completable transferPoint(@Path("otherUserId") long otherUserId, @Field("amount") int amount);

    @POST("/api/v1/ranchatusers/attest")
    Completable verifyAttest(@Body AttestVerifyRequest request);

}
