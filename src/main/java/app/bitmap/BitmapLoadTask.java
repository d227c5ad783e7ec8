/*
 * Loads an image into a PixelBuffer on a new background thread and hands the result back through
 * the task's thread controller. The source is a file path, an asset path opened through the
 * manager's AssetManager, or an Android raw resource id read through a Context. doStart registers
 * the task with the BitmapManager singleton and starts a thread running LoadRunnable.
 * LoadRunnable.run decodes the image, then posts finishLoad with the buffer and any error.
 * onLoadFinish runs on the posted side: it removes the task from the manager and then releases the
 * buffer on cancel or error, or ends the task with done.
 */
package app.bitmap;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.Logger;
import kotlin.Unit;
import kotlin.text.StringsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.gl.TextureUtil;
import rs.lib.mp.DebugFlags;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.Analytics;
import rs.lib.mp.RsError;
import rs.lib.mp.ThrowableUtil;
import rs.lib.mp.locale.RsLocale;
import rs.lib.mp.task.Task;

public final class BitmapLoadTask extends Task {
    public static final Companion companion = new Companion(null);
    /**
     * Static switch read in LoadRunnable.run; when false, every source, PNG or not, goes through
     * the BitmapFactory path in loadJava.
     */
    public static boolean isPngLoadEnabled = true;
    private Context context;
    private boolean isAssetsPath;
    private LoadRunnable loadRunnable;
    private PixelBuffer pixelBuffer;
    private String path;
    /**
     * The value -1 means no resource: createKey and both loaders test for it to choose between
     * resource mode and path mode.
     */
    private int resourceId = -1;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Path mode: isAssetsPath picks whether the path is opened through the AssetManager or as a
     * file, and the task is named after the path.
     */
    public BitmapLoadTask(String path, boolean isAssetsPath) {
        super();
        this.path = path;
        this.isAssetsPath = isAssetsPath;
        setName(path);
    }

    /**
     * Resource mode: path stays null, so run never sees a ".png" suffix and always uses loadJava,
     * which opens the raw resource through this context.
     */
    public BitmapLoadTask(Context context, int resourceId) {
        super();
        this.context = context;
        this.resourceId = resourceId;
        setName("resource=" + resourceId);
    }

    // Accessors used by the loader thread
    public static final Context getContext(BitmapLoadTask task) {
        return task.context;
    }

    public static final int getResourceId(BitmapLoadTask task) {
        return task.resourceId;
    }

    /**
     * Static entry point used by the callback posted from LoadRunnable.run to reach the private
     * onLoadFinish.
     */
    public static final void finishLoad(BitmapLoadTask task, PixelBuffer buffer, RsError error) {
        task.onLoadFinish(buffer, error);
    }

    private final void onLoadFinish(PixelBuffer buffer, RsError error) {
        if (Logger.isDebug) {
            Logger.log("BitmapLoadTask.onLoadFinish(), key=" + createKey() + ", cancelled=" + isCancelled());
        }
        // Pairs with the increment in doStart, so the counter drops once per finished load
        // whatever the outcome.
        Logger.runningThreadCount--;
        // Cancelled: any buffer is released under this task's key and nothing is kept; the task
        // leaves the manager without done or errorFinish being called here.
        if (isCancelled()) {
            if (buffer != null) {
                buffer.release(createKey());
                if (Logger.isDebug) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("bitmap released ");
                    sb.append(buffer.getWidth());
                    sb.append("x");
                    sb.append(buffer.getHeight());
                    sb.append(", ");
                    // Rough size at 4 bytes per pixel with integer division, e.g. 2048x1024 gives
                    // 8388608 bytes, then 8388, then 8 MB.
                    sb.append(((buffer.getWidth() * buffer.getHeight()) * 4) / 1000 / 1000);
                    sb.append(" MB, path=");
                    sb.append(this.path);
                    Logger.log(sb.toString());
                }
            }
            this.pixelBuffer = null;
            BitmapManager.getInstance().removeTask(this);
        } else {
            // The field holds the buffer only while done() runs; it is set back to null right
            // after, so getPixelBuffer returns null once the task has finished.
            this.pixelBuffer = buffer;
            BitmapManager.getInstance().removeTask(this);
            // On error any buffer that was produced is released before the task ends with that
            // error.
            if (error != null) {
                if (this.pixelBuffer != null) {
                    buffer.release(createKey());
                }
                this.pixelBuffer = null;
                errorFinish(error);
                return;
            }
            if (buffer != null) {
                done();
                this.pixelBuffer = null;
                return;
            }
            // Reached only when the loader posted neither a buffer nor an error; the case is
            // reported and the task still ends with an error.
            ErrorReporter.setParam("myPath", this.path);
            ErrorReporter.report(new IllegalStateException("PixelBuffer is null with no error"));
            errorFinish(new RsError("error", "bitmap is null, but no error"));
        }
    }

    /**
     * The same key is passed to createPixelBuffer or BitmapPixelBuffer.create when the buffer is
     * made and to release when it is dropped. Resource mode keys by id; path mode keys by path
     * plus the asset flag.
     */
    public final String createKey() {
        String key;
        int id = this.resourceId;
        if (id != -1) {
            key = BitmapManager.createKeyForResource(id);
        } else {
            key = BitmapManager.createKey(this.path, this.isAssetsPath);
        }
        return key;
    }

    @Override
    protected void doStart() {
        if (Logger.isDebug) {
            Logger.log("BitmapLoadTask.doStart(), key=" + createKey());
        }
        // Failing here ends the task before the thread counters are touched or a thread is
        // started.
        if (BitmapManager.getInstance() == null) {
            errorFinish(new RsError("error", "BitmapManager is not initialized yet"));
            return;
        }
        // Every branch of onLoadFinish calls removeTask, so the task stays registered for as long
        // as the load runs.
        BitmapManager.getInstance().addTask(this);
        Context appContext = BitmapManager.getInstance().getContext();
        AssetManager assets = appContext.getAssets();
        // The AssetManager comes from the manager's context; it is used only when isAssetsPath is
        // set.
        this.loadRunnable = new LoadRunnable(assets, this.path);
        Logger.totalThreadCount++;
        Logger.runningThreadCount++;
        try {
            new Thread(this.loadRunnable).start();
        } catch (OutOfMemoryError e) {
            StringBuilder sb = new StringBuilder();
            sb.append("\n");
            sb.append("    Looks like too many download threads, running=");
            sb.append(Logger.runningThreadCount);
            sb.append(", total");
            sb.append("=");
            sb.append(Logger.totalThreadCount);
            sb.append("\n");
            sb.append("    ");
            sb.append(Logger.getDebugInfo());
            sb.append("\n");
            sb.append("    caused by ");
            sb.append(ThrowableUtil.stackTraceToString(e));
            sb.append("\n");
            sb.append("    ");
            throw new RuntimeException(StringsKt.trimIndent(sb.toString()));
        }
    }

    public final PixelBuffer getPixelBuffer() {
        return this.pixelBuffer;
    }

    public final boolean isAssetsPath() {
        return this.isAssetsPath;
    }

    public final String getPath() {
        return this.path;
    }

    /**
     * Runs on the loader thread; it fills result and then posts the finish back, so onLoadFinish
     * does not run on this thread.
     */
    private final class LoadRunnable implements Runnable {
        private final AssetManager assetManager;
        private final String path;
        /**
         * Written in run on the loader thread and read through getResult inside the posted
         * callback.
         */
        private PixelBuffer result;

        public LoadRunnable(AssetManager assetManager, String path) {
            this.assetManager = assetManager;
            this.path = path;
        }

        /**
         * Decodes with BitmapFactory, copies the pixels into a PixelBuffer keyed by createKey and
         * recycles the Bitmap. An IOException is logged and yields null, which run turns into an
         * "Unknown error"; a failed decode throws RsError.
         */
        private final PixelBuffer loadJava() throws RsError {
            PixelBuffer pixelBuffer;
            Bitmap bitmap;
            try {
                // Source order is asset path, then file path, then raw resource; with no path and
                // no context or resource id it throws IllegalStateException.
                if (BitmapLoadTask.this.isAssetsPath()) {
                    try (InputStream stream = this.assetManager.open(this.path)) {
                        bitmap = BitmapFactory.decodeStream(stream);
                    }
                } else {
                    String filePath = this.path;
                    if (filePath != null) {
                        bitmap = BitmapFactory.decodeFile(filePath);
                    } else if (BitmapLoadTask.getContext(BitmapLoadTask.this) == null || BitmapLoadTask.getResourceId(BitmapLoadTask.this) == -1) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Unexpected input, myResourceId=");
                        sb.append(BitmapLoadTask.getResourceId(BitmapLoadTask.this));
                        sb.append(", myPath=");
                        sb.append(this.path);
                        throw new IllegalStateException(sb.toString());
                    } else {
                        Context context = BitmapLoadTask.getContext(BitmapLoadTask.this);
                        try (InputStream stream = context.getResources().openRawResource(BitmapLoadTask.getResourceId(BitmapLoadTask.this))) {
                            bitmap = BitmapFactory.decodeStream(stream);
                        }
                    }
                }
                // A null Bitmap means the data could not be decoded; the existence check only
                // chooses between a "file exists" and a "file missing" detail. Resource loads have
                // a null path, so they always get the missing detail.
                if (bitmap == null) {
                    if (this.path != null && new File(this.path).exists()) {
                        Logger.severe("BitmapLoadTask.loadJava(), bitmap is null, but file exists", "myPath=" + this.path);
                        RsError error = new RsError("error", RsLocale.get("Landscape load error"));
                        error.setDetails("Bitmap is null, but file exists");
                        throw error;
                    }
                    RsError error = new RsError("error", RsLocale.get("Landscape load error"));
                    error.setDetails("Bitmap file missing, myPath=" + this.path);
                    throw error;
                }
                // The pixels are copied into the buffer before the Bitmap is recycled to free its
                // memory.
                pixelBuffer = TextureUtil.createPixelBuffer(bitmap, BitmapLoadTask.this.createKey());
                bitmap.recycle();
            } catch (IOException e) {
                pixelBuffer = null;
                Logger.error("bitmap not found, path: \"" + this.path + "\"", e);
            }
            return pixelBuffer;
        }

        /**
         * Reads only the PNG header to learn the size, allocates a BitmapPixelBuffer of that size,
         * and lets the buffer load the full asset or file itself. Resource mode is not supported
         * and throws IllegalStateException.
         */
        private final PixelBuffer loadPng() throws IOException {
            byte[] header = new byte[24];
            IOException readError = null;
            InputStream inputStream = null;
            try {
                if (this.path != null) {
                    if (BitmapLoadTask.this.isAssetsPath()) {
                        inputStream = this.assetManager.open(this.path);
                    } else {
                        inputStream = new FileInputStream(new File(this.path));
                    }
                } else if (BitmapLoadTask.getContext(BitmapLoadTask.this) == null || BitmapLoadTask.getResourceId(BitmapLoadTask.this) == -1) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Unexpected input, myResourceId=");
                    sb.append(BitmapLoadTask.getResourceId(BitmapLoadTask.this));
                    sb.append(", myPath=");
                    sb.append(this.path);
                    throw new IllegalStateException(sb.toString());
                } else {
                    Context context = BitmapLoadTask.getContext(BitmapLoadTask.this);
                    inputStream = context.getResources().openRawResource(BitmapLoadTask.getResourceId(BitmapLoadTask.this));
                }
                // 24 bytes cover the 8-byte PNG signature, the IHDR chunk length and type, then
                // width at offset 16 and height at offset 20.
                inputStream.read(header, 0, header.length);
            } catch (IOException e) {
                // The open or read failure is kept so it can be logged and rethrown only after the
                // stream is closed in finally.
                readError = e;
                StringBuilder sb = new StringBuilder();
                sb.append("\n");
                sb.append("    PNG load error, path=");
                sb.append(this.path);
                sb.append(", e...");
                sb.append("\n");
                sb.append("    ");
                sb.append(e.getMessage());
                sb.append("\n");
                sb.append("    ");
                Logger.warn(StringsKt.trimIndent(sb.toString()));
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException closeError) {
                        Logger.warn(StringsKt.trimIndent("\n    PNG load error, path=" + this.path + ", e...\n    " + closeError.getMessage() + "\n    "));
                    }
                }
            }
            if (readError != null) {
                throw readError;
            }
            // Width and height are big-endian ints at offsets 16 and 20 of the PNG header
            int width = (header[19] & 255) | ((header[18] & 255) << 8) | ((header[17] & 255) << 16) | ((header[16] & 255) << 24);
            int heightLow = header[23] & 255;
            int heightMid = (header[22] & 255) << 8;
            // Height is assembled like width, e.g. header bytes 20 to 23 of 00 00 04 00 give 4
            // shifted left by 8, which is 1024.
            PixelBuffer buffer = BitmapPixelBuffer.create(width, heightLow | heightMid | ((header[21] & 255) << 16) | ((header[20] & 255) << 24), BitmapLoadTask.this.createKey());
            if (Logger.isDebug) {
                Logger.log("BitmapManager.LOG, Before create pixelBuffer, path=" + this.path);
            }
            String filePath = this.path;
            // run only picks loadPng for paths ending in ".png", so this branch is a guard.
            if (filePath == null) {
                throw new IllegalStateException("resources without myPath are not supported");
            } else if (BitmapLoadTask.this.isAssetsPath()) {
                buffer.loadAsset(this.assetManager, filePath);
            } else {
                buffer.loadFile(filePath);
            }
            return buffer;
        }

        @Override
        public void run() {
            String filePath = this.path;
            boolean isPng = filePath != null && filePath.endsWith(".png");
            RsError error = null;
            // For example "sky.png" with the switch on goes to loadPng, while "sky.jpg", any path
            // when the switch is off, or a resource goes to loadJava.
            if (BitmapLoadTask.isPngLoadEnabled && isPng) {
                try {
                    this.result = loadPng();
                } catch (OutOfMemoryError e) {
                    ErrorReporter.setParam("path", this.path);
                    ErrorReporter.setParam("e", e.getMessage());
                    ErrorReporter.report(new OutOfMemoryError("PNG load"));
                    error = new RsError("outOfMemory", "Out of memory png load");
                    error.setDetails(e.getMessage());
                    Map<String, String> params = new HashMap<>();
                    params.put("path", this.path);
                    Analytics.logEvent("bitmap_load_error_oom", params);
                } catch (IOException e) {
                    if (DebugFlags.debug) {
                        ErrorReporter.setParam("myPath", this.path);
                        ErrorReporter.report(new IllegalStateException("Bitmap load error"));
                    }
                    error = new RsError("error", "Bitmap load error");
                    error.setDetails(e.getMessage());
                    Map<String, String> params = new HashMap<>();
                    params.put("path", this.path);
                    Analytics.logEvent("bitmap_load_error", params);
                }
            } else {
                try {
                    this.result = loadJava();
                    // loadJava returns null only after an IOException it has logged, so this keeps
                    // onLoadFinish out of its null-without-error branch.
                    if (this.result == null) {
                        error = new RsError("error", "Unknown error");
                    }
                } catch (OutOfMemoryError e) {
                    Logger.severe("BitmapLoadTask.OutOfMemory", StringsKt.trimIndent("\n     myPath=" + this.path + ", e...\n     " + ThrowableUtil.stackTraceToString(e) + "\n     "));
                    error = new RsError("outOfMemory", "Out of memory");
                } catch (RsError e) {
                    error = e;
                } catch (Error e) {
                    error = new RsError("error", RsLocale.get("Error"), e.getMessage());
                }
            }
            // Copied into a final local so the anonymous callback can capture it.
            final RsError finishError = error;
            // Posting moves the finish onto the task's thread controller, where onLoadFinish
            // updates the manager and the task state.
            BitmapLoadTask.this.getThreadController().post(new Function0<Unit>() {

                @Override
                public Unit invoke() {
                    invokeFinish();
                    return Unit.INSTANCE;
                }

                public final void invokeFinish() {
                    BitmapLoadTask.finishLoad(getOuterTask(), getResult(), finishError);
                }
            });
        }

        public final PixelBuffer getResult() {
            return this.result;
        }

        public final BitmapLoadTask getOuterTask() {
            return BitmapLoadTask.this;
        }
    }
}
