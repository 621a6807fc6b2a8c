/*
 * Uploads a list of selected images one after another, either to an OSS bucket using a token or as
 * multipart form posts to a server URL, and reports each step as an UploadEvent in an RxJava
 * Flowable. The entry points upload and uploadToUrl first write the image list, target and
 * thumbnail flag into the helper's fields, then build the stream. The stream's callbacks read
 * those fields again while it runs, so starting a new upload before the last stream ends also
 * changes the old one. When an image succeeds, compressToBase64 can add a small JPEG thumbnail as
 * Base64. Progress events are thinned by distinctUntilChanged to at most one per tenth of each
 * file.
 */
package com.valletix.appteacher.web;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.jalrorix.commonlib.activity.AbsFoundationActivity;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.event.OssEvent;
import com.jalrorix.commonlib.model.NetResponse;
import com.jalrorix.commonlib.model.OssToken;
import com.jalrorix.imageselector.ImageSelectorActivity.Result;
import com.jalrorix.tools.OssUploadUtil;
import com.jalrorix.util.ImageUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Utils;
import com.jalrorix.util.network.ProgressRequestBody;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;

/**
 * 上传图片帮助类
 */

public class ImgUploadHelper {
    /**
     * Every field is public and shared by the upload streams, which read it while they run rather
     * than when they are built.
     */
    public AbsFoundationActivity activity;
    public String objId;
    public boolean generateThumbnail;
    public UploadListener listener;
    public String uploadUrl;
    public List<Result> images;
    /**
     * maxWidth and maxHeight bound only the thumbnail made by compressToBase64; the upload itself
     * sends the file at image.path as it is.
     */
    public int maxWidth;
    public int maxHeight;
    public String ossDir;
    /**
     * When set, upload prefers OSS over uploadUrl, and each image gets its own clone of this
     * token.
     */
    public OssToken ossToken;
    public UploadCallback callback;

    /**
     * Sets up a server upload: upload posts to uploadUrl unless an ossToken is assigned later.
     */
    public ImgUploadHelper(AbsFunctionActivity activity, String objId, int maxWidth, int maxHeight, String uploadUrl, UploadListener listener) {
        this.activity = activity;
        this.objId = objId;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.uploadUrl = uploadUrl;
        this.generateThumbnail = true;
        this.listener = listener;
    }

    /**
     * Sets up an OSS upload; uploadUrl stays null, so upload takes the OSS path while ossToken is
     * non-null.
     */
    public ImgUploadHelper(AbsFunctionActivity activity, String objId, String ossDir, int maxWidth, int maxHeight, OssToken ossToken, UploadCallback callback) {
        this.activity = activity;
        this.objId = objId;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.ossDir = ossDir;
        this.ossToken = ossToken;
        this.generateThumbnail = true;
        this.callback = callback;
    }

    /**
     * Sends the images to the given URL without thumbnails, so each success yields a type -1 event
     * holding only the server response. This also replaces uploadUrl for later upload calls.
     */
    public Flowable<UploadEvent> uploadToUrl(String url, List<Result> images) {
        this.uploadUrl = url;
        generateThumbnail = false;
        this.images = images;
        return uploadToServer();
    }

    /**
     * Chooses the target at call time: ossToken first, then a non-empty uploadUrl, else a stream
     * that fails at once with UploadException. Turning thumbnails back on here undoes what
     * uploadToUrl set.
     */
    public Flowable<UploadEvent> upload(List<Result> images) {
        generateThumbnail = true;
        this.images = images;
        if (ossToken != null) {
            return uploadToOss(ossToken);
        } else if (!TextUtils.isEmpty(uploadUrl)) {
            return uploadToServer();
        } else {
            return Flowable.error(new UploadException("未获取上传地址"));
        }
    }

    private Flowable<UploadEvent> uploadToOss(final OssToken ossToken) {
        // range and concatMap upload one image at a time, in order; image n+1 starts only after
        // image n's OSS stream completes, and an error stops the rest. The count is fixed here,
        // but images.get runs later against whatever list the field holds then.
        return Flowable.range(0, images.size())
                .concatMap(new Function<Integer, Flowable<UploadEvent>>() {
                    @Override
                    public Flowable<UploadEvent> apply(@NonNull final Integer index) throws Exception {
                        final Result image = images.get(index);
                        // Cloning leaves the shared token unchanged, so the key suffix below does
                        // not pile up across images; for example, base key dir and index 2 give
                        // dir/<formatted time>_2.jpg.
                        OssToken token = ossToken.clone();
                        token.objectKey = token.objectKey + "/" + Utils.formatCurrentTime() + "_" + index + ".jpg";
                        token.uploadFile = new File(image.path);
                        return OssUploadUtil.getOssObservable(activity, token).map(new Function<OssEvent, UploadEvent>() {
                            @Override
                            public UploadEvent apply(@NonNull OssEvent event) throws Exception {
                                // Progress maps to a type 0 event; any other OSS event is treated
                                // as completion of this image.
                                if (event.type == OssEvent.OssEventType.PROGRESS) {
                                    return new UploadEvent(index, images.size(), event.current, event.total);
                                } else {
                                    if (generateThumbnail) {
                                        // The thumbnail is made on the thread that delivers the
                                        // OSS event, and it is null if compressToBase64 fails.
                                        String data = compressToBase64(image.path, maxWidth, maxHeight);
                                        return new UploadEvent(objId, index, data, event.objectKey, image);
                                    } else {
                                        return new UploadEvent(index);
                                    }
                                }
                            }
                        }).distinctUntilChanged(new Function<UploadEvent, Integer>() {
                            @Override
                            public Integer apply(@NonNull UploadEvent uploadEvent) throws Exception {
                                // The key turns progress into a tenth bucket: current 350 of total
                                // 1000 gives 3500/1000 = 3, so only the first event of each bucket
                                // 0..10 passes. Completion types are negative and never equal a
                                // bucket. Because this filter sits inside concatMap, it restarts
                                // for each image. A total of 0 makes the long division throw
                                // ArithmeticException, which fails the stream.
                                if (uploadEvent.type == 0) {
                                    return (int) (uploadEvent.current * 10L / uploadEvent.total);
                                } else {
                                    return uploadEvent.type;
                                }
                            }
                        });
                    }
                });
    }

    /**
     * All uploads run inside subscribe, so the work happens on the subscribing thread. Retrofit's
     * execute blocks, so the subscription must run off the main thread. BUFFER keeps progress
     * events that the downstream has not requested yet.
     */
    private Flowable<UploadEvent> uploadToServer() {
        return Flowable.create(new FlowableOnSubscribe<UploadEvent>() {
            @Override
            public void subscribe(@NonNull final FlowableEmitter<UploadEvent> emitter) throws Exception {
                // The loop also stops once the subscriber cancels, and each image is posted only
                // after the previous response has been handled.
                for (int i = 0; i < images.size() && !emitter.isCancelled(); i++) {
                    final int index = i;
                    Result image = images.get(index);
                    MultipartBody multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("imgfile", "image.jpg", RequestBody.create(MediaType.parse("image/*"), new File(image.path)))
                            .build();
                    // ProgressRequestBody calls this while the body is written, so progress events
                    // are emitted from inside execute below.
                    ProgressRequestBody.Listener listener1 = new ProgressRequestBody.Listener() {
                        @Override
                        public void onProgress(long current, long total) {
                            emitter.onNext(new UploadEvent(index, images.size(), current, total));
                        }
                    };
                    ProgressRequestBody progressRequestBody = new ProgressRequestBody(multipartBody, listener1);
                    // Stays null when execute throws. On a cancelled stream the null branch below
                    // is then skipped too, and the loop condition ends the loop.
                    Response<NetResponse> response = null;
                    try {
                        response = ApiHandler.getBaseApi(activity).uploadFile(uploadUrl, progressRequestBody).execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Every failure path emits onError and breaks only when the stream is not
                        // cancelled, so a cancelled subscriber gets no error.
                        if (!emitter.isCancelled()) {
                            emitter.onError(new UploadException(e.getMessage()));
                            break;
                        }
                    }
                    if (response == null) {
                        if (!emitter.isCancelled()) {
                            emitter.onError(new UploadException("返回结果为空"));
                            break;
                        }
                    } else if (!response.isSuccessful()) {
                        if (!emitter.isCancelled()) {
                            emitter.onError(new UploadException("返回结果失败"));
                            break;
                        }
                    } else {
                        if (response.body() == null) {
                            if (!emitter.isCancelled()) {
                                emitter.onError(new UploadException("返回结果为空"));
                                break;
                            }
                        } else if (response.body().errcode == 1002) {
                            if (!emitter.isCancelled()) {
                                emitter.onError(new UploadException("need login"));
                                break;
                            }
                        } else if (response.body().errcode != 0) {
                            if (!emitter.isCancelled()) {
                                emitter.onError(new UploadException(response.body().errmsg));
                                break;
                            }
                        } else {
                            // Success yields type -2 with thumbnail and response, or type -1 with
                            // only the response when thumbnails are off.
                            if (generateThumbnail) {
                                String data = compressToBase64(image.path, maxWidth, maxHeight);
                                emitter.onNext(new UploadEvent(objId, i, data, response.body(), image));
                            } else {
                                emitter.onNext(new UploadEvent(i, response.body()));
                            }
                        }
                    }
                }
                // Also reached after a break; once onError has been emitted, the emitter ignores
                // this onComplete.
                emitter.onComplete();
            }
        }, BackpressureStrategy.BUFFER).distinctUntilChanged(new Function<UploadEvent, Integer>() {
            @Override
            public Integer apply(@NonNull UploadEvent uploadEvent) throws Exception {
                // Same tenth-bucket filter as the OSS path, but applied once to the whole stream.
                // A completion event always separates one image's progress from the next, so each
                // image's first bucket still passes.
                if (uploadEvent.type == 0) {
                    return (int) (uploadEvent.current * 10L / uploadEvent.total);
                } else {
                    return uploadEvent.type;
                }
            }
        });
    }

    /**
     * Decodes the file with ImageUtil.decodeSampledBitmapFromFile, passes it through zoomBitmap
     * with the same bounds, and encodes it as JPEG at quality 70 in Base64 with no line breaks.
     * Any exception, such as a file that cannot be decoded, is printed and null is returned.
     */
    public String compressToBase64(String path, int maxWidth, int maxHeight) {
        try {
            Bitmap bitmap = ImageUtil.decodeSampledBitmapFromFile(path, maxWidth, maxHeight);
            bitmap = ImageUtil.zoomBitmap(bitmap, maxWidth, maxHeight, false);
            Logger.d("thumbnail: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            byte[] bytes = baos.toByteArray();
            Logger.d("length: " + bytes.length);
            String base64Data = Base64.encodeToString(bytes, Base64.NO_WRAP);
            // Recycled only after its bytes are in baos, since recycle frees the pixels.
            bitmap.recycle();
            baos.close();
            return base64Data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * One upload step. Each constructor fixes type to a single value and fills only its own
     * fields, so the type tells which fields hold data; uploadSize is set only for progress
     * events.
     */
    public static class UploadEvent {
        int type;//0进度，-1完成，-2上传成功（含缩略图），-3 OSS上传成功（含缩略图），-4 OSS上传完成
        int index;
        int uploadSize;
        long current;
        long total;
        NetResponse netResponse;
        String base64Data;
        Result result;
        String objId;
        String objectKey;

        @Override
        public String toString() {
            return "UploadEvent{" +
                    "objId='" + objId + '\'' +
                    ", type=" + type +
                    ", index=" + index +
                    ", uploadSize=" + uploadSize +
                    ", current=" + current +
                    ", total=" + total +
                    ", netResponse=" + netResponse +
                    ", base64Data='" + base64Data + '\'' +
                    ", result=" + result +
                    '}';
        }

        /**
         * Progress of image index out of uploadSize images, with current and total as reported by
         * the uploader.
         */
        UploadEvent(int index, int uploadSize, long current, long total) {
            this.type = 0;
            this.index = index;
            this.current = current;
            this.total = total;
            this.uploadSize = uploadSize;
        }

        /**
         * Server success without a thumbnail.
         */
        UploadEvent(int index, NetResponse netResponse) {
            this.index = index;
            this.type = -1;
            this.netResponse = netResponse;
        }

        /**
         * OSS success without a thumbnail; it carries no object key.
         */
        UploadEvent(int index) {
            this.index = index;
            this.type = -4;
        }

        /**
         * OSS success with a thumbnail; objectKey is the key reported by the OSS event.
         */
        UploadEvent(String objId, int index, String base64Data, String objectKey, Result result) {
            this.type = -3;
            this.index = index;
            this.objId = objId;
            this.objectKey = objectKey;
            this.base64Data = base64Data;
            this.result = result;
        }

        /**
         * Server success with a thumbnail and the parsed response body.
         */
        UploadEvent(String objId, int index, String base64Data, NetResponse netResponse, Result result) {
            this.type = -2;
            this.index = index;
            this.objId = objId;
            this.base64Data = base64Data;
            this.netResponse = netResponse;
            this.result = result;
        }
    }

    /**
     * Unchecked, so it can be passed to onError and Flowable.error. The constructor is
     * package-private, so only this package creates it.
     */
    public static class UploadException extends RuntimeException {
        UploadException(String msg) {
            super(msg);
        }
    }

    /**
     * Takes the object id, OSS key, thumbnail and original-file details of one upload.
     */
    public interface UploadListener {
        void onUploadDone(String objId, String ossObjectKey, String thumbnail, String originUrl, String originName, String originPath, String originPicList, String secondPicList);
    }

    /**
     * Same details as UploadListener, plus the image index, total count and current progress.
     */
    public interface UploadCallback {
        void onUploadSuccess(String objId, String ossObjectKey, String thumbnail, String originUrl, String originName, String originPath, String originPicList, String secondPicList, int index, int total, long current);
    }
}
