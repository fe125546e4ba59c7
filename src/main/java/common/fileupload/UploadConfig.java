/*
 * Loads the upload directory, temporary directory and two size limits from conf/upload.xml and
 * serves them through one lazily created shared instance. The values stay as strings, and Upload
 * parses the sizes to int.
 */
package common.fileupload;

import common.exception.MyException;
import common.log.Log;
import common.xml.Jdom;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class UploadConfig {
    //实例
    private static UploadConfig _instance = null;
    /**
     * The four element names passed to Jdom are also the keys read back from the returned
     * Properties. A read failure is logged and rethrown as a new MyException.
     */
    private UploadConfig() throws MyException {
        try {
            ArrayList nodes = new ArrayList();
            nodes.add("UploadPath");
            nodes.add("TempPath");
            nodes.add("MaxSize");
            nodes.add("HoldSize");
            Properties config = Jdom.getElementValue("conf/upload.xml",
                nodes);
            uploadPath = (String) config.get("UploadPath");
            tempPath = (String) config.get("TempPath");
            maxSize = (String) config.get("MaxSize");
            holdSize = (String) config.get("HoldSize");
        } catch (MyException e) {
            Log.error(e);
            throw new MyException("Read socket config error!");
        }
    }

    /**
     * The instance is built on the first call. A failed load leaves _instance null, so the next
     * call reads the file again.
     */
    public static UploadConfig getInstance() throws MyException {
        if (_instance == null) {
            _instance = new UploadConfig();
        }
        return _instance;
    }

    //upload
    private String uploadPath = null;
    private String tempPath = null;
    private String maxSize = null;
    private String holdSize = null;

    public String getHoldSize() {
        return holdSize;
    }

    public String getMaxSize() {
        return maxSize;
    }

    public String getTempPath() {
        return tempPath;
    }

    public String getUploadPath() {
        return uploadPath;
    }
}
