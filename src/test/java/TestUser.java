import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * What the user does in the browser, and the Drive sign-in that the tests share.
 */
class TestUser {

	/**
	 * The user's Allow: the consent page's link is its URL with &allow=yes. Google answers with a
	 * redirect to the local receiver, followed here by hand since it goes from https to http.
	 */
	static void allow(String url) throws IOException {
		HttpURLConnection page = (HttpURLConnection) new URL(url + "&allow=yes").openConnection();
		page.setInstanceFollowRedirects(false);
		if (page.getResponseCode() == 302) {
			((HttpURLConnection) new URL(page.getHeaderField("Location")).openConnection()).getResponseCode();
		}
	}

	/** Dropbox's authorization, as the front end runs it; the state file is saved at the path. */
	static void authorize(DropboxFunc dropbox, String stateFile) throws Exception {
		DropboxFunc data = dropbox.getAuthorizationData();
		allow(dropbox.getAuthorizationUrl(data));
		dropbox.getAuthorization(data, stateFile);
	}

	static String clientSecrets(File dir) throws IOException {
		File file = new File(dir, "client_secrets.json");
		Files.write(file.toPath(), ("{\"installed\":{\"client_id\":\"backend-test\",\"client_secret\":\"s3cret\","
				+ "\"redirect_uris\":[\"http://localhost\"],\"auth_uri\":\"https://accounts.google.com/o/oauth2/auth\","
				+ "\"token_uri\":\"https://accounts.google.com/o/oauth2/token\"}}").getBytes("UTF-8"));
		return file.getPath();
	}

	static Drive signIn(GoogleDriveFunc google, File dir) throws Exception {
		String secrets = clientSecrets(dir);
		String account = new File(dir, "user.json").getPath();
		allow(google.getAuthURL(account, secrets));
		return google.connectClientService(account, secrets);
	}
}
