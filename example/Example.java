import com.dropbox.client2.DropboxAPI;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The library's example, as a front end calls it: signs in to Google Drive, uploads a file that it
 * writes, lists the root and downloads the file back; then authorizes Dropbox and does the same. It
 * prints each result and status code, and exits non-zero when a status isn't 1. The user's Allow
 * is one request of the consent page's URL plus &allow=yes, the link that the stand-in's page
 * holds; against the real services, click Allow on the printed page in a browser instead.
 */
public class Example {

	/**
	 * Counts the statuses that are not 1. The exit code at the end depends only on this count.
	 */
	static int failures = 0;

	public static void main(String[] args) throws Exception {
		File dir = Files.createTempDirectory("backend-example").toFile();
		File local = new File(dir, "hello.txt");
		Files.write(local.toPath(), "Hello from Back end".getBytes("UTF-8"));

		GoogleDriveFunc google = new GoogleDriveFunc();
		// A path in the first argument is used as the client secrets file. Without it, a file is
		// written into the temp folder.
		String secrets = args.length > 0 ? args[0] : clientSecrets(dir);
		String account = new File(dir, "user.json").getPath();
		String url = google.getAuthURL(account, secrets);
		System.out.println("Google consent page: " + url);
		status("Google Auth (page)", google.ErrorCode("Auth"));
		// The Allow has to come before connectClientService, which takes the code that the
		// redirect leaves with the local receiver.
		allow(url);
		Drive drive = google.connectClientService(account, secrets);
		status("Google Auth", google.ErrorCode("Auth"));
		google.UploadFile(drive, local.getPath(), "/", "hello.txt", "text/plain");
		status("Google Upload", google.ErrorCode("Upload"));
		ArrayList<MyFile> rows = google.MyFileList(drive, "/");
		// If several rows are titled hello.txt, the last one's id wins. If none is, id stays null.
		String id = null;
		// The count comes back as text, so it is parsed, and it is read again on every pass.
		for (int i = 0; i < Integer.parseInt(google.MyFileInfo(rows, "ArraySize", 0)); i++) {
			System.out.println("  " + google.MyFileInfo(rows, "FileType", i) + "  " + google.MyFileInfo(rows, "FileName", i)
					+ "  " + google.MyFileInfo(rows, "FileSize", i));
			if (google.MyFileInfo(rows, "FileName", i).equals("hello.txt")) {
				id = google.MyFileInfo(rows, "FileID", i);
			}
		}
		status("Google Browse", google.ErrorCode("Browse"));
		File googleCopy = new File(dir, "from-google.txt");
		google.DownloadFile(drive, id, googleCopy.getPath());
		status("Google Download", google.ErrorCode("Download"));
		System.out.println("  " + new String(Files.readAllBytes(googleCopy.toPath()), "UTF-8"));

		DropboxFunc dropbox = new DropboxFunc();
		String state = new File(dir, "dropbox.json").getPath();
		// The returned object carries the request data. The same object has to go to both
		// getAuthorizationUrl and getAuthorization.
		DropboxFunc data = dropbox.getAuthorizationData();
		status("Dropbox Auth (page)", dropbox.ErrorCode("Auth"));
		url = dropbox.getAuthorizationUrl(data);
		System.out.println("Dropbox authorize page: " + url);
		allow(url);
		// This saves the state file. Every later Dropbox call reads the same path.
		dropbox.getAuthorization(data, state);
		status("Dropbox Auth", dropbox.ErrorCode("Auth"));
		dropbox.UploadFile(local.getPath(), "/", "hello.txt", state);
		status("Dropbox Upload", dropbox.ErrorCode("Upload"));
		List<DropboxAPI.Entry> list = dropbox.MyFileList("/", state);
		status("Dropbox Browse", dropbox.ErrorCode("Browse"));
		// The list can be null when Browse fails, so the loop checks it first.
		for (int i = 0; list != null && i < list.size(); i++) {
			// For Dropbox, FileID holds the entry's path, for example "/hello.txt".
			System.out.println("  " + dropbox.MyFileInfo(list, "FileType", i) + "  " + dropbox.MyFileInfo(list, "FileID", i)
					+ "  " + dropbox.MyFileInfo(list, "FileSize", i));
		}
		File dropboxCopy = new File(dir, "from-dropbox.txt");
		dropbox.DownloadFile("/hello.txt", dropboxCopy.getPath(), state);
		status("Dropbox Download", dropbox.ErrorCode("Download"));
		System.out.println("  " + new String(Files.readAllBytes(dropboxCopy.toPath()), "UTF-8"));

		System.out.println(failures == 0 ? "Every status is 1." : failures + " status(es) other than 1.");
		System.exit(failures == 0 ? 0 : 1);
	}

	static void status(String call, int code) {
		System.out.println(call + ": " + code);
		if (code != 1) {
			failures++;
		}
	}

	/**
	 * The user's Allow. Google answers with a redirect to the local receiver, followed here by hand
	 * since it goes from https to http.
	 */
	static void allow(String url) throws IOException {
		// The consent URL already carries a query, so the flag is appended with &.
		HttpURLConnection page = (HttpURLConnection) new URL(url + "&allow=yes").openConnection();
		// Only one 302 is followed. Reading the second response code is what sends that request,
		// since the connection opens lazily.
		page.setInstanceFollowRedirects(false);
		if (page.getResponseCode() == 302) {
			((HttpURLConnection) new URL(page.getHeaderField("Location")).openConnection()).getResponseCode();
		}
	}

	/** Client secrets of an installed app, for the stand-in; the real service wants your own. */
	static String clientSecrets(File dir) throws IOException {
		File file = new File(dir, "client_secrets.json");
		Files.write(file.toPath(), ("{\"installed\":{\"client_id\":\"backend-example\",\"client_secret\":\"s3cret\","
				+ "\"redirect_uris\":[\"http://localhost\"],\"auth_uri\":\"https://accounts.google.com/o/oauth2/auth\","
				+ "\"token_uri\":\"https://accounts.google.com/o/oauth2/token\"}}").getBytes("UTF-8"));
		return file.getPath();
	}
}
