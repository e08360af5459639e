import com.google.api.services.drive.Drive;

import java.io.File;

/**
 * The sign-ins that the tests share, as the front end runs them; the user's Allow and the client
 * secrets are the example's.
 */
class TestUser {

	/** Dropbox's authorization; the state file is saved at the path. */
	static void authorize(DropboxFunc dropbox, String stateFile) throws Exception {
		DropboxFunc data = dropbox.getAuthorizationData();
		Example.allow(dropbox.getAuthorizationUrl(data));
		dropbox.getAuthorization(data, stateFile);
	}

	static Drive signIn(GoogleDriveFunc google, File dir) throws Exception {
		String secrets = Example.clientSecrets(dir);
		String account = new File(dir, "user.json").getPath();
		Example.allow(google.getAuthURL(account, secrets));
		return google.connectClientService(account, secrets);
	}
}
