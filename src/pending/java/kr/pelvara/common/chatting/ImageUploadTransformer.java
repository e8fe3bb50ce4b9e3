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
import kr.pelvara.common.common.UserContext;
import kr.pelvara.common.photo.MediaEntity;
import kr.pelvara.common.util.FileManager;

// Uploads the image, attaching the message id when requested.
final class ImageUploadTransformer implements CompletableTransformer {
    final MediaEntity mediaEntity;
    final boolean withMessageId;
    final Message message;

    ImageUploadTransformer(MediaEntity mediaEntity, boolean withMessageId, Message message) {
        this.mediaEntity = mediaEntity;
        this.withMessageId = withMessageId;
        this.message = message;
    }

    @Override
    public final CompletableSource apply(Completable upstream) {
        // Compression runs while the chain is being assembled on the calling thread, before
        // subscription, and is skipped when already done so a retry does not compress twice.
        if (!mediaEntity.isCompressed()) {
            mediaEntity.compress();
        }
        RequestBody.Companion requestBodyFactory = RequestBody.Companion;
        // The file is read after compression, so the upload and its generated name use the
        // compressed file.
        File file = mediaEntity.getFile();
        MediaType.Companion mediaTypeFactory = MediaType.Companion;
        RequestBody fileBody = requestBodyFactory.create(file, mediaTypeFactory.a("multipart/form-data"));
        if (withMessageId) {
            ChatApi chatApi = ChattingManager.getChattingApi(ChattingManager.instance);
            String otherToken = UserContext.getOtherToken();
            RequestBody tokenBody = requestBodyFactory.create(otherToken, mediaTypeFactory.a("text/plain"));
            MultipartBody.Part imagePart = MultipartBody.Part.Companion.createFormData("image", FileManager.generateFileName(mediaEntity.getFile()), fileBody);
            Long id = message.getId();
            // Sending with an id requires the message to already have one; null throws instead of
            // falling back to the plain endpoint.
            Objects.requireNonNull(id);
            long messageId = id;
            int width = mediaEntity.getWidth();
            int height = mediaEntity.getHeight();
            String otherClientType = UserContext.getOtherClientType();
            return chatApi.sendImageMessageWithId(tokenBody, imagePart, messageId, width, height, requestBodyFactory.create(otherClientType, mediaTypeFactory.a("text/plain")), UserContext.getPushId());
        }
        ChatApi chatApi = ChattingManager.getChattingApi(ChattingManager.instance);
        String otherToken = UserContext.getOtherToken();
        RequestBody tokenBody = requestBodyFactory.create(otherToken, mediaTypeFactory.a("text/plain"));
        MultipartBody.Part imagePart = MultipartBody.Part.Companion.createFormData("image", FileManager.generateFileName(mediaEntity.getFile()), fileBody);
        int width = mediaEntity.getWidth();
        int height = mediaEntity.getHeight();
        String otherClientType = UserContext.getOtherClientType();
        return chatApi.sendImageMessage(tokenBody, imagePart, width, height, requestBodyFactory.create(otherClientType, mediaTypeFactory.a("text/plain")), UserContext.getPushId());
    }
}
