/*
 * Uploads files to Alibaba Cloud object storage in steps chained through callbacks. It asks the
 * app's server for a temporary STS token and for a target bucket and object key, then builds an
 * OSS client over HTTPS from that token. It then either puts a whole file or appends to an object.
 * An append whose file name matches the last recorded upload sends only the bytes past the offset
 * kept in Business, and AppendUploadCallback updates that offset after a success. The server
 * requests are bound to a lifecycle through an AutoDispose converter. uploadJpg starts the chain
 * by requesting a jpg file name and passes the reply to OssUploadCallback together with the path
 * and callbacks.
 */
package app.text;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.lorrotor.homgar.HomgarApp;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.AliTokenBean;
import com.lorrotor.homgar.bean.AliossFileNameBean;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import app.base.BaseView;
import app.device.CallbackAdapter;
import app.device.CallbackDispatcher;
import app.device.SharedCallback;
import app.helpers.AppUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import com.uber.autodispose.AutoDisposeConverter;
import com.uber.autodispose.ObservableSubscribeProxy;
import kotlin.text.StringsKt;

public final class OssUploadHelper {
    public static final OssUploadHelper instance = new OssUploadHelper();
    public static final String tag;

    static {
        String simpleName = instance.getClass().getSimpleName();
        tag = simpleName;
    }

    /**
     * The token request is authorised with the current session token from Business. Its result and
     * error reach onSuccess and onError through the subscription, which is bound to converter.
     */
    public static final void fetchAliyunToken(OssUploadHelper helper, AutoDisposeConverter converter, Function1<? super AliTokenBean, Unit> onSuccess, Function1<? super Throwable, Unit> onError) {
        Business business = Business.INSTANCE;
        ObservableSubscribeProxy subscription = (ObservableSubscribeProxy) BaseObservableKt.configuration(ServiceGenerator.INSTANCE.createHomgarService(business.getMToken()).aliyunTokens()).as(converter);
        subscription.subscribe(new CallbackDispatcher(onSuccess, 21), new CallbackAdapter(onError, 16));
    }

    public static final OSSClient createOssClient(OssUploadHelper helper, AliTokenBean aliTokenBean) {
        String accessToken = aliTokenBean.getAccessKeyId();
        String secretToken = aliTokenBean.getAccessKeySecret();
        String card = aliTokenBean.getSecurityToken();
        // The client signs requests with the temporary key pair plus the security token returned
        // by the token request.
        OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessToken, secretToken, card);
        ClientConfiguration configuration = new ClientConfiguration();
        String endPoint;
        if (StringsKt.startsWith(aliTokenBean.getEndPoint(), "http://", false)) {
            endPoint = StringsKt.replace(aliTokenBean.getEndPoint(), "http://", "https://", false);
        } else if (StringsKt.startsWith(aliTokenBean.getEndPoint(), "https://", false)) {
            endPoint = aliTokenBean.getEndPoint();
        } else {
            endPoint = AppUtils.newBuilderWith("https://").append(aliTokenBean.getEndPoint()).toString();
        }
        HomgarApp.Companion companion = HomgarApp.Companion;
        return new OSSClient(companion.getContext(), endPoint, credentialProvider, configuration);
    }

    /**
     * Uploads the whole file at filePath to the bucket and key chosen by the server, and
     * OssPutObjectCallback receives the outcome.
     */
    public static final void putObject(OssUploadHelper helper, OSSClient ossClient, AliossFileNameBean fileNameBean, String filePath, Function1<? super String, Unit> onSuccess, Function1<? super Throwable, Unit> onError) {
        PutObjectRequest putObjectRequest = new PutObjectRequest(fileNameBean.getBucketName(), fileNameBean.getObjectKey(), filePath);
        ossClient.asyncPutObject(putObjectRequest, new OssPutObjectCallback(fileNameBean, onSuccess, onError));
    }

    public static final void appendObject(OssUploadHelper helper, OSSClient ossClient, AliossFileNameBean fileNameBean, String filePath, String fileName, boolean updateBusiness, Function1<? super String, Unit> onSuccess, Function1<? super Throwable, Unit> onError) {
        try {
            Business business = Business.INSTANCE;
            AppendObjectRequest objectRequest;
            // The name is compared with the one stored by the last successful append made with
            // updateBusiness set. A match resumes the upload, and any other name starts from 0.
            if (Intrinsics.areEqual(fileName, business.getFileName())) {
                // Same file as the last upload: append only the bytes after the stored position
                FileInputStream fileInputStream = new FileInputStream(new File(filePath));
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(4096);
                byte[] buffer = new byte[4096];
                // For example, a stored position of 1000 on a 1500-byte file leaves 500 bytes to
                // read and send.
                fileInputStream.skip(business.getNextPosition());
                while (true) {
                    int read = fileInputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    byteArrayOutputStream.write(buffer, 0, read);
                }
                fileInputStream.close();
                byteArrayOutputStream.close();
                // The whole remaining part of the file is held in memory as a single byte array.
                objectRequest = new AppendObjectRequest(fileNameBean.getBucketName(), fileNameBean.getObjectKey(), byteArrayOutputStream.toByteArray());
                ObjectMetadata metadata = new ObjectMetadata();
                metadata.setContentType("text/plain");
                objectRequest.setMetadata(metadata);
                // An OSS append position must equal the object's current length on the server, and
                // that is the value the stored next position records.
                objectRequest.setPosition(Business.INSTANCE.getNextPosition());
            } else {
                // For a different file name, the whole file is sent by appending from position 0.
                objectRequest = new AppendObjectRequest(fileNameBean.getBucketName(), fileNameBean.getObjectKey(), filePath);
                ObjectMetadata newMetadata = new ObjectMetadata();
                newMetadata.setContentType("text/plain");
                objectRequest.setMetadata(newMetadata);
                objectRequest.setPosition(0L);
            }
            ossClient.asyncAppendObject(objectRequest, new AppendUploadCallback(updateBusiness, fileName, fileNameBean, onSuccess, onError));
        } catch (Throwable throwable) {
            // Checked exceptions from the file reads pass through rethrow unchanged, without being
            // wrapped.
            throw rethrow(throwable);
        }
    }

    public static void requestOssFileName(AutoDisposeConverter converter, String fileType, String fileName, Function1<? super AliossFileNameBean, ?> onSuccess, Function1<? super Throwable, ?> onError) {
        Business business = Business.INSTANCE;
        // An empty fileName is sent to the server as null.
        ObservableSubscribeProxy subscription = (ObservableSubscribeProxy) BaseObservableKt.configuration(ServiceGenerator.INSTANCE.createHomgarService(business.getMToken()).aliyunOssFileName(fileType, fileName.length() == 0 ? null : fileName)).as(converter);
        subscription.subscribe(new SharedCallback(onSuccess, 10), new CallbackAdapter(onError, 16));
    }

    /**
     * The converter from baseView binds the file-name request to that view's lifecycle. The path
     * must be non-null.
     */
    public static void uploadJpg(BaseView baseView, String fileName, String path, Function1<? super String, Unit> onSuccess, Function1<? super Throwable, Unit> onError) {
        Intrinsics.checkNotNullParameter(path, "path");
        Gson gson = new Gson();
        AutoDisposeConverter converter = baseView.bindLifecycle();
        requestOssFileName(converter, "jpg", fileName, new OssUploadCallback(gson, path, onSuccess, onError, baseView), onError);
    }

    // The other name the callers give uploadJpg.
    @SuppressWarnings("unchecked")
    public static void upload(BaseView baseView, String fileName, String path, Function1 onSuccess, Function1 onError) {
        uploadJpg(baseView, fileName, path, onSuccess, onError);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
