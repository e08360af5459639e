import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ParentReference;

import java.io.File;
import java.util.Arrays;

/**
 * The sign-ins that the tests share, as the front end runs them; the user's Allow and the client
 * secrets are the example's.
 */
class TestUser {

	/** Dropbox's authorization; the state file is saved at the path. */
	static void authorize(DropboxFunc dropbox, String stateFile) throws Exception {
		// The same data goes to both the URL and getAuthorization, which runs only after
		// Example.allow.
		DropboxFunc data = dropbox.getAuthorizationData();
		Example.allow(dropbox.getAuthorizationUrl(data));
		dropbox.getAuthorization(data, stateFile);
	}

	/**
	 * Google's sign-in; the account path user.json in dir and the same secrets go to both steps.
	 */
	static Drive signIn(GoogleDriveFunc google, File dir) throws Exception {
		String secrets = Example.clientSecrets(dir);
		String account = new File(dir, "user.json").getPath();
		Example.allow(google.getAuthURL(account, secrets));
		return google.connectClientService(account, secrets);
	}

	/** A native Docs file in the folder: it has no content, so no size and no download URL. */
	static String doc(Drive drive, String title, String folderId) throws Exception {
		return drive.files().insert(new com.google.api.services.drive.model.File().setTitle(title)
				.setMimeType("application/vnd.google-apps.document")
				.setParents(Arrays.asList(new ParentReference().setId(folderId)))).execute().getId();
	}
}
