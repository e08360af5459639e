/*
 * Checks the background jobs that GoogleDriveFunc and DropboxFunc start: the folder browser, the
 * file downloader and deleter, the auth-code waiter and the Dropbox authorization poller. Each job
 * reports through static fields of GoogleDriveFunc, such as browseResult, downloadresult and
 * deleteResult. A test either reads those fields as soon as the start call returns or polls them
 * with waitFor. The Drive tests share one signed-in Drive, made once for the class. Their uploads
 * carry distinct titles because each id is found again by title.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.api.services.drive.Drive;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Drive background tasks and the Dropbox poller, started as the front end starts them.
 */
public class BackgroundTasksTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static GoogleDriveFunc google = new GoogleDriveFunc();
	/**
	 * Set once by signIn and shared by the Drive tests; the jobs take their inputs from static
	 * fields of GoogleDriveFunc, such as mySourceFilePath and myTargetFilePath, rather than from
	 * arguments.
	 */
	static Drive drive;

	@BeforeClass
	public static void signIn() throws Exception {
		StubServer.start();
		drive = TestUser.signIn(google, tmp.newFolder());
	}

	/**
	 * Polls the condition every 50 ms for up to 200 rounds, about ten seconds, then asserts it one
	 * last time, so a job that never finishes fails the test instead of hanging it.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Uploads into the given folder id and finds the new file again by title, so the title must
	 * not match any other file in the account.
	 */
	static String upload(String title, byte[] content, String folderId) throws Exception {
		File local = new File(tmp.getRoot(), title);
		Files.write(local.toPath(), content);
		google.UploadFile(drive, local.getPath(), folderId, title, "text/plain");
		return google.SearchGoogleDriveFileID(drive, title);
	}

	@Test
	public void folderBrowserListsTheRootAndAFolder() throws Exception {
		google.CreateNewFolder(drive, "/", "background-folder");
		String folder = google.SearchGoogleDriveFileID(drive, "background-folder");
		upload("background-inside.txt", new byte[2048], folder);
		TestUser.doc(drive, "background-doc", folder);

		google.StartFolderBrowser(drive, folder);
		// Read straight after StartFolderBrowser, with no waitFor, so the rows must already be in
		// place when that call returns.
		ArrayList<MyFile> rows = GoogleDriveFunc.myFileInfo.get();
		assertTrue(GoogleDriveFunc.browseResult);
		// The folder holds exactly the upload and the doc, listed in that order.
		assertEquals("2", google.MyFileInfo(rows, "ArraySize", 0));
		assertEquals("background-inside.txt", google.MyFileInfo(rows, "FileName", 0));
		assertEquals("file:txt", google.MyFileInfo(rows, "FileType", 0));
		assertEquals("background-doc", google.MyFileInfo(rows, "FileName", 1));

		google.StartFolderBrowser(drive, "/");
		rows = GoogleDriveFunc.myFileInfo.get();
		assertTrue(GoogleDriveFunc.browseResult);
		boolean found = false;
		for (MyFile row : rows) {
			found |= row.getFilename().equals("background-folder") && row.getFileType().equals("folder");
		}
		assertTrue(found);
	}

	@Test
	public void fileDownloaderWritesUnderTheDriveTitle() throws Exception {
		byte[] content = "background".getBytes("UTF-8");
		String id = upload("background-download.txt", content, "/");
		File folder = tmp.newFolder("downloads");
		// The target folder ends in a separator; the job writes the file inside it under its Drive
		// title.
		google.StartFileDownloader(drive, id, folder.getPath() + File.separator);
		waitFor(() -> GoogleDriveFunc.downloadresult);
		assertArrayEquals(content, Files.readAllBytes(new File(folder, "background-download.txt").toPath()));

		// An unknown id, a file with no content and a missing folder write nothing; run here, so
		// that the end is known.
		for (String none : new String[] {"no-such-id", TestUser.doc(drive, "background-doc.txt", google.getUserInfo(drive))}) {
			// Cleared before each run, so a true left over from the earlier download cannot make
			// the check pass.
			GoogleDriveFunc.downloadresult = false;
			GoogleDriveFunc.mySourceFilePath = none;
			// Calls run() on this thread instead of starting a job, so the flag is final by the
			// time it is checked.
			new FileDownloader(google).run();
			assertFalse(GoogleDriveFunc.downloadresult);
		}
		// Only the first download wrote a file; neither the unknown id nor the doc left anything
		// behind.
		assertEquals(1, folder.list().length);
		GoogleDriveFunc.mySourceFilePath = id;
		GoogleDriveFunc.myTargetFilePath = new File(folder, "missing").getPath() + File.separator;
		new FileDownloader(google).run();
		assertFalse(GoogleDriveFunc.downloadresult);
		// A write that fails, into a full device, is no success.
		GoogleDriveFunc.mySourceFilePath = upload("full", content, "/");
		// The folder "/dev/" plus the title "full" gives /dev/full, where every write fails for
		// lack of space.
		GoogleDriveFunc.myTargetFilePath = "/dev/";
		new FileDownloader(google).run();
		assertFalse(GoogleDriveFunc.downloadresult);
	}

	@Test
	public void fileDeleterDeletes() throws Exception {
		String id = upload("background-delete.txt", new byte[1], "/");
		google.StartFileDeleter(drive, id);
		waitFor(() -> GoogleDriveFunc.deleteResult);
		// Searching every file for the title finds nothing once deleteResult is set.
		assertNull(google.SearchDataBaseID(google.retrieveAllFiles(drive, "All"), "background-delete.txt"));
	}

	@Test
	public void authCodeWaiterTakesTheCode() throws Exception {
		File dir = tmp.newFolder();
		String url = google.getAuthURL(new File(dir, "bob.json").getPath(), Example.clientSecrets(dir));
		// Emptied first, so a non-empty code afterwards can only have come through the waiter.
		GoogleDriveFunc.code = "";
		Thread waiter = new Thread(new AuthCodeWaiter(google));
		waiter.start();
		Example.allow(url);
		// Bounded at ten seconds, so a waiter that never sees the code cannot hang the run; the
		// assertion below then fails.
		waiter.join(10000);
		assertFalse(GoogleDriveFunc.code.isEmpty());
		GoogleDriveFunc.getReceiver().stop();
	}

	@Test
	public void authPollerSavesTheStateFile() throws Exception {
		DropboxFunc dropbox = new DropboxFunc();
		String state = new File(tmp.getRoot(), "poller.json").getPath();
		DropboxFunc data = dropbox.getAuthorizationData();
		// The state path reaches DropboxFunc only through this call, made before the poller starts
		// and before any state file exists.
		dropbox.MyFileList("/", state);
		Thread poller = new Thread(new DropboxFunc.AuthPoller(data));
		poller.start();
		Example.allow(dropbox.getAuthorizationUrl(data));
		poller.join(10000);
		// The poller wrote the state file after the Allow, and a listing made with it now reports
		// 1.
		assertTrue(dropbox.SearchJSON(state));
		dropbox.MyFileList("/", state);
		assertEquals(1, dropbox.ErrorCode("Browse"));
	}
}
