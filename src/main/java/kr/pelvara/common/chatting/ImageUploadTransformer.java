/*
 * Builds the image upload for sendImage. Applied to an already completed Completable, apply
 * ignores that upstream and returns the ChatApi call itself, so the upload becomes the whole
 * chain. It compresses the media entity when needed, reads the partner token, client type and push
 * id from SessionInfo, and picks the timed or the plain image endpoint by withTimeout.
 */
package kr.pelvara.common.chatting;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.CompletableTransformer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;
import java.util.Objects;

import kr.pelvara.common.chatting.http.ChatApi;
import kr.pelvara.common.common.SessionInfo;
import kr.pelvara.common.photo.MediaEntity;
import kr.pelvara.common.util.FileManager;

// Uploads the image, as a timed image carrying the message's timeout when requested.
final class ImageUploadTransformer implements CompletableTransformer {
    final MediaEntity mediaEntity;
    final boolean withTimeout;
    /**
     * Captured by sendImage; the message is read only for its timeout in the timed branch.
     */
    final Message message;

    ImageUploadTransformer(MediaEntity mediaEntity, boolean withTimeout, Message message) {
        this.mediaEntity = mediaEntity;
        this.withTimeout = withTimeout;
        this.message = message;
    }

    @Override
    public final CompletableSource apply(Completable upstream) {
        // Compression runs while the chain is being assembled (sendImage defers that to the
        // subscription), and is skipped when already done so a retry does not compress twice.
        if (!mediaEntity.isCompressed()) {
            mediaEntity.compress();
        }
        RequestBody.Companion requestBodyFactory = RequestBody.Companion;
        // The file is fetched after compression, so the upload carries whatever getFile returns
        // once compress has run.
        File file = mediaEntity.getFile();
        MediaType.Companion mediaTypeFactory = MediaType.Companion;
        RequestBody fileBody = requestBodyFactory.create(file, mediaTypeFactory.get("multipart/form-data"));
        // Example: withTimeout true with a message timeout of 30 calls sendImageTimeoutMessage
        // with 30; false never reads the timeout, even when one is set.
        if (withTimeout) {
            ChatApi chatApi = ChattingManager.getChattingApi(ChattingManager.instance);
            String otherToken = SessionInfo.getOtherToken();
            RequestBody tokenBody = requestBodyFactory.create(otherToken, mediaTypeFactory.get("text/plain"));
            // Both branches send the file under the "image" part name, so only the endpoint and
            // the timeout differ between them.
            MultipartBody.Part imagePart = MultipartBody.Part.Companion.createFormData("image", FileManager.generateFileName(mediaEntity.getFile()), fileBody);
            Long timeout = message.getTimeout();
            // A timed image requires the message's timeout; null throws instead of falling back to
            // the plain endpoint.
            Objects.requireNonNull(timeout);
            int width = mediaEntity.getWidth();
            int height = mediaEntity.getHeight();
            String otherClientType = SessionInfo.getOtherClientType();
            return chatApi.sendImageTimeoutMessage(tokenBody, imagePart, timeout, width, height, requestBodyFactory.create(otherClientType, mediaTypeFactory.get("text/plain")), SessionInfo.getPushId());
        }
        // Plain branch: the same token, "image" part, size and client type steps, minus the
        // timeout.
        ChatApi chatApi = ChattingManager.getChattingApi(ChattingManager.instance);
        String otherToken = SessionInfo.getOtherToken();
        RequestBody tokenBody = requestBodyFactory.create(otherToken, mediaTypeFactory.get("text/plain"));
        MultipartBody.Part imagePart = MultipartBody.Part.Companion.createFormData("image", FileManager.generateFileName(mediaEntity.getFile()), fileBody);
        int width = mediaEntity.getWidth();
        int height = mediaEntity.getHeight();
        String otherClientType = SessionInfo.getOtherClientType();
        return chatApi.sendImageMessage(tokenBody, imagePart, width, height, requestBodyFactory.create(otherClientType, mediaTypeFactory.get("text/plain")), SessionInfo.getPushId());
    }
}
