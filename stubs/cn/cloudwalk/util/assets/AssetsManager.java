package cn.cloudwalk.util.assets;

import android.content.Context;

import cn.cloudwalk.util.util.IOUtils;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the cn.cloudwalk face SDK's asset copier (the SDK cannot be had here): copyAsset
 * copies an asset file, or an asset folder with everything under it, into destDir, keeping its
 * path (assets "a/b" -> destDir/a/b). Returns false when something could not be copied.
 */
public class AssetsManager {

    public static boolean copyAsset(Context context, AssetFile asset, File destDir) {
        try {
            String[] children = context.getAssets().list(asset.getPath());
            if (children == null || children.length == 0) {
                return IOUtils.copyAssetsToDest(context, asset.getPath(), new File(destDir, asset.getPath()).getPath());
            }
            boolean ok = true;
            for (String child : children) {
                ok &= copyAsset(context, new AssetFile(asset.getPath() + "/" + child), destDir);
            }
            return ok;
        } catch (IOException e) {
            return false;
        }
    }
}
