package cn.cloudwalk.util.assets;

/**
 * Stand-in for the cn.cloudwalk face SDK's asset path (the SDK cannot be had here): a file or a
 * folder under the app's assets, copied by AssetsManager.copyAsset.
 */
public class AssetFile {

    private final String path;

    public AssetFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
