/*
 * Runs each GoogleDriveFunc job against one Drive that TestUser.signIn connects once for the
 * class. It checks the outcome through listings, getFileData, getFileParents or the status that
 * ErrorCode reports. The helpers upload and folder find each new id again by title, so every title
 * must be unique in the account. "/" stands for the root, whose id getUserInfo returns. The last
 * test ties the status codes to their causes: 404 for an unknown id, 401 for a token that was
 * never issued and 405 when no server answers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Browsing, transfers, folder and file changes, search and file details through GoogleDriveFunc,
 * with the Drive that connectClientService returns.
 */
public class GoogleDriveJobsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static GoogleDriveFunc google = new GoogleDriveFunc();
	static Drive drive;
	/**
	 * The root folder's id, compared against what getFileParents returns.
	 */
	static String root;

	@BeforeClass
	public static void signIn() throws Exception {
		StubServer.start();
		drive = TestUser.signIn(google, tmp.newFolder());
		root = google.getUserInfo(drive);
	}

	/** Writes a local file under a Windows-style name and uploads it; returns the new id. */
	static String upload(String title, byte[] content, String folderId) throws Exception {
		// With the name left empty, UploadFile titles the file after its last backslash, so
		// C:\data\x uploads as x.
		File local = new File(tmp.getRoot(), "C:\\data\\" + title);
		Files.write(local.toPath(), content);
		google.UploadFile(drive, local.getPath(), folderId, "", "application/octet-stream");
		assertEquals(1, google.ErrorCode("Upload"));
		return google.SearchGoogleDriveFileID(drive, title);
	}

	static String folder(String parentId, String name) throws Exception {
		google.CreateNewFolder(drive, parentId, name);
		assertEquals(1, google.ErrorCode("Create"));
		return google.SearchGoogleDriveFileID(drive, name);
	}

	/**
	 * Lists the direct children of one folder through the two-argument retrieveAllFiles, which
	 * takes the folder id first and the Drive second.
	 */
	static ArrayList<String> titles(String folderId) throws Exception {
		ArrayList<String> titles = new ArrayList<String>();
		for (com.google.api.services.drive.model.File file : google.retrieveAllFiles(folderId, drive)) {
			titles.add(file.getTitle());
		}
		return titles;
	}

	@Test
	public void uploadsUnderTheGivenNameOrThePathsLastName() throws Exception {
		File local = new File(tmp.getRoot(), "C:\\data\\upload-source.txt");
		Files.write(local.toPath(), "hello".getBytes("UTF-8"));
		google.UploadFile(drive, local.getPath(), "/", "upload-named.txt", "text/plain");
		assertEquals(1, google.ErrorCode("Upload"));
		google.UploadFile(drive, local.getPath(), "/", "", "text/plain");
		assertEquals(1, google.ErrorCode("Upload"));
		assertTrue(titles(root).contains("upload-named.txt"));
		assertTrue(titles(root).contains("upload-source.txt"));

		// A local file that does not exist reports 414.
		google.UploadFile(drive, new File(tmp.getRoot(), "missing.txt").getPath(), "/", "", "text/plain");
		assertEquals(414, google.ErrorCode("Upload"));
	}

	@Test
	public void createsFoldersInTheRootAndInsideAnother() throws Exception {
		String outer = folder("/", "create-outer");
		String inner = folder(outer, "create-inner");
		// "/" created the outer folder under the root id, and the inner folder sits under the
		// outer one.
		assertEquals(root, google.getFileParents(drive, outer));
		assertEquals(outer, google.getFileParents(drive, inner));
	}

	@Test
	public void listsAFolderIntoRows() throws Exception {
		String folder = folder("/", "browse-folder");
		upload("browse-picture.png", new byte[1536], folder);
		folder(folder, "browse-sub");

		ArrayList<MyFile> rows = google.MyFileList(drive, folder);
		assertEquals("2", google.MyFileInfo(rows, "ArraySize", 0));
		// The order of the listing is not fixed, so the file's index is found by name and the
		// folder takes the other index.
		int file = google.MyFileInfo(rows, "FileName", 0).equals("browse-picture.png") ? 0 : 1;
		assertEquals("file:png", google.MyFileInfo(rows, "FileType", file));
		// 1536 bytes divided by 1024 gives 1.5, shown as "1.5 KB".
		assertEquals("1.5 KB", google.MyFileInfo(rows, "FileSize", file));
		// A file row carries a non-empty OriginalUrl, while the folder row's size is empty.
		assertTrue(google.MyFileInfo(rows, "OriginalUrl", file).length() > 0);
		assertEquals("browse-sub", google.MyFileInfo(rows, "FileName", 1 - file));
		assertEquals("folder", google.MyFileInfo(rows, "FileType", 1 - file));
		assertEquals("", google.MyFileInfo(rows, "FileSize", 1 - file));

		// "/" lists the root, where the new folder shows up as a folder row.
		rows = google.MyFileList(drive, "/");
		boolean found = false;
		for (int i = 0; i < rows.size(); i++) {
			found |= google.MyFileInfo(rows, "FileName", i).equals("browse-folder") && google.MyFileInfo(rows, "FileType", i).equals("folder");
		}
		assertTrue(found);
	}

	@Test
	public void downloadsTheSameBytes() throws Exception {
		byte[] content = "downloaded bytes".getBytes("UTF-8");
		String id = upload("download.txt", content, "/");
		File target = new File(tmp.getRoot(), "download-copy.txt");
		google.DownloadFile(drive, id, target.getPath());
		assertEquals(1, google.ErrorCode("Download"));
		assertArrayEquals(content, Files.readAllBytes(target.toPath()));

		File nothing = new File(tmp.getRoot(), "download-doc.txt");
		// The doc has no content to download, so the call reports 403 and writes no local file.
		google.DownloadFile(drive, TestUser.doc(drive, "download-doc", root), nothing.getPath());
		assertEquals(403, google.ErrorCode("Download"));
		assertTrue(!nothing.exists());
		// The local folder does not exist, which reports 414.
		google.DownloadFile(drive, id, new File(tmp.getRoot(), "no-folder" + File.separator + "download.txt").getPath());
		assertEquals(414, google.ErrorCode("Download"));
		// Every write to /dev/full fails, which reports 406.
		google.DownloadFile(drive, id, "/dev/full");
		assertEquals(406, google.ErrorCode("Download"));
	}

	@Test
	public void renames() throws Exception {
		String id = upload("rename.txt", new byte[3], "/");
		google.Rename(drive, id, "renamed.txt");
		assertEquals(1, google.ErrorCode("Rename"));
		assertEquals("renamed.txt", google.getFileData(drive, id).getFilename());
	}

	@Test
	public void updatesTitleAndContent() throws Exception {
		String id = upload("update.txt", "old".getBytes("UTF-8"), "/");
		File newer = new File(tmp.getRoot(), "update-new.txt");
		Files.write(newer.toPath(), "new content".getBytes("UTF-8"));
		// Changes the title and replaces the content from the local file in one call; the download
		// below proves that the new bytes arrived.
		google.UpdateFile(drive, id, "updated.txt", "updated", "text/plain", newer.getPath(), false);
		assertEquals("updated.txt", google.getFileData(drive, id).getFilename());
		File target = new File(tmp.getRoot(), "update-copy.txt");
		google.DownloadFile(drive, id, target.getPath());
		assertEquals("new content", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
	}

	@Test
	public void deletes() throws Exception {
		String id = upload("delete.txt", new byte[1], "/");
		google.DeleteFile(drive, id);
		assertEquals(1, google.ErrorCode("Delete"));
		// Searching every file for the title finds nothing once the file is deleted.
		assertNull(google.SearchDataBaseID(google.retrieveAllFiles(drive, "All"), "delete.txt"));
	}

	@Test
	public void movesIntoAFolderAndBackToTheRoot() throws Exception {
		String folder = folder("/", "move-folder");
		String id = upload("move.txt", "moved".getBytes("UTF-8"), "/");
		// Move and Copy both report 1; the file that lands in the folder carries a new id, and the
		// root no longer lists it.
		google.MoveFile(drive, id, folder);
		assertEquals(1, google.ErrorCode("Move"));
		assertEquals(1, google.ErrorCode("Copy"));
		assertTrue(titles(folder).contains("move.txt"));
		assertTrue(!titles(root).contains("move.txt"));

		String moved = google.SearchGoogleDriveFileID(drive, "move.txt");
		assertTrue(!moved.equals(id));
		// Moving the new id to "/" puts the file back under the root id.
		google.MoveFile(drive, moved, "/");
		assertEquals(1, google.ErrorCode("Move"));
		assertEquals(root, google.getFileParents(drive, google.SearchGoogleDriveFileID(drive, "move.txt")));
	}

	@Test
	public void findsAFileByName() throws Exception {
		String id = upload("find.txt", new byte[2], "/");
		// A path-like name is matched by its part after the last backslash.
		assertEquals(id, google.SearchGoogleDriveFileID(drive, "C:\\anywhere\\find.txt"));
		assertEquals(id, google.SearchDataBaseID(google.retrieveAllFiles(drive, "MyFile"), "find.txt"));
		// The filter names are passed as they stand; "Trush" lists nothing in this account.
		assertTrue(google.retrieveAllFiles(drive, "Trush").isEmpty());
		assertNull(google.SearchGoogleDriveFileID(drive, "no-such-title.txt"));
	}

	@Test
	public void readsFileDetails() throws Exception {
		String folder = folder("/", "details-folder");
		String id = upload("details.txt", new byte[4], folder);
		MyFile data = google.getFileData(drive, id);
		assertEquals(id, data.getFileID());
		assertEquals("details.txt", data.getFilename());
		assertTrue(data.getFileModifiedTime().length() > 0);
		assertEquals(folder, google.getFileParents(drive, id));
		// getMyFileParentID reads the string form of the parents list and returns the first id in
		// it.
		assertEquals(folder, google.getMyFileParentID(drive.files().get(id).execute().getParents().toString()));
		assertEquals(root, google.getFileParents(drive, folder));
	}

	@Test
	public void reportsTheServersStatus() throws Exception {
		google.DeleteFile(drive, "no-such-id");
		assertEquals(404, google.ErrorCode("Delete"));
		google.Rename(drive, "no-such-id", "x.txt");
		assertEquals(404, google.ErrorCode("Rename"));
		google.MoveFile(drive, "no-such-id", "/");
		assertEquals(404, google.ErrorCode("Move"));
		google.DownloadFile(drive, "no-such-id", new File(tmp.getRoot(), "none.txt").getPath());
		assertEquals(404, google.ErrorCode("Download"));

		Drive stranger = new Drive.Builder(new NetHttpTransport(), new JacksonFactory(),
				new GoogleCredential().setAccessToken("never-issued")).build();
		// The file is uploaded with the signed-in Drive, then a Drive holding a token that was
		// never issued tries to delete it and gets 401.
		google.DeleteFile(stranger, upload("g-error.txt", new byte[1], "/"));
		assertEquals(401, google.ErrorCode("Delete"));
		// getUserInfo returns null and reports its status under Auth.
		assertNull(google.getUserInfo(stranger));
		assertEquals(401, google.ErrorCode("Auth"));

		// Nothing listens on port 1, so the connection is refused and no HTTP status comes back.
		Drive unreachable = new Drive.Builder(new NetHttpTransport(), new JacksonFactory(), null)
				.setRootUrl("https://localhost:1/").build();
		google.DeleteFile(unreachable, "any-id");
		// With no HTTP status to report, the delete gives 405; MyFileList returns null and reports
		// the same code under Browse.
		assertEquals(405, google.ErrorCode("Delete"));
		assertNull(google.MyFileList(unreachable, "/"));
		assertEquals(405, google.ErrorCode("Browse"));
	}
}
