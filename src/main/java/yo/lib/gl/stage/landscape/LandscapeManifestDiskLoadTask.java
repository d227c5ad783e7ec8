/*
 * Reads a landscape manifest from a file, content or assets URI on a background thread and
 * finishes the task with the parsed manifest or an error. doStart counts and starts a thread that
 * runs load. load opens the stream, unzips it when needed, parses the manifest and maps each kind
 * of failure to an RsError. Every outcome goes through loadFinished, which posts a callback to the
 * thread controller; onLoadFinish then lowers the running thread count and ends the task unless it
 * was cancelled. getResult stays null unless parsing succeeded.
 */
package yo.lib.gl.stage.landscape;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import yo.host.Host;
import rs.lib.mp.Logger;

import kotlin.Unit;

import org.json.JSONException;

import rs.lib.mp.RsError;
import rs.lib.mp.ThrowableUtil;
import rs.lib.mp.locale.RsLocale;
import rs.lib.mp.task.WorkTask;

import yo.lib.utils.IoUtils;

public class LandscapeManifestDiskLoadTask extends WorkTask {
    /**
     * Context taken from the host when the task is constructed; it is used for the content
     * resolver and the document existence check.
     */
    private Context myContext = Host.geti().getContext();
    private LandscapeManifest myResult;
    private final Uri myUrl;

    /**
     * A null url is rejected here with a RuntimeException rather than failing later on the worker
     * thread.
     */
    public LandscapeManifestDiskLoadTask(Uri url) {
        if (url != null) {
            this.myUrl = url;
            return;
        }
        throw new RuntimeException("url is null");
    }

    /**
     * A task that has already finished ignores the late result, so onLoadFinish and its thread
     * count decrement run only for a live task. The return value is always null.
     */
    final Unit handleLoadFinished(RsError error) {
        if (isFinished()) {
            return null;
        }
        onLoadFinish(error);
        return null;
    }

    private final void load() {
        LandscapeManifest result;
        String scheme = this.myUrl.getScheme();
        boolean isFile = "file".equals(scheme);
        boolean isContent = "content".equals(scheme);
        boolean isAssets = "assets".equals(scheme);
        InputStream stream = null;
        if (isFile || isContent || isAssets) {
            try {
                // Content URIs and plain files are zipped landscapes, assets and directories hold a bare manifest
                boolean isZip;
                if (isContent) {
                    stream = this.myContext.getContentResolver().openInputStream(this.myUrl);
                    isZip = true;
                } else if (isAssets) {
                    stream = Host.geti().getContext().getAssets().open(this.myUrl.getHost() + this.myUrl.getPath() + "/landscape.ywlj");
                    isZip = false;
                } else {
                    String path = this.myUrl.getPath();
                    File file = new File(path);
                    if (file.isDirectory()) {
                        stream = new FileInputStream(new File(path, "landscape.ywlj"));
                        isZip = false;
                    } else {
                        stream = new FileInputStream(file);
                        isZip = true;
                    }
                }
                if (isZip) {
                    result = null;
                    ZipInputStream zip = new ZipInputStream(stream);
                    while (true) {
                        // Only the first entry whose name ends in ywlj is parsed, read straight
                        // from the zip stream. Other entries are skipped, and running out of
                        // entries leaves result null.
                        ZipEntry zEnt = zip.getNextEntry();
                        if (zEnt == null) {
                            break;
                        } else if (zEnt.getName().endsWith("ywlj")) {
                            result = LandscapeManifest.loadJson(zip);
                            break;
                        } else {
                            zip.closeEntry();
                        }
                    }
                    // A zip without a manifest entry ends as an error, not as a null result.
                    if (result == null) {
                        loadFinished(new RsError("error", "Missing info zip entry"));
                        IoUtils.closeSilently(stream);
                        return;
                    }
                } else {
                    result = LandscapeManifest.loadJson(stream);
                }
                this.myResult = result;
                IoUtils.closeSilently(stream);
                loadFinished(null);
                return;
            } catch (IllegalStateException e) {
                loadFinished(new RsError("error", RsLocale.get("Error"), e.getMessage()));
                IoUtils.closeSilently(stream);
                return;
            } catch (IllegalArgumentException e) {
                // For a content URI whose document no longer exists, the failure is reported as a
                // load error. Any other argument failure is logged with the URI and reported with
                // its message.
                if (isContent) {
                    if (!DocumentFile.fromSingleUri(this.myContext, this.myUrl).exists()) {
                        loadFinished(new RsError("loadError", RsLocale.get("Landscape load error")));
                        IoUtils.closeSilently(stream);
                        return;
                    }
                }
                Logger.report("LandscapeManifestDiskLoadTask.zip.IllegalArgumentException", "myUrl=" + this.myUrl);
                loadFinished(new RsError("error", RsLocale.get("Error"), e.getMessage()));
                IoUtils.closeSilently(stream);
                return;
            } catch (SecurityException e) {
                // Denied permission is recognised by the exception message prefix and becomes a
                // storageAccessDenied error that keeps the message as details.
                if (e.getMessage().startsWith("Permission Denial")) {
                    RsError error = new RsError("storageAccessDenied", RsLocale.get("Storage access denied"));
                    error.setDetails(e.getMessage());
                    loadFinished(error);
                } else {
                    loadFinished(new RsError("error", RsLocale.get("Error"), e.getMessage()));
                }
                IoUtils.closeSilently(stream);
                return;
            } catch (IOException e) {
                loadFinished(new RsError("error", RsLocale.get("Error"), e.getMessage()));
                IoUtils.closeSilently(stream);
                return;
            } catch (JSONException e) {
                String path = this.myUrl.getPath();
                // A file is deleted only when the URI path is a directory on disk, which removes
                // the unparsable manifest there; zip files are left untouched.
                if (new File(path).isDirectory()) {
                    removeBadFile(new File(path, "landscape.ywlj"));
                }
                loadFinished(new RsError("error", RsLocale.get("Manifest JSON error")));
                IoUtils.closeSilently(stream);
                return;
            } catch (Throwable t) {
                // Any other failure, an unchecked one or a missing content stream, ends the task
                // with an error too. The stream is closed on every path.
                loadFinished(new RsError("error", RsLocale.get("Error"), t.getMessage()));
                IoUtils.closeSilently(stream);
                return;
            }
        } else {
            // A scheme other than file, content or assets fails at once, with the scheme and URL
            // in the message.
            loadFinished(new RsError("error", "Unexpected scheme \"" + scheme + "\"\nurl: \"" + this.myUrl + "\""));
        }
    }

    private final void loadFinished(RsError error) {
        // The outcome is posted to the thread controller instead of finishing the task directly
        // from the worker thread.
        getThreadController().post(new ManifestLoadErrorCallback(this, error));
    }

    private final void onLoadFinish(RsError error) {
        // Decremented before the cancel check, so the count drops for a cancelled task as well.
        Logger.runningThreadCount--;
        log(String.format("onLoadFinish: %s, ok=%b", this.myUrl, this.myResult != null));
        if (isCancelled()) {
            return;
        }
        if (error != null) {
            errorFinish(error);
        } else {
            done();
        }
    }

    private final void removeBadFile(File file) {
        if (file.exists()) {
            Logger.log("LandscapeManifestDiskLoadTask", "removeBadFile: %s", file.getAbsolutePath());
            file.delete();
        }
    }

    @Override
    protected void doStart() {
        log("doStart: " + this.myUrl);
        // Both counters rise before the thread starts; the running count falls again in
        // onLoadFinish.
        Logger.totalThreadCount++;
        Logger.runningThreadCount++;
        try {
            new Thread(() -> load()).start();
        } catch (OutOfMemoryError ex) {
            throw new RuntimeException("Looks like too many download threads, running=" + Logger.runningThreadCount + ", total=" + Logger.totalThreadCount + "\ncaused by " + ThrowableUtil.stackTraceToString(ex));
        }
    }

    public LandscapeManifest getResult() {
        return this.myResult;
    }

    public Uri getUrl() {
        return this.myUrl;
    }
}
