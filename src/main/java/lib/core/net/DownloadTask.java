package lib.core.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import rs.lib.mp.RsError;
import rs.lib.mp.locale.RsLocale;
import rs.lib.mp.task.WorkTask;

/**
 * Downloads a url on its own thread into a folder, under the last segment of the url's path. An
 * existing file is kept unless overwrite is set. The file is written under a temporary name and
 * renamed when complete, so a failed download leaves no partial file behind.
 */
public class DownloadTask extends WorkTask {
    private final String myUrl;
    private final File myDir;
    private final File myFile;
    private boolean myOverwrite;

    public DownloadTask(String url, File dir) {
        myUrl = url;
        myDir = dir;
        String path = url;
        int q = path.indexOf('?');
        if (q != -1) {
            path = path.substring(0, q);
        }
        myFile = new File(dir, path.substring(path.lastIndexOf('/') + 1));
    }

    public boolean getOverwrite() {
        return myOverwrite;
    }

    public void setOverwrite(boolean overwrite) {
        myOverwrite = overwrite;
    }

    @Override
    protected void doRun() throws Exception {
        if (!myOverwrite && myFile.exists()) {
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(myUrl).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new RsError("error", RsLocale.get("Error"), "HTTP " + code + ", url: " + myUrl);
            }
            myDir.mkdirs();
            File tmp = new File(myDir, myFile.getName() + ".tmp");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            myFile.delete();
            if (!tmp.renameTo(myFile)) {
                throw new IOException("rename failed: " + myFile);
            }
        } finally {
            connection.disconnect();
        }
    }
}
