package com.oblarel.http;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.common.util.UriUtil;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.soloader.SoLoader;
import com.oblarel.net.okhttp.OkHttpClientManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads images through Fresco. A static factory names the source (URL, file, resource or uri);
 * the options set on the returned request are applied by into(view), which shows the image in a
 * drawee view, or by fetchBitmap, which hands the decoded bitmap to a listener.
 */
public class FrescoManager {

    private static final int FADE_DURATION = 300;

    private final Uri uri;
    private int width;
    private int height;
    private boolean resizeToView;
    private int placeholderId;
    private int failureId;
    private boolean circle;
    private boolean fadeIn = true;
    private boolean progressive;
    private boolean autoPlay;
    private boolean autoRotate;
    private boolean localThumbnailPreviews;
    private float aspectRatio;
    private boolean cacheOnly;
    private ControllerListener<? super ImageInfo> controllerListener;

    private FrescoManager(Uri uri) {
        this.uri = uri == null ? Uri.EMPTY : uri;
    }

    /**
     * Starts Fresco for the application. Encoded images are kept in Java heap buffers and the
     * pipeline's native code is switched off, so no library of the package is needed; when the
     * package comes without a native library directory, the native loader Fresco starts is set up
     * over the system library directories only. Network images are fetched with the app's OkHttp
     * client.
     */
    public static void initialize(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        if (info == null || info.nativeLibraryDir == null) {
            try {
                SoLoader.init((Context) null, 0);
            } catch (IOException e) {
                throw new IllegalStateException("Could not initialize SoLoader", e);
            }
        }
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(context)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setDownsampleEnabled(true)
                .setNetworkFetcher(new OkHttpNetworkFetcher(OkHttpClientManager.getInstance().getClient()))
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(context, config);
    }

    // ---- sources ----

    /**
     * A URL, a local path or any uri text.
     */
    public static FrescoManager load(String source) {
        return new FrescoManager(toUri(source));
    }

    public static FrescoManager loadUrl(String url) {
        return new FrescoManager(parse(url));
    }

    /**
     * A URL to be shown only from the caches, as when offline.
     */
    public static FrescoManager loadOffline(String url) {
        FrescoManager manager = loadUrl(url);
        manager.cacheOnly = true;
        return manager;
    }

    public static FrescoManager loadFile(String path) {
        return new FrescoManager(fileUri(path));
    }

    public static FrescoManager loadResource(int resId) {
        return new FrescoManager(UriUtil.getUriForResourceId(resId));
    }

    public static FrescoManager loadUri(Uri uri) {
        return new FrescoManager(uri);
    }

    /**
     * Drops the decoded image of uri from the memory caches, e.g. after the file changed.
     */
    public static void clearMemoryCache(Uri uri) {
        if (uri != null) {
            Fresco.getImagePipeline().evictFromMemoryCache(uri);
        }
    }

    private static Uri parse(String url) {
        return TextUtils.isEmpty(url) ? Uri.EMPTY : Uri.parse(url);
    }

    private static Uri fileUri(String path) {
        return TextUtils.isEmpty(path) ? Uri.EMPTY : UriUtil.getUriForFile(new File(path));
    }

    private static Uri toUri(String source) {
        if (TextUtils.isEmpty(source)) {
            return Uri.EMPTY;
        }
        if (source.startsWith("/")) {
            return fileUri(source);
        }
        return Uri.parse(source);
    }

    // ---- options ----

    public FrescoManager resize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * Decodes at the size of the target view when no explicit size is given.
     */
    public FrescoManager resize(boolean resize) {
        this.resizeToView = resize;
        return this;
    }

    public FrescoManager placeholder(int resId) {
        this.placeholderId = resId;
        return this;
    }

    public FrescoManager failureImage(int resId) {
        this.failureId = resId;
        return this;
    }

    public FrescoManager circle(boolean circle) {
        this.circle = circle;
        return this;
    }

    public FrescoManager fadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
        return this;
    }

    public FrescoManager progressive(boolean progressive) {
        this.progressive = progressive;
        return this;
    }

    public FrescoManager autoPlayAnimations(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    public FrescoManager autoRotate(boolean autoRotate) {
        this.autoRotate = autoRotate;
        return this;
    }

    public FrescoManager localThumbnailPreviews(boolean enabled) {
        this.localThumbnailPreviews = enabled;
        return this;
    }

    public FrescoManager aspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        return this;
    }

    public FrescoManager controllerListener(ControllerListener<? super ImageInfo> listener) {
        this.controllerListener = listener;
        return this;
    }

    // ---- targets ----

    /**
     * Shows the image in view with the options set.
     */
    public void into(SimpleDraweeView view) {
        GenericDraweeHierarchy hierarchy = view.getHierarchy();
        if (placeholderId != 0) {
            hierarchy.setPlaceholderImage(placeholderId);
        }
        if (failureId != 0) {
            hierarchy.setFailureImage(failureId);
        }
        hierarchy.setFadeDuration(fadeIn ? FADE_DURATION : 0);
        if (circle) {
            hierarchy.setRoundingParams(RoundingParams.asCircle());
        }
        if (aspectRatio > 0) {
            view.setAspectRatio(aspectRatio);
        }
        if (resizeToView && width <= 0 && view.getLayoutParams() != null) {
            width = view.getLayoutParams().width;
            height = view.getLayoutParams().height;
        }
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(buildRequest())
                .setOldController(view.getController())
                .setAutoPlayAnimations(autoPlay)
                .setControllerListener(controllerListener)
                .build();
        view.setController(controller);
    }

    /**
     * Fetches and decodes the image; listener gets a bitmap of its own or onFailure, on the main
     * thread.
     */
    public void fetchBitmap(Context context, final ImageResponseListener listener) {
        DataSource<CloseableReference<CloseableImage>> dataSource =
                Fresco.getImagePipeline().fetchDecodedImage(buildRequest(), context);
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                if (bitmap == null) {
                    listener.onFailure();
                } else {
                    Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
                    listener.onSuccess(bitmap.copy(config, false));
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                listener.onFailure();
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    private ImageRequest buildRequest() {
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(progressive)
                .setAutoRotateEnabled(autoRotate)
                .setLocalThumbnailPreviewsEnabled(localThumbnailPreviews);
        if (width > 0 && height > 0) {
            builder.setResizeOptions(new ResizeOptions(width, height));
        }
        if (cacheOnly) {
            builder.setLowestPermittedRequestLevel(ImageRequest.RequestLevel.DISK_CACHE);
        }
        return builder.build();
    }
}
