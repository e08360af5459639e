import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.api.services.drive.Drive;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Signing in to Drive through the stand-in, as the front end does.
 */
public class GoogleSignInTest {

	/**
	 * A fresh folder for each test, so alice.json does not exist when a test starts.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void listen() throws Exception {
		StubServer.start();
	}

	@Test
	public void signsInAndReusesTheStoredCredential() throws Exception {
		GoogleDriveFunc google = new GoogleDriveFunc();
		String secrets = Example.clientSecrets(tmp.getRoot());
		File account = new File(tmp.getRoot(), "alice.json");

		String url = google.getAuthURL(account.getPath(), secrets);
		assertTrue(url, url.startsWith("https://accounts.google.com/o/oauth2/auth?"));
		// Google redirects to a local receiver on this port.
		assertTrue(url, url.contains("redirect_uri=http://localhost:"));
		assertEquals(1, google.ErrorCode("Auth"));

		Example.allow(url);
		Drive drive = google.connectClientService(account.getPath(), secrets);
		assertNotNull(drive);
		assertEquals(1, google.ErrorCode("Auth"));
		// The credential is stored in the account file.
		assertTrue(new String(Files.readAllBytes(account.toPath()), "UTF-8").contains("access_token"));

		// The receiver still holds the used code, which the token endpoint refuses, so this only
		// passes when the stored credential is reused.
		assertNotNull(google.connectClientService(account.getPath(), secrets));
		assertEquals(1, google.ErrorCode("Auth"));
	}

	@Test
	public void unknownHostIsUnreachable() {
		GoogleDriveFunc google = new GoogleDriveFunc();
		// The .invalid domain never resolves. An unreachable host sets Auth to 405.
		google.ConnectionStatus("https://nowhere.invalid/o/oauth2/auth");
		assertEquals(405, google.ErrorCode("Auth"));
	}
}
