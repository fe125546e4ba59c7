/*
 * Parses a multipart HTTP request using limits and paths from UploadConfig and saves each uploaded
 * file into the configured upload directory. Subclasses supply execute, which sees each cleaned
 * file name before that file is written. A MyException thrown there stops the save of that file
 * and of every later one.
 */
package common.fileupload;

import common.exception.MyException;
import common.log.Log;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;

public abstract class Upload {
    public Upload() {
    }

    public void doUpload(HttpServletRequest request) throws MyException {
        try {
            UploadConfig config = UploadConfig.getInstance();
            DiskFileUpload fu = new DiskFileUpload();
            // The sizes are stored as strings and parsed here, so a non-numeric setting raises
            // NumberFormatException, which the generic catch wraps in MyException.
            fu.setSizeMax(
                Integer.parseInt(config.getMaxSize()));
            fu.setSizeThreshold(
                Integer.parseInt(config.getHoldSize()));
            fu.setRepositoryPath(config.getTempPath());
            List fileItems = fu.parseRequest(request);
            Iterator it = fileItems.iterator();
            while (it.hasNext()) {
                FileItem fileItem = (FileItem) it.next();
                String fileName = fileItem.getName();
                // Plain form fields have a null name and are skipped.
                if (fileName != null) {
                    // Only the part after the last slash or backslash is kept, so a client path
                    // such as C:\docs\a.txt becomes a.txt.
                    int idx = Math.max(fileName.lastIndexOf("\\"),
                        fileName.lastIndexOf("/"));
                    if (idx >= 0) {
                        fileName = fileName.substring(idx + 1);
                    }
                    if (fileName.equals(".") || fileName.equals("..")) {
                        throw new MyException("Invalid file name!");
                    }
                    this.execute(fileName);
                    // The target is built by plain concatenation, so the configured upload path
                    // must end with its own separator.
                    fileItem.write(new File(config.getUploadPath() + fileName));
                }
            }
        } catch (FileUploadException fuException) {
            Log.error(fuException);
            throw new MyException(fuException);
        } catch (Exception ex) {
            Log.error(ex);
            throw new MyException(ex);
        }
    }

    public abstract void execute(String fileName) throws MyException;
}
