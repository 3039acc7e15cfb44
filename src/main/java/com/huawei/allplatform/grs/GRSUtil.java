package com.huawei.allplatform.grs;

import android.content.Context;
import android.content.res.AssetManager;

import com.huawei.allplatform.utils.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts the SDK's bottom-up files where the native side reads them: the route service's root
 * files, the CA files, the analytics files and the AI models, each shipped as an assets folder
 * (grs, ca, ha, aimodel) and copied to files/hrtc/version/ under the same name.
 */
public class GRSUtil {
    private static final String TAG = "GRSUtil";

    private static final GRSUtil INSTANCE = new GRSUtil();

    public static String grsInRootPath = "";

    public static String caInFilePath = "";

    public static String haInFilePath = "";

    public static String aiModelFilePath = "";

    private Context context;

    public static GRSUtil getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Copies the files for this SDK version and sets the paths.
     *
     * @param context a context
     * @param version the SDK version
     * @param isGrsPath whether the route service's root files are wanted too
     * @return whether every file was copied
     */
    public boolean init(Context context, String version, boolean isGrsPath) {
        File root = new File(context.getFilesDir(), "hrtc" + File.separator + version);
        try {
            if (isGrsPath) {
                grsInRootPath = copyAssets(context, "grs", root);
            }
            caInFilePath = copyAssets(context, "ca", root);
            haInFilePath = copyAssets(context, "ha", root);
            aiModelFilePath = copyAssets(context, "aimodel", root);
            return true;
        } catch (IOException e) {
            Logger.e(TAG, "copy assets failed: " + e.getMessage());
            return false;
        }
    }

    private static String copyAssets(Context context, String name, File root) throws IOException {
        File dir = new File(root, name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("mkdirs " + name);
        }
        AssetManager assets = context.getAssets();
        for (String file : assets.list(name)) {
            try (InputStream in = assets.open(name + "/" + file);
                OutputStream out = new FileOutputStream(new File(dir, file))) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return dir.getCanonicalPath();
    }
}
