/*
 * Checks the rules that run without a server. These are the free local path that
 * DropboxFunc.DownloadSerialNumberFile picks, the JSON round trip of DropboxFunc.State, the free
 * name that GoogleDriveFunc.CheckLocalFileStatus picks inside a folder and the parent id read from
 * a parents string. Each test gets a fresh temporary folder, so only the files that test creates
 * count as taken names.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The local rules that the jobs rest on and that need no server.
 */
public class LocalRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void dropboxSerialNumberGivesAFreeLocalPath() throws Exception {
		DropboxFunc dropbox = new DropboxFunc();
		String free = new File(tmp.getRoot(), "a.txt").getPath();
		// A free path comes back unchanged.
		assertEquals(free, dropbox.DownloadSerialNumberFile(free));

		tmp.newFile("a.txt");
		// Each taken name moves the counter up by one: with a.txt taken the result is "a (1).txt",
		// and with both taken it is "a (2).txt".
		assertEquals(new File(tmp.getRoot(), "a (1).txt").getPath(), dropbox.DownloadSerialNumberFile(free));
		tmp.newFile("a (1).txt");
		assertEquals(new File(tmp.getRoot(), "a (2).txt").getPath(), dropbox.DownloadSerialNumberFile(free));
	}

	@Test
	public void dropboxStateSavesAndLoadsItsFields() throws Exception {
		DropboxFunc dropbox = new DropboxFunc();
		String path = new File(tmp.getRoot(), "state.json").getPath();
		DropboxFunc.Content.Folder tree = new DropboxFunc.Content.Folder();
		// A tree of one file node, holding its path, a size and two time strings; the load below
		// reads back the size and reads the last string as clientMtime.
		tree.children.put("a.txt", new DropboxFunc.Node("/a.txt", new DropboxFunc.Content.File("1 KB", "mon", "tue")));
		DropboxFunc.State state = new DropboxFunc.State(new AppKeyPair("key", "secret"), new AccessTokenPair("token", "tsecret"), tree);

		state.save(path);
		// With cursor null, save leaves the cursor key out of the JSON.
		assertFalse(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8").contains("cursor"));
		DropboxFunc.State loaded = DropboxFunc.State.load(path);
		// A successful load reports 1 under Json; loading a missing file below gives null and
		// 1005.
		assertEquals(1, dropbox.ErrorCode("Json"));
		assertEquals("key", loaded.appKey.key);
		assertEquals("secret", loaded.appKey.secret);
		assertEquals("token", loaded.accessToken.key);
		assertEquals("tsecret", loaded.accessToken.secret);
		assertNull(loaded.cursor);
		DropboxFunc.Content.File file = (DropboxFunc.Content.File) loaded.tree.children.get("a.txt").content;
		assertEquals("/a.txt", loaded.tree.children.get("a.txt").path);
		assertEquals("1 KB", file.size);
		assertEquals("tue", file.clientMtime);

		state.cursor = "c1";
		state.save(path);
		assertEquals("c1", DropboxFunc.State.load(path).cursor);

		assertNull(DropboxFunc.State.load(new File(tmp.getRoot(), "missing.json").getPath()));
		assertEquals(1005, dropbox.ErrorCode("Json"));
	}

	@Test
	public void googleLocalFileStatusGivesAFreeName() throws Exception {
		GoogleDriveFunc google = new GoogleDriveFunc();
		String folder = tmp.getRoot().getPath();
		assertEquals("a.txt", google.CheckLocalFileStatus(folder, "a.txt"));
		tmp.newFile("a.txt");
		assertEquals("a (1).txt", google.CheckLocalFileStatus(folder, "a.txt"));
		tmp.newFile("a.tar.gz");
		// The counter goes before the last dot only, so a.tar.gz becomes "a.tar (1).gz", and
		// README, which has no dot, becomes "README (1)".
		assertEquals("a.tar (1).gz", google.CheckLocalFileStatus(folder, "a.tar.gz"));
		tmp.newFile("README");
		assertEquals("README (1)", google.CheckLocalFileStatus(folder, "README"));
	}

	@Test
	public void googleParentIdIsTheFirstOfTheList() {
		GoogleDriveFunc google = new GoogleDriveFunc();
		// An empty list gives ""; otherwise the first entry's id comes back, here abc rather than
		// def.
		assertEquals("", google.getMyFileParentID("[]"));
		assertEquals("abc", google.getMyFileParentID("[{\"id\":\"abc\",\"isRoot\":true}, {\"id\":\"def\"}]"));
	}
}
