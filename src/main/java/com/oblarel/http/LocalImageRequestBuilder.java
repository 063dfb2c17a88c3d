package com.oblarel.http;

import android.net.Uri;

import com.facebook.common.internal.Preconditions;
import com.facebook.common.util.UriUtil;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;

import java.io.File;

/**
 * Wraps the pipeline's request builder but produces a LocalImageRequest, so built requests carry
 * the file fallback below. Defaults are a full fetch at high priority, with no resize and no
 * auto-rotate.
 */
public class LocalImageRequestBuilder {
    private Uri mUri = null;
    private ImageRequest.RequestLevel mRequestLevel = ImageRequest.RequestLevel.FULL_FETCH;

    private boolean mAutoRotateEnabled = false;

    private ResizeOptions mResizeOptions = null;
    private ImageDecodeOptions mImageDecodeOptions = ImageDecodeOptions.defaults();

    private ImageRequest.CacheChoice mCacheChoice = ImageRequest.CacheChoice.DEFAULT;

    private boolean mLocalThumbnailPreviewsEnabled = false;

    private boolean mProgressiveRenderingEnabled = false;

    private Priority mRequestPriority = Priority.HIGH;

    private Postprocessor postprocessor = null;

    private LocalImageRequestBuilder() {

    }

    /**
     * Creates a new request builder instance for the given URI.
     *
     * @param uri the URI to build the request for
     * @return the new request builder instance
     */
    public static LocalImageRequestBuilder fromUri(Uri uri) {
        LocalImageRequestBuilder builder = new LocalImageRequestBuilder();
        builder.setUri(uri);
        return builder;
    }

    /**
     * Sets the image URI.
     *
     * @param uri the URI to fetch the image from
     * @return the modified builder instance
     */
    public LocalImageRequestBuilder setUri(Uri uri) {
        Preconditions.checkNotNull(uri);
        mUri = uri;
        return this;
    }

    public LocalImageRequestBuilder setAutoRotateEnabled(boolean enabled) {
        mAutoRotateEnabled = enabled;
        return this;
    }

    /**
     * Sets the resize options for the request.
     *
     * @param resizeOptions the resize options to use in this request
     * @return the modified builder instance
     */
    public LocalImageRequestBuilder setResizeOptions(
            ResizeOptions resizeOptions) {
        mResizeOptions = resizeOptions;
        return this;
    }

    /**
     * Sets the cache settings to use for this request.
     */
    public void setCacheChoice(ImageRequest.CacheChoice cacheChoice) {
        // Unlike the other setters this returns nothing, so it cannot sit in a call chain and must
        // be called on its own.
        mCacheChoice = cacheChoice;
    }

    /**
     * Sets whether the thumbnail previews should be used
     */
    public LocalImageRequestBuilder setLocalThumbnailPreviewsEnabled(
            boolean enabled) {
        mLocalThumbnailPreviewsEnabled = enabled;
        return this;
    }

    /**
     * Sets whether progressive rendering is enabled for this image request.
     */
    public LocalImageRequestBuilder setProgressiveRenderingEnabled(
            boolean enabled) {
        mProgressiveRenderingEnabled = enabled;
        return this;
    }

    /**
     * @param postprocessor to run on the output bitmap.
     */
    public LocalImageRequestBuilder setPostprocessor(Postprocessor postprocessor) {
        this.postprocessor = postprocessor;
        return this;
    }


    /**
     * Builds the request.
     */
    public ImageRequest build() {
        // Validation runs first so a bad URI throws BuilderException before any pipeline request
        // is made.
        validate();
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(mUri);
        builder
                .setCacheChoice(mCacheChoice)
                .setLocalThumbnailPreviewsEnabled(mLocalThumbnailPreviewsEnabled)
                .setProgressiveRenderingEnabled(mProgressiveRenderingEnabled)
                .setImageDecodeOptions(mImageDecodeOptions)
                .setResizeOptions(mResizeOptions)
                .setAutoRotateEnabled(mAutoRotateEnabled)
                .setRequestPriority(mRequestPriority)
                .setLowestPermittedRequestLevel(mRequestLevel)
                .setPostprocessor(postprocessor);
        // Wrapping in LocalImageRequest is what gives every built request the file fallback.
        return new LocalImageRequest(builder);
    }


    /**
     * An exception signaling that the request builder is invalid.
     */
    public static class BuilderException extends RuntimeException {
        public BuilderException(String message) {
            super("Invalid request builder: " + message);
        }
    }

    /**
     * Validates the request builder to ensure that all parameters make sense.
     */
    protected void validate() {
        // fromUri always sets a URI, so this only trips for a builder whose URI was never set.
        if (mUri == null) {
            throw new BuilderException("Source must be set!");
        }
        if (UriUtil.isLocalResourceUri(mUri)) {
            if (!mUri.isAbsolute()) {
                throw new BuilderException("Resource URI path must be absolute.");
            }
            // The empty check must come before substring(1), which would throw on an empty path
            // instead of giving a BuilderException.
            if (mUri.getPath().isEmpty()) {
                throw new BuilderException("Resource URI must not be empty");
            }
            try {
                // Drops the leading slash and requires an int, so path "/123" passes as 123, while
                // "/icon" or "/" is rethrown as a BuilderException.
                Integer.parseInt(mUri.getPath().substring(1));
            } catch (NumberFormatException e) {
                throw new BuilderException("Resource URI path must be a resource id.");
            }
        }
        if (UriUtil.isLocalAssetUri(mUri)) {
            if (!mUri.isAbsolute()) {
                throw new BuilderException("Asset URI path must be absolute.");
            }
        }
    }

    /**
     * Request whose getSourceFile() never returns null. A file is returned only if it exists on disk;
     * otherwise a new File is built from the encoded path.
     */
    public static class LocalImageRequest extends ImageRequest {

        protected LocalImageRequest(ImageRequestBuilder builder) {
            super(builder);
        }

        // Falls back to the URI's path when the pipeline has no existing source file
        @Override
        public synchronized File getSourceFile() {
            File file = super.getSourceFile();
            // A non-null file that is missing on disk is treated the same as having no file.
            if (file != null && file.exists()) {
                return file;
            } else {
                return new File(getSourceUri().getEncodedPath());
            }
        }
    }
}
