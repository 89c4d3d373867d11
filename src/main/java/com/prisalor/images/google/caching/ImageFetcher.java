/*
 * Loads images by URL into views using an in-memory LRU cache, a pool of three download threads
 * and delivery on the main thread. load records the latest URL asked for each view, serves cache
 * hits at once, and otherwise downloads, caches and posts the bitmap back. deliver drops a result
 * if its view has since asked for another URL. It can then scale the bitmap to the view width and
 * crop it to a circle or rounded rectangle. Finally it sets the scale type and hands the bitmap to
 * a callback or sets it as the view background.
 */
package com.prisalor.images.google.caching;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.prisalor.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageFetcher {

    /**
     * Form types compared with ImageLoadParams.getImageFormType; 0 means no reshaping.
     */
    private static final int FORM_CIRCLE = 1;
    private static final int FORM_ROUNDED = 2;
    /**
     * Image type that selects CENTER_CROP when scale-up is allowed.
     */
    private static final int TYPE_CONTENT = 1;
    private static final int CORNER_RADIUS_DP = 8;
    /**
     * Used for both the connect and the read timeout.
     */
    private static final int TIMEOUT_MS = 15000;
    private static final int THREAD_COUNT = 3;

    private final Context mContext;
    private final LruCache<String, Bitmap> mMemoryCache;
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(THREAD_COUNT);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let views be garbage collected without the entries being removed by hand; each
     * value is the last URL asked for that view.
     */
    private final Map<View, String> mRequestedUrls = new WeakHashMap<>();

    public ImageFetcher(Context context) {
        mContext = context.getApplicationContext();
        // The cache budget in kilobytes is one eighth of the maximum heap, so a 256 MB heap gives
        // 32768 KB.
        int cacheSizeKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entry size in KB, at least 1 so that even tiny bitmaps count against the budget.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public void loadImage(ImageLoadParams params) {
        load(params, false, false);
    }

    public void loadImage(String url, ImageView view) {
        load(createParams(url, view, 0), false, false);
    }

    public void loadAppImage(String url, ImageView view) {
        // Behaves exactly like loadImage(String, ImageView).
        load(createParams(url, view, 0), false, false);
    }

    public void loadRoundedImage(String url, ImageView view) {
        // Passes FORM_CIRCLE, so the result is cropped to a circle.
        load(createParams(url, view, FORM_CIRCLE), false, false);
    }

    public void loadCircledBackground(String url, ImageView view) {
        // The circle crop is set as the view background, not as its image.
        load(createParams(url, view, FORM_CIRCLE), true, false);
    }

    public void loadImageAsViewSize(String url, ImageView view) {
        // Has deliver resize the bitmap to the view's current width.
        load(createParams(url, view, 0), false, true);
    }

    private ImageLoadParams createParams(String url, View view, int formType) {
        ImageLoadParams params = new ImageLoadParams();
        params.setUrl(url);
        params.setView(view);
        params.setImageFormType(formType);
        return params;
    }

    private void load(final ImageLoadParams params, final boolean asBackground, final boolean viewSized) {
        final String url = params.getUrl();
        if (params.getView() != null) {
            // Recorded before the empty-URL check, so even an empty request replaces an earlier
            // one and that earlier pending result is dropped.
            mRequestedUrls.put(params.getView(), url);
        }
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // The cache is keyed only by URL, so the same URL with a different form or size reuses the
        // raw bitmap and reshapes it on each delivery.
        Bitmap cached = mMemoryCache.get(url);
        if (cached != null) {
            // Cache hits are delivered at once, on the calling thread.
            deliver(params, cached, asBackground, viewSized);
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                if (bitmap == null) {
                    // A failed download is neither cached nor delivered, so the view keeps
                    // whatever it showed before.
                    return;
                }
                // The raw, unshaped bitmap is what gets cached.
                mMemoryCache.put(url, bitmap);
                // View changes must happen on the main thread, so delivery is posted there.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(params, bitmap, asBackground, viewSized);
                    }
                });
            }
        });
    }

    private Bitmap download(String url) {
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            InputStream input = connection.getInputStream();
            try {
                // decodeStream returns null for data it cannot decode, and the caller treats that
                // as a failure.
                return BitmapFactory.decodeStream(input);
            } finally {
                // Runs whether or not decoding succeeded: it closes the stream and releases the
                // HTTP connection.
                input.close();
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void deliver(ImageLoadParams params, Bitmap bitmap, boolean asBackground, boolean viewSized) {
        String url = params.getUrl();
        View view = params.getView();
        // Stale-result check: if the view has since asked for a different URL, this bitmap is
        // discarded; a null view skips the check.
        if (view != null && !url.equals(mRequestedUrls.get(view))) {
            return;
        }
        Bitmap result = bitmap;
        // Scales only once the view has a width. It shrinks when the view is narrower than the
        // bitmap and enlarges only when the params allow scale-up.
        if (viewSized && view != null && view.getWidth() > 0
                && (view.getWidth() < result.getWidth() || params.isAllowScaleUp())) {
            // Height keeps the aspect ratio in integer math, at least 1: an 800x600 bitmap in a
            // view 400 px wide becomes 400x300.
            int height = Math.max(1, result.getHeight() * view.getWidth() / result.getWidth());
            result = Bitmap.createScaledBitmap(result, view.getWidth(), height, true);
        }
        if (params.getImageFormType() == FORM_CIRCLE) {
            result = circle(result);
        } else if (params.getImageFormType() == FORM_ROUNDED) {
            // The corner radius is 8 dp in pixels, for example 24 at density 3.
            result = round(result, CORNER_RADIUS_DP * mContext.getResources().getDisplayMetrics().density);
        }
        if (view instanceof ImageView) {
            // Without scale-up the image is centered inside the view; with it, content images are
            // center-cropped and other types keep their scale type. This is set even when a
            // callback receives the bitmap.
            if (!params.isAllowScaleUp()) {
                ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else if (params.getImageType() == TYPE_CONTENT) {
                ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
        if (params.getLoadCallback() != null) {
            // A custom callback takes priority over both the background branch and the default
            // placement.
            params.getLoadCallback().onImageLoaded(url, result, view);
        } else if (asBackground && view != null) {
            view.setBackground(new BitmapDrawable(mContext.getResources(), result));
        } else {
            // The default placement sets image content for ImageView and LoaderImageView, and a
            // background for any other view.
            new DefaultImageLoadCallback(mContext).onImageLoaded(url, result, view);
        }
    }

    private Bitmap circle(Bitmap source) {
        // The side of the square is the shorter dimension.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Negative offsets center the source: for 800x600 the size is 600 and dx is -100, so the
        // middle 600 columns fill the circle.
        Paint paint = createShaderPaint(source, (size - source.getWidth()) / 2f, (size - source.getHeight()) / 2f);
        // Pixels outside the circle stay transparent in the ARGB_8888 output.
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    private Bitmap round(Bitmap source, float radius) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = createShaderPaint(source, 0, 0);
        // The output is the same size as the source; only the corners are cut away.
        new Canvas(output).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        return output;
    }

    private Paint createShaderPaint(Bitmap source, float dx, float dy) {
        // CLAMP repeats the edge pixels wherever the shape reaches past the shifted bitmap.
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // The shift places the bitmap in the output's coordinate space before drawing.
        matrix.setTranslate(dx, dy);
        shader.setLocalMatrix(matrix);
        // Anti-aliasing smooths the curved edges.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        return paint;
    }
}
