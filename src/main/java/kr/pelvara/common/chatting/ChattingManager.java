/*
 * Turns a Message into a request to the chat server and tracks the outcome on that Message. Each
 * send method first runs hasPartner, reads the partner token, client type and push id from
 * SessionInfo, builds a form or multipart body, fetches ChatApi through fetchChattingApi, and
 * hands the resulting Completable to CompletableExtensionsKt.process with a matching pair of
 * success and error callbacks. Those callbacks update the Message's progress, error and send time
 * before calling the caller's functions. The $default methods let callers omit trailing arguments
 * by bit mask.
 */
package kr.pelvara.common.chatting;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.rxjava3.core.Completable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;
import java.util.Objects;

import kr.pelvara.common.StringRes;
import kr.pelvara.common.chatting.http.ChatApi;
import kr.pelvara.common.chatting.http.ChatForm;
import kr.pelvara.common.chatting.http.FaceTalkForm;
import kr.pelvara.common.chatting.http.TypingForm;
import kr.pelvara.common.chatting.http.VoiceTalkForm;
import kr.pelvara.common.common.SessionInfo;
import kr.pelvara.common.http.RetrofitManager;
import kr.pelvara.common.photo.MediaEntity;
import kr.pelvara.common.util.CompletableExtensionsKt;
import kr.pelvara.common.util.FileManager;
import kr.pelvara.common.util.PhoneValidator;

/**
 * Process-wide singleton that sends chat, typing, read and media messages to the current chat
 * partner held in SessionInfo.
 */
public final class ChattingManager {
    public static final ChattingManager instance = new ChattingManager();
    /**
     * Set to the API returned by each fetchChattingApi call, under the instance lock.
     */
    private static ChatApi chattingApi;

    private ChattingManager() {
    }

    /**
     * Static bridge to the private fetchChattingApi, used by ImageUploadTransformer, which cannot
     * call the private method directly.
     */
    public static final ChatApi getChattingApi(ChattingManager manager) {
        return manager.fetchChattingApi();
    }

    /**
     * Asks RetrofitManager for the API on every call rather than reusing the stored field, so each
     * request uses whatever RetrofitManager returns at that moment; the lock covers the fetch and
     * the field write together.
     */
    private final ChatApi fetchChattingApi() {
        synchronized (this) {
            ChatApi instance = RetrofitManager.INSTANCE.getChattingApi();
            chattingApi = instance;
            return instance;
        }
    }

    /**
     * Default-argument bridge: bit 4 of mask means withTimeout was omitted and becomes false.
     */
    public static void sendImage$default(ChattingManager manager, Context context, Message message, boolean withTimeout,
            Function0 onSuccess, Function0 onError, int mask, Object marker) {
        // For example, mask 4 with withTimeout true still sends a plain image, while mask 0 keeps
        // the passed value; other bits are ignored.
        manager.sendImage(context, message, (mask & 4) != 0 ? false : withTimeout, onSuccess, onError);
    }

    public static void sendChat$default(ChattingManager manager, Context context, Message message, String targetToken,
            String targetClientType, Function0 onSuccess, Function0 onError, int mask, Object marker) {
        // Bit 4 clears targetToken and bit 8 clears targetClientType to null; mask 12 clears both,
        // so sendChat treats the message as having no target and attaches the session push id.
        manager.sendChat(context, message, (mask & 4) != 0 ? null : targetToken, (mask & 8) != 0 ? null : targetClientType,
                onSuccess, onError);
    }

    // Shows an error dialog and returns false when there is no chat partner token.
    private final boolean hasPartner(Context context) {
        CharSequence otherToken = SessionInfo.getOtherToken();
        // Only a null or zero-length token counts as missing; a token of one space passes this
        // check.
        if (otherToken == null || otherToken.length() == 0) {
            // The confirm button has no listener, so tapping it only dismisses the dialog; the
            // caller's failure handling runs right after show returns.
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(StringRes.errorTitle))
                    .setMessage(context.getString(StringRes.errorMessage))
                    .setPositiveButton(context.getString(StringRes.confirm), null)
                    .show();
            return false;
        } else {
            return true;
        }
    }

    public final void sendTyping(Context context, String message) {
        // Typing skips hasPartner: with no token it does nothing and shows no dialog, and an empty
        // token is still sent.
        if (SessionInfo.getOtherToken() != null) {
            ChatApi chatApi = instance.fetchChattingApi();
            String otherToken = SessionInfo.getOtherToken();
            String otherClientType = SessionInfo.getOtherClientType();
            Long pushId = SessionInfo.getPushId();
            Long otherUserId = SessionInfo.getOtherUserId();
            // The partner user id is unboxed, so a null id from SessionInfo throws here rather than
            // on the server.
            Completable sendTyping = chatApi.sendTyping(new TypingForm(otherToken, otherClientType, pushId, otherUserId, message));
            // Null callbacks are passed, so nothing here reacts to a typing request's result.
            CompletableExtensionsKt.process(sendTyping, context, null, null);
        }
    }

    public final void sendRead(Context context) {
        // Neither the partner token nor hasPartner is checked; the partner user id and push id go
        // to the API straight from SessionInfo.
        Completable markMessageRead = fetchChattingApi().markMessageRead(SessionInfo.getOtherUserId(), SessionInfo.getPushId());
        CompletableExtensionsKt.process(markMessageRead, context, null, null);
    }

    public final void sendAudio(Context context, Message message, Function0<Unit> onSuccess, Function0<Unit> onError) {
        // Every send method repeats this path: with no partner, the dialog appears, the message is
        // marked not in progress and failed, and onError runs synchronously before any request is
        // built.
        if (!hasPartner(context)) {
            message.setProgress(false);
            message.setError(true);
            onError.invoke();
            return;
        }
        MediaEntity mediaEntity = message.getMediaEntity();
        // Audio needs a media entity; without one this throws NullPointerException after the
        // partner check, and neither callback runs.
        Objects.requireNonNull(mediaEntity);
        File file = new File(mediaEntity.getPath());
        RequestBody.Companion requestBodyFactory = RequestBody.Companion;
        MediaType.Companion mediaTypeFactory = MediaType.Companion;
        // The file at the entity's path is read when OkHttp writes the body, not here, so a
        // missing file fails the upload rather than this call.
        RequestBody fileBody = requestBodyFactory.create(file, mediaTypeFactory.get("multipart/form-data"));
        ChatApi chatApi = instance.fetchChattingApi();
        String otherToken = SessionInfo.getOtherToken();
        RequestBody tokenBody = requestBodyFactory.create(otherToken, mediaTypeFactory.get("text/plain"));
        MultipartBody.Part.Companion partFactory = MultipartBody.Part.Companion;
        // The media file goes up as the "audio" part through the audio endpoint.
        MultipartBody.Part audioPart = partFactory.createFormData("audio", FileManager.generateFileName(file), fileBody);
        String otherClientType = SessionInfo.getOtherClientType();
        Completable sendAudioMessage = chatApi.sendAudioMessage(tokenBody, audioPart, requestBodyFactory.create(otherClientType, mediaTypeFactory.get("text/plain")), SessionInfo.getPushId());
        CompletableExtensionsKt.process(sendAudioMessage, context, new AudioSuccess(message, onSuccess), new AudioError(message, onError));
    }

    public final void sendFaceTalk(Context context, Message message, Function0<Unit> onSuccess, Function0<Unit> onError) {
        if (!hasPartner(context)) {
            message.setProgress(false);
            message.setError(true);
            onError.invoke();
            return;
        }
        String otherToken = SessionInfo.getOtherToken();
        String twilioRoomName = message.getTwilioRoomName();
        // Face talk sends only the room name from the message; a null name throws here, outside
        // the Completable, so FaceTalkError and onError never run.
        Objects.requireNonNull(twilioRoomName);
        String otherClientType = SessionInfo.getOtherClientType();
        Completable sendFaceTalkMessage = instance.fetchChattingApi().sendFaceTalkMessage(new FaceTalkForm(otherToken, twilioRoomName, otherClientType, SessionInfo.getPushId()));
        CompletableExtensionsKt.process(sendFaceTalkMessage, context, new FaceTalkSuccess(message, onSuccess), new FaceTalkError(message, onError));
    }

    public final void sendImage(Context context, Message message, boolean withTimeout, Function0<Unit> onSuccess, Function0<Unit> onError) {
        if (!hasPartner(context)) {
            message.setProgress(false);
            message.setError(true);
            onError.invoke();
            return;
        }
        MediaEntity mediaEntity = message.getMediaEntity();
        // A null media entity throws here; otherwise the entity is captured by the transformer,
        // which may call compress on it.
        Objects.requireNonNull(mediaEntity);
        // Deferred, so the transformer's compression and upload are built when process subscribes,
        // off the caller's thread, and their failures reach ImageError.
        Completable imageCompletable = Completable.defer(() -> Completable.complete().compose(new ImageUploadTransformer(mediaEntity, withTimeout, message)));
        CompletableExtensionsKt.process(imageCompletable, context, new ImageSuccess(message, onSuccess), new ImageError(message, onError));
    }

    public final void sendChat(Context context, Message message, String targetToken, String targetClientType, Function0<Unit> onSuccess, Function0<Unit> onError) {
        if (!hasPartner(context)) {
            message.setProgress(false);
            message.setError(true);
            onError.invoke();
            return;
        }
        String otherToken = SessionInfo.getOtherToken();
        // An explicit targetToken takes precedence over the partner's token, and orDefault
        // receives both.
        String token = PhoneValidator.orDefault(targetToken, otherToken);
        String content = message.getContent();
        // A message without text content throws here before any request, and ChatError is not
        // called.
        Objects.requireNonNull(content);
        String otherClientType = SessionInfo.getOtherClientType();
        String clientType = PhoneValidator.orDefault(targetClientType, otherClientType);
        // Push id goes only to the session partner: a non-blank targetToken such as "t1" sends
        // null, while null, "" or "  " send SessionInfo's push id.
        Long pushId = (targetToken == null || StringsKt.isBlank(targetToken)) ? SessionInfo.getPushId() : null;
        Completable sendTextMessage = instance.fetchChattingApi().sendTextMessage(new ChatForm(token, content, clientType, pushId));
        // targetToken also goes to ChatSuccess, which applies the same blank test to decide
        // whether to cache the message.
        CompletableExtensionsKt.process(sendTextMessage, context, new ChatSuccess(message, onSuccess, targetToken), new ChatError(message, onError));
    }

    public final void sendVideo(Context context, Message message, Function0<Unit> onSuccess, Function0<Unit> onError) {
        if (!hasPartner(context)) {
            message.setProgress(false);
            message.setError(true);
            onError.invoke();
            return;
        }
        MediaEntity mediaEntity = message.getMediaEntity();
        RequestBody.Companion requestBodyFactory = RequestBody.Companion;
        Objects.requireNonNull(mediaEntity);
        MediaType.Companion mediaTypeFactory = MediaType.Companion;
        // Both bodies read their files from the entity only when the request is written, so the
        // video and its thumbnail must still exist at upload time.
        RequestBody videoBody = requestBodyFactory.create(mediaEntity.getFile(), mediaTypeFactory.get("multipart/form-data"));
        RequestBody thumbBody = requestBodyFactory.create(mediaEntity.getThumbFile(), mediaTypeFactory.get("multipart/form-data"));
        ChatApi chatApi = instance.fetchChattingApi();
        String otherToken = SessionInfo.getOtherToken();
        RequestBody tokenBody = requestBodyFactory.create(otherToken, mediaTypeFactory.get("text/plain"));
        MultipartBody.Part.Companion partFactory = MultipartBody.Part.Companion;
        // Video and thumbnail go as the "video" and "thumbImage" parts, each named by
        // FileManager.generateFileName from its own file.
        MultipartBody.Part videoPart = partFactory.createFormData("video", FileManager.generateFileName(mediaEntity.getFile()), videoBody);
        MultipartBody.Part thumbPart = partFactory.createFormData("thumbImage", FileManager.generateFileName(mediaEntity.getThumbFile()), thumbBody);
        int width = mediaEntity.getWidth();
        int height = mediaEntity.getHeight();
        String otherClientType = SessionInfo.getOtherClientType();
        Completable sendVideoMessage = chatApi.sendVideoMessage(tokenBody, videoPart, thumbPart, width, height, requestBodyFactory.create(otherClientType, mediaTypeFactory.get("text/plain")), SessionInfo.getPushId());
        CompletableExtensionsKt.process(sendVideoMessage, context, new VideoSuccess(message, onSuccess), new VideoError(message, onError));
    }

    public final void sendVoice(Context context, Message message, Function0<Unit> onSuccess, Function0<Unit> onError) {
        if (!hasPartner(context)) {
            message.setProgress(false);
            message.setError(true);
            onError.invoke();
            return;
        }
        String otherToken = SessionInfo.getOtherToken();
        String twilioRoomName = message.getTwilioRoomName();
        // Voice talk mirrors sendFaceTalk with its own form and endpoint; a null room name throws
        // before any request and before VoiceError could run.
        Objects.requireNonNull(twilioRoomName);
        String otherClientType = SessionInfo.getOtherClientType();
        Completable sendVoiceTalkMessage = instance.fetchChattingApi().sendVoiceTalkMessage(new VoiceTalkForm(otherToken, twilioRoomName, otherClientType, SessionInfo.getPushId()));
        CompletableExtensionsKt.process(sendVoiceTalkMessage, context, new VoiceSuccess(message, onSuccess), new VoiceError(message, onError));
    }
}
