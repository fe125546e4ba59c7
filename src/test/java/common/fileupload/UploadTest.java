/*
 * Uploads a multipart body and checks that the file lands in the configured upload directory under
 * its bare file name.
 */
package common.fileupload;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class UploadTest {

	@Test
	public void storesTheUploadedFileUnderItsBareName() throws Exception {
		Path stored = Paths.get(UploadConfig.getInstance().getUploadPath(), "upload-test.txt");
		Files.deleteIfExists(stored);
		// The client name carries a Windows path, but only "upload-test.txt" may appear under the
		// upload path.
		new UploadExample().doUpload(UploadExample.multipart("C:\\docs\\upload-test.txt", "file body"));
		assertEquals("file body", new String(Files.readAllBytes(stored), StandardCharsets.UTF_8));
		Files.delete(stored);
	}
}
