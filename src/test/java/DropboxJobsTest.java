/*
 * Runs each DropboxFunc job against a state file that TestUser.authorize writes once for the
 * class, then checks both the result and the status that ErrorCode reports afterwards. Each test
 * works in its own remote folder, such as /upload, /browse or /move, so the shared account keeps
 * their files apart. Success reads as 1. The last test ties the other codes to their causes: 1005
 * without a state file, 404 for a missing remote path and 403 for a folder that already exists. It
 * also checks 414 for a missing local file or folder and 401 for a token the server never issued.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.session.AccessTokenPair;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Authorization, browsing, transfers, folder and file changes, media links, thumbnails and the state
 * file through DropboxFunc, as the front end calls it.
 */
public class DropboxJobsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static DropboxFunc dropbox = new DropboxFunc();
	/**
	 * Path of the authorized state file; the calls below pass it because they take their
	 * authorization from it.
	 */
	static String state;

	@BeforeClass
	public static void authorize() throws Exception {
		StubServer.start();
		state = new File(tmp.getRoot(), "state.json").getPath();
		TestUser.authorize(dropbox, state);
	}

	/** Writes a local file under a Windows-style name and uploads it into the folder. */
	static void upload(String folder, String name, byte[] content) throws Exception {
		File local = new File(tmp.getRoot(), "C:\\up\\" + name);
		Files.write(local.toPath(), content);
		dropbox.UploadFile(local.getPath(), folder, "", state);
		assertEquals(1, dropbox.ErrorCode("Upload"));
	}

	static List<String> names(String folder) {
		List<String> names = new ArrayList<String>();
		for (DropboxAPI.Entry entry : dropbox.MyFileList(folder, state)) {
			names.add(entry.fileName());
		}
		return names;
	}

	@Test
	public void authorizesAndSavesTheStateFile() throws Exception {
		String file = new File(tmp.getRoot(), "auth.json").getPath();
		// The file does not exist yet, so SearchJSON is false.
		assertFalse(dropbox.SearchJSON(file));
		DropboxFunc data = dropbox.getAuthorizationData();
		assertEquals(1, dropbox.ErrorCode("Auth"));
		String url = dropbox.getAuthorizationUrl(data);
		assertTrue(url, url.startsWith("https://www.dropbox.com:443/1/oauth/authorize?oauth_token="));
		// No access token can be had before the user allows the request.
		assertFalse(dropbox.AccessToken(data));

		Example.allow(url);
		// Exchanges the allowed request for a token and writes it to the file, which then serves a
		// listing.
		dropbox.getAuthorization(data, file);
		assertEquals(1, dropbox.ErrorCode("Auth"));
		assertTrue(dropbox.SearchJSON(file));
		dropbox.MyFileList("/", file);
		assertEquals(1, dropbox.ErrorCode("Browse"));
	}

	@Test
	public void uploadsUnderTheGivenNameOrThePathsLastName() throws Exception {
		File local = new File(tmp.getRoot(), "C:\\up\\upload-source.txt");
		Files.write(local.toPath(), "hello".getBytes("UTF-8"));
		dropbox.UploadFile(local.getPath(), "/upload/", "upload-named.txt", state);
		assertEquals(1, dropbox.ErrorCode("Upload"));
		// An empty name falls back to the last part of the local path after the backslash, here
		// upload-source.txt.
		dropbox.UploadFile(local.getPath(), "/upload/", "", state);
		assertEquals(1, dropbox.ErrorCode("Upload"));
		assertTrue(names("/upload").contains("upload-named.txt"));
		assertTrue(names("/upload").contains("upload-source.txt"));
	}

	@Test
	public void createsAFolder() {
		dropbox.CreateNewFolder("/create", state);
		assertEquals(1, dropbox.ErrorCode("Create"));
		assertTrue(dropbox.MetaData("/create", state).isDir);
	}

	@Test
	public void listsAFolderIntoRows() throws Exception {
		upload("/browse/", "picture.png", new byte[1536]);
		dropbox.CreateNewFolder("/browse/sub", state);
		List<DropboxAPI.Entry> list = dropbox.MyFileList("/browse", state);
		assertEquals(1, dropbox.ErrorCode("Browse"));
		assertEquals("2", dropbox.MyFileInfo(list, "ArraySize", 0));
		// The order of the listing is not fixed, so the file's index is found by name and the
		// folder takes the other index.
		int file = dropbox.MyFileInfo(list, "FileName", 0).equals("picture.png") ? 0 : 1;
		assertEquals("/browse/picture.png", dropbox.MyFileInfo(list, "FileID", file));
		// 1536 bytes divided by 1024 gives 1.5, shown as "1.5 KB".
		assertEquals("1.5 KB", dropbox.MyFileInfo(list, "FileSize", file));
		assertEquals("file:png", dropbox.MyFileInfo(list, "FileType", file));
		assertTrue(dropbox.MyFileInfo(list, "FileModifiedTime", file).length() > 0);
		// A folder's id keeps a trailing slash, and its size is empty.
		assertEquals("/browse/sub/", dropbox.MyFileInfo(list, "FileID", 1 - file));
		assertEquals("folder", dropbox.MyFileInfo(list, "FileType", 1 - file));
		assertEquals("", dropbox.MyFileInfo(list, "FileSize", 1 - file));
	}

	@Test
	public void downloadsTheSameBytesIntoAFreeName() throws Exception {
		byte[] content = "dropbox bytes".getBytes("UTF-8");
		upload("/download/", "a.txt", content);
		String local = new File(tmp.getRoot(), "download.txt").getPath();
		dropbox.DownloadFile("/download/a.txt", local, state);
		assertEquals(1, dropbox.ErrorCode("Download"));
		assertArrayEquals(content, Files.readAllBytes(new File(local).toPath()));

		// download.txt now exists, so the next free name puts " (1)" before the extension.
		String free = dropbox.DownloadSerialNumberFile(local);
		assertEquals(new File(tmp.getRoot(), "download (1).txt").getPath(), free);
		dropbox.DownloadFile("/download/a.txt", free, state);
		assertArrayEquals(content, Files.readAllBytes(new File(free).toPath()));
	}

	@Test
	public void deletes() throws Exception {
		upload("/delete/", "a.txt", new byte[1]);
		dropbox.DeleteFile("/delete/a.txt", state);
		assertEquals(1, dropbox.ErrorCode("Delete"));
		assertTrue(names("/delete").isEmpty());
	}

	@Test
	public void movesIntoAFolder() throws Exception {
		upload("/move/", "a.txt", new byte[1]);
		dropbox.CreateNewFolder("/move/box", state);
		// The target folder ends in a slash; the file keeps its name inside it and leaves /move.
		dropbox.MoveFile("/move/a.txt", "/move/box/", state);
		assertEquals(1, dropbox.ErrorCode("Move"));
		assertEquals(List.of("a.txt"), names("/move/box"));
		assertEquals(List.of("box"), names("/move"));
	}

	@Test
	public void renames() throws Exception {
		upload("/rename/", "old.txt", new byte[1]);
		// RenameFile takes only the new name and keeps the file in its folder.
		dropbox.RenameFile("/rename/old.txt", "new.txt", state);
		assertEquals(1, dropbox.ErrorCode("Rename"));
		assertEquals(List.of("new.txt"), names("/rename"));
	}

	@Test
	public void givesAMediaUrlThatServesTheBytes() throws Exception {
		byte[] content = "media".getBytes("UTF-8");
		upload("/media/", "clip.mp4", content);
		String url = dropbox.GetOriginalURL("/media/clip.mp4", state);
		assertTrue(url, url.startsWith("http://"));
		// The link is fetched directly and serves the uploaded bytes unchanged.
		assertArrayEquals(content, new URL(url).openStream().readAllBytes());
	}

	@Test
	public void savesAJpegThumbnail() throws Exception {
		File png = new File(tmp.getRoot(), "thumbnail.png");
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		upload("/thumbnail/", "photo.png", Files.readAllBytes(png.toPath()));
		// The save folder and the name are joined with a backslash, so here the file stands in tmp.
		String thumbs = new File(tmp.getRoot(), "thumbs").getPath();
		String path = dropbox.GetThumbnailPath("/thumbnail/photo.png", thumbs, state);
		byte[] jpeg = Files.readAllBytes(new File(path).toPath());
		// Every JPEG begins with the bytes 0xFF 0xD8, so the thumbnail is stored as JPEG even
		// though a PNG was uploaded.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		// The 300-pixel-wide image comes back 128 pixels wide.
		assertEquals(128, ImageIO.read(new File(path)).getWidth());

		// A failed call returns "" and leaves no descriptor of this process on its file.
		assertEquals("", dropbox.GetThumbnailPath("/thumbnail/none.png", thumbs, state));
		// Each entry in /proc/self/fd links to a file that this process holds open; none may point
		// at the path of the failed thumbnail.
		for (Path fd : Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			assertFalse(Files.isSymbolicLink(fd) && Files.readSymbolicLink(fd).toString().equals(thumbs + "\\none.png"));
		}
	}

	@Test
	public void reportsTheStatus() throws Exception {
		String none = new File(tmp.getRoot(), "none.json").getPath();
		// none.json was never written, so each call below runs without a state file and reports
		// 1005.
		dropbox.MyFileList("/", none);
		dropbox.DownloadFile("/a.txt", new File(tmp.getRoot(), "x.txt").getPath(), none);
		// The state file serves only as an existing local file to upload.
		dropbox.UploadFile(state, "/", "x.json", none);
		dropbox.CreateNewFolder("/x", none);
		dropbox.DeleteFile("/x", none);
		dropbox.MoveFile("/x", "/y/", none);
		dropbox.RenameFile("/x", "y", none);
		for (String call : new String[] {"Browse", "Download", "Upload", "Create", "Delete", "Move", "Rename"}) {
			assertEquals(call, 1005, dropbox.ErrorCode(call));
		}

		dropbox.DeleteFile("/nowhere", state);
		assertEquals(404, dropbox.ErrorCode("Delete"));
		dropbox.MyFileList("/nowhere", state);
		assertEquals(404, dropbox.ErrorCode("Browse"));
		dropbox.DownloadFile("/nowhere.txt", new File(tmp.getRoot(), "nowhere.txt").getPath(), state);
		assertEquals(404, dropbox.ErrorCode("Download"));
		dropbox.CreateNewFolder("/taken", state);
		// A second create of the same folder reports 403.
		dropbox.CreateNewFolder("/taken", state);
		assertEquals(403, dropbox.ErrorCode("Create"));
		// The local folder no-folder does not exist, so the download reports 414, as does the
		// upload of a missing local file below.
		dropbox.DownloadFile("/any.txt", new File(tmp.getRoot(), "no-folder" + File.separator + "a.txt").getPath(), state);
		assertEquals(414, dropbox.ErrorCode("Download"));
		dropbox.UploadFile(new File(tmp.getRoot(), "missing.txt").getPath(), "/", "", state);
		assertEquals(414, dropbox.ErrorCode("Upload"));

		String stranger = new File(tmp.getRoot(), "stranger.json").getPath();
		DropboxFunc.State saved = DropboxFunc.State.load(state);
		// Keeps the saved app key and tree but swaps in a token pair that the server never issued,
		// so both calls report 401.
		new DropboxFunc.State(saved.appKey, new AccessTokenPair("never", "issued"), saved.tree).save(stranger);
		dropbox.MyFileList("/", stranger);
		assertEquals(401, dropbox.ErrorCode("Browse"));
		dropbox.CreateNewFolder("/x", stranger);
		assertEquals(401, dropbox.ErrorCode("Create"));
	}
}
