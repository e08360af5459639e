/*
 * Wraps a desktop Google Drive v2 client. It first runs OAuth through getAuthURL, authorize and
 * connectClientService, then performs listing, upload, download, rename, copy, move and delete
 * with the resulting Drive service. The synchronous methods report through a per-operation static
 * status code that callers read back with ErrorCode. The Start methods instead store the service
 * and arguments in shared static fields and launch FileDownloader, FileDeleter or FolderBrowser on
 * a new thread. Those tasks read the fields through getMyService and getReceiver and signal
 * through the boolean result flags. A later call that writes the same fields changes what a
 * still-running task reads.
 */
import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.extensions.java6.auth.oauth2.FileCredentialStore;
import com.google.api.client.extensions.java6.auth.oauth2.VerificationCodeReceiver;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentList;
import com.google.api.services.drive.model.ParentReference;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Wraps Drive v2 calls; every field is static, so all instances and the background tasks share one
 * service, one set of paths and one set of status codes. Status codes follow one convention: 0
 * while running, 1 on success, 405 when the host cannot be reached or gives no HTTP status,
 * otherwise the HTTP status parsed from the exception message.
 */
public class GoogleDriveFunc {

	/**
	 * One transport and one JSON factory serve every flow, receiver and Drive client built in this
	 * class.
	 */
	private static HttpTransport httpTransport = new NetHttpTransport();	
	private static JsonFactory jsonFactory = new JacksonFactory();
	private static GoogleTokenResponse response;
	private static GoogleCredential credential;
	/**
	 * This holds the client built by connectClientService. The methods that hand work to
	 * background tasks store the caller's service in myService instead.
	 */
	private static Drive service;
	private static Drive myService;	
	/**
	 * The local redirect receiver is shared by getRedirectUri, authorize and AuthCodeWaiter.
	 * authorize stops it in its finally block, so each new sign-in needs a fresh receiver.
	 */
	private static VerificationCodeReceiver receiver ;
	public static String redirectUri;
	/**
	 * Shared call arguments. mySourceFilePath holds a Drive file id for downloads or a local path
	 * for uploads. myTargetFilePath holds a folder id, a local save path or a file id to delete,
	 * depending on the last call that set it.
	 */
	public static String mySourceFilePath;
	public static String myTargetFilePath;
	/**
	 * This is the folder FolderBrowser lists: "/" for the root or a folder id.
	 */
	public static String myLayer;
	/**
	 * The future for the latest StartFolderBrowser run; get() blocks until FolderBrowser returns
	 * its rows.
	 */
	public static FutureTask<ArrayList<MyFile>> myFileInfo;
	

	/**
	 * Set true by the background tasks on success and reset to false by the matching Start method
	 * before the thread starts.
	 */
	public static boolean downloadresult = false;
	public static boolean deleteResult = false;
	public static boolean uploadResult = false;
	public static boolean browseResult = false;
	
	/**
	 * Each operation resets its own code to 0 on entry, so 0 read afterwards means the call has
	 * not finished or took a path that sets nothing.
	 */
	public static int browseErrorCode = 0;
	public static int downloadErrorCode = 0;
	public static int uploadErrorCode = 0;
	public static int deleteErrorCode = 0;
	public static int createErrorCode = 0;
	public static int moveErrorCode = 0;
	public static int copyErrorCode = 0;
	public static int getInfoErrorCode = 0;
	public static int renameErrorCode = 0;
	public static int authErrorCode = 0;
	
	/**
	 * Holds the last authorization code, written by authorize and by AuthCodeWaiter.
	 */
	public static String code = new String();

	/**
	 * Maps an operation name to its current status code. A name outside the listed cases returns
	 * 1, the same value that success uses.
	 */
	int ErrorCode(String apiType){
		switch (apiType){
			case "Upload":
				return uploadErrorCode;
			case "Delete":
				return deleteErrorCode;
			case "Create":
				return createErrorCode;
			case "Move":
				return moveErrorCode;
			case "Copy":
				return copyErrorCode;
			case "Download":
				return downloadErrorCode;
			case "Info":
				return getInfoErrorCode;
			case "Browse":
				return browseErrorCode;
			case "Rename":
				return renameErrorCode;
			case "Auth":
				return authErrorCode;
		}
		return 1;
	}
		
	/**
	 * Creates a LocalServerReceiver, keeps it in the shared field and returns its redirect URI.
	 * authorize later waits on this same receiver when it is given that URI. The secrets file is
	 * read and a flow is built here, but only the receiver's URI leaves the method.
	 */
	String getRedirectUri(String jsonFilePath, String sJsonPath) throws IOException{
		// A receiver started by an earlier call and not yet used is stopped before it is replaced.
		if (receiver != null) {
			receiver.stop();
		}
		receiver = new LocalServerReceiver();			
		File file = new File(sJsonPath);
		InputStream ins = new FileInputStream(file);
		GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(jsonFactory, ins);	
		FileCredentialStore credentialStore = new FileCredentialStore(
	            new File(sJsonPath), jsonFactory); 			
		 new GoogleAuthorizationCodeFlow.Builder(
				httpTransport, jsonFactory, clientSecrets,
				Collections
						.singleton("https://www.googleapis.com/auth/drive"))
			    .setCredentialStore(credentialStore)
				.build();	
		 // The URI is also kept in the static redirectUri, which connectClientService passes on to
		 // authorize.
		 redirectUri = receiver.getRedirectUri();		 
		return redirectUri;
	}

	
	/**
	 * Probes the given URL with a plain GET and a 5-second read timeout, then sets authErrorCode:
	 * 1 for status 200, and 405 for 403, 404, 500, 504 or any I/O failure.
	 */
	void ConnectionStatus(String myUrl){
		authErrorCode =0;
		try {
	        URL url = new URL(myUrl);
	        HttpURLConnection uc = (HttpURLConnection) url.openConnection();
	        uc.setRequestProperty("User-agent", "IE/6.0");
	        uc.setReadTimeout(5000);
	        uc.connect();
	        // Resolving the host here can throw UnknownHostException, an IOException, which leads
	        // to 405 below.
	        System.out.println("網址/ip位置:"+Inet4Address.getByName(url.getHost()));
	        // HttpURLConnection follows same-protocol redirects by default, so a 200 here can come
	        // from the final page of a redirect chain.
	        int status = uc.getResponseCode();
	        System.out.println(status);
	  
	        // Statuses not listed, and a malformed URL, leave authErrorCode at the 0 set on entry.
	        switch (status) {
			 case 200: System.out.println("OK!"); this.authErrorCode = 1; break;
			 case 404: System.out.println("連線網址不存在!"); this.authErrorCode = 405; break;
			 case 403: System.out.println("連線網址禁止!"); this.authErrorCode = 405; break;
			 case 500: System.out.println("連線網址錯誤或不存在!"); this.authErrorCode = 405; break;
			 case 504: System.out.println("連線網址逾時!"); this.authErrorCode = 405; break;
			}
	       
	        
	    } catch (MalformedURLException e) {
	        System.out.println("網址格式錯誤!!!");
	        e.printStackTrace();
	    } catch (IOException e) {
	    	 System.out.println("連線有問題!!!!!!");
	    	 this.authErrorCode = 405;
	    	 e.printStackTrace();
	    }
		
	}
	
	/**
	 * Builds the consent URL for the account named by the credential file, adds the redirect URI
	 * from getRedirectUri and probes the URL with ConnectionStatus. authorize must then run with
	 * the same redirect URI, because the OAuth token exchange has to repeat the redirect URI sent
	 * in the consent request.
	 */
	String  getAuthURL(String jsonFilePath, String sJsonPath) throws IOException{
	
		String[] tempEmail1 = jsonFilePath.split("\\\\");
		String[] tempEmail2 = tempEmail1[tempEmail1.length-1].split("\\.");
		String email = tempEmail2[0];
				
		File file = new File(sJsonPath);
		InputStream ins = new FileInputStream(file);
		GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(jsonFactory, ins);	
		// Tokens are stored in the per-account file jsonFilePath; sJsonPath holds the client
		// secrets.
		FileCredentialStore credentialStore = new FileCredentialStore(
	            new File(jsonFilePath), jsonFactory); 			
		GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
				httpTransport, jsonFactory, clientSecrets,
				Collections
						.singleton("https://www.googleapis.com/auth/drive"))
			    .setCredentialStore(credentialStore)
				.build();
		String redirectUri = getRedirectUri(email, sJsonPath);
		AuthorizationCodeRequestUrl authorizationUrl = flow
					.newAuthorizationUrl().setRedirectUri(redirectUri);
				
		String authURL = new String();
		authURL = authorizationUrl.build();	
		// authErrorCode is set by the probe, but the URL is returned whatever the probe's result.
		ConnectionStatus(authURL);
		return authURL;		
	
	}

	/**
	 * Returns a credential for the account. It reuses a stored credential when it qualifies.
	 * Otherwise it blocks on the receiver for the redirect's code, exchanges the code for tokens
	 * and saves them under the account key. With a null redirectUri a fresh receiver is created
	 * here; otherwise the one opened by getRedirectUri is used.
	 */
	Credential authorize(String jsonFilePath, String redirectUri, String sJsonPath) throws Exception {

		authErrorCode = 0;
		if(redirectUri == null){
			receiver = new LocalServerReceiver();		
		}

		String[] tempEmail1 = jsonFilePath.split("\\\\");
		String[] tempEmail2 = tempEmail1[tempEmail1.length-1].split("\\.");
		String email = tempEmail2[0];

		File file = new File(sJsonPath);
		InputStream ins = new FileInputStream(file);
		GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(jsonFactory, ins);	
		FileCredentialStore credentialStore = new FileCredentialStore(
	            new File(jsonFilePath), jsonFactory); 
			
		GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
				httpTransport, jsonFactory, clientSecrets,
				Collections
						.singleton("https://www.googleapis.com/auth/drive"))
			    .setCredentialStore(credentialStore)
				.build();	
		
		try {		
			Credential credential = flow.loadCredential(email);
			// A stored token is reused if it has a refresh token, no known expiry or more than 60
			// seconds of life left.
			if (credential != null
					&& (credential.getRefreshToken() != null || credential.getExpiresInSeconds() == null
							|| credential.getExpiresInSeconds() > 60)) {	
				// authErrorCode is set to 1 on both success paths. An exception from the wait or
				// the token request leaves it at 0 and propagates to the caller.
				authErrorCode = 1;
				return credential;	
			}
			// Blocks until the browser reaches the local redirect; no timeout is set in this
			// method.
			code = receiver.waitForCode();
			TokenResponse response = flow.newTokenRequest(code)
							.setRedirectUri(redirectUri).execute();
			authErrorCode = 1;
			// Storing the credential under the account key lets the next call take the reuse path
			// above.
			return flow.createAndStoreCredential(response,email );
					
		} finally {
			// The receiver is stopped on every path, including the reuse path. A later sign-in
			// therefore needs a new receiver, either from getRedirectUri or from a null
			// redirectUri.
			receiver.stop();
		}

	}

	/**
	 * Authorizes with the redirect URI left by the last getRedirectUri call, builds the Drive
	 * client and keeps it in the static service field as well as returning it.
	 */
	Drive connectClientService(String jsonFilePath, String sJsonPath)
			throws Exception {
		
		Credential credential = authorize(jsonFilePath, this.redirectUri, sJsonPath);
		
		service = new Drive.Builder(httpTransport, jsonFactory, credential)
				.build();
		return service;
	}


	/**
	 * Uploads a local file into a Drive folder. The title is fileName, or, when fileName is empty,
	 * the last backslash-separated part of sourceFilePath, so "C:\\dir\\a.txt" becomes "a.txt". A
	 * folder of "/" means the root. If the root id can't be fetched, the file is inserted with no
	 * parent set.
	 */
	void UploadFile(Drive service, String sourceFilePath, String targetFolderID, String fileName, String mimeType) throws IOException, InterruptedException, ExecutionException{
			
			this.myService = service;
			this.mySourceFilePath = sourceFilePath;
			this.myTargetFilePath = targetFolderID;

			// Reset only after the shared fields are written, so any status read before this line
			// belongs to the previous upload.
			uploadErrorCode = 0;

			com.google.api.services.drive.model.File info = new com.google.api.services.drive.model.File();
			String[] sourceFileName = this.mySourceFilePath.split("\\\\");
			
			if(!fileName.equals("")){
				info.setTitle(fileName);
			}else{
				info.setTitle(sourceFileName[sourceFileName.length-1]);
			}
			
			info.setDescription("");
			info.setMimeType(mimeType);
			File fileContent = new File(this.mySourceFilePath);
			FileContent mediaContent = new FileContent(mimeType, fileContent);

			if(this.myTargetFilePath.equals("/")){
				this.myTargetFilePath = getUserInfo(this.myService);
			}

			if (this.myTargetFilePath != null && this.myTargetFilePath.length() > 0) {
		      info.setParents(Arrays.asList(
		            new ParentReference().setId(this.myTargetFilePath)));
		    }

			com.google.api.services.drive.model.File myFile = null;

			try {
				myFile = this.myService.files().insert(info, mediaContent).execute();	
				System.out.println("上傳成功");
			}  catch (IOException e) {
				// Host failures are matched by name in the exception text:
				// "java.net.UnknownHostException: ..." puts the name at index 9, which passes the
				// > 0 check.
				if(e.toString().indexOf("UnknownHostException")>0){
					this.uploadErrorCode = 405;	
					return;
				}	
				if(e.toString().indexOf("NoRouteToHostException")>0){
					this.uploadErrorCode = 405;	
					return;
				}						
				// The local file can't be opened.
				if(e instanceof FileNotFoundException){
					this.uploadErrorCode = 414;
					return;
				}
				if(!(e instanceof HttpResponseException)){
					this.uploadErrorCode = 405;
					return;
				}
				System.out.println("Upload File fail!");					
				// Only an HTTP error is left here, whose first message line begins with "<status>
				// <reason>", as in "404 Not Found".
				String[] myError1 = e.getLocalizedMessage().toString().split("\n");
				String[] myError2 = myError1[0].split(" ");
				String errorCode = myError2[0];
				String errorStatus = myError2[1];
				// Integer.valueOf throws NumberFormatException when the first token is not a
				// number, and that exception propagates to the caller.
				this.uploadErrorCode = Integer.valueOf(errorCode);
				return;
			}

		uploadErrorCode = 1;
	}

	/**
	 * Creates a folder named folderName under targetPath, where "/" means the root. The Drive
	 * folder MIME type is what makes the new item a folder. Existing names are not checked, and
	 * Drive accepts several items with the same title in one folder.
	 */
	void CreateNewFolder(Drive service, String targetPath, String folderName) throws IOException, InterruptedException, ExecutionException{
		
			com.google.api.services.drive.model.File info = new com.google.api.services.drive.model.File();		
			info.setTitle(folderName);
			info.setDescription("");
			info.setMimeType("application/vnd.google-apps.folder");	
			createErrorCode = 0;
			if(targetPath.equals("/")){
				targetPath = getUserInfo(service);
			}

			if (targetPath != null && targetPath.length() > 0) {
		      info.setParents(Arrays.asList(
		          new ParentReference().setId(targetPath)));
		    }

			com.google.api.services.drive.model.File myFile = null;

			try {
				myFile = service.files().insert(info).execute();	
				System.out.println("新增 "+folderName+" 成功");
			}  catch (IOException e) {
				if(e.toString().indexOf("UnknownHostException")>0){
					this.createErrorCode = 405;
					return;
				}	
				if(e.toString().indexOf("NoRouteToHostException")>0){
					this.createErrorCode = 405;
					return;
				}						
				if(!(e instanceof HttpResponseException)){
					this.createErrorCode = 405;
					return;
				}
				System.out.println("Create File fail!");					
				String[] myError1 = e.getLocalizedMessage().toString().split("\n");
				String[] myError2 = myError1[0].split(" ");
				String errorCode = myError2[0];
				String errorStatus = myError2[1];
				this.createErrorCode = Integer.valueOf(errorCode);
				return;
			}

		// Reached only when the insert succeeded, because every catch path above returns.
		createErrorCode = 1;
	}

	/**
	 * Matches on title only over every file, trash included; the first match wins. With no match
	 * it returns null.
	 */
	String SearchGoogleDriveFileID(Drive service, String targetFileName) throws IOException, InterruptedException{
	
		int index = 0;
		// Only the part after the last backslash is compared, so the local path "C:\\dir\\a.txt"
		// matches the title "a.txt".
		String[] FileName = targetFileName.split("\\\\");
		ArrayList<com.google.api.services.drive.model.File> name = retrieveAllFiles(service, "All");
		
		while(index<name.size()){	
			if(name.get(index).getTitle().equals(FileName[FileName.length-1])){
				break;
			}	
			index++;
		}
		
		return index < name.size() ? name.get(index).getId() : null;

	}

	/**
	 * Pages through every file the service lists, with no query, then splits the files by whether
	 * explicitlyTrashed is absent. "All" returns everything, "MyFile" the items without that flag,
	 * "Trush" the items with it, and any other string returns null. A failed page is printed and
	 * ends paging, so the list can be partial.
	 */
	ArrayList<com.google.api.services.drive.model.File> retrieveAllFiles(Drive service, String returnFileType) throws IOException, InterruptedException {
		
		ArrayList<com.google.api.services.drive.model.File> result = new ArrayList<com.google.api.services.drive.model.File>();
		ArrayList<com.google.api.services.drive.model.File> GoogleDriveMyFileList = new ArrayList<com.google.api.services.drive.model.File>();
		ArrayList<com.google.api.services.drive.model.File> GoogleDriveTrashList = new ArrayList<com.google.api.services.drive.model.File>();
		
		Drive.Files.List request = service.files().list();

		do {
			try {
				FileList files = request.execute();
				result.addAll(files.getItems());
				// Set the next page token to get the next page of results
				// or set to null if there are no more pages to return.
				request.setPageToken(files.getNextPageToken());
			} catch (IOException e) {
				System.out.println("An error occurred: " + e);
				// Clearing the token ends the loop after a failure, so the same page is not
				// requested again.
				request.setPageToken(null);
			}
		} while (request.getPageToken() != null &&
				request.getPageToken().length() > 0);

		for(int i=0; i<result.size();i++){
			if(result.get(i).getExplicitlyTrashed() == null){
				GoogleDriveMyFileList.add(result.get(i));
			}else{
				GoogleDriveTrashList.add(result.get(i));
			}			
		}

		if(returnFileType.equals("All")){
			return result;
		}else if(returnFileType.equals("MyFile")){
			return GoogleDriveMyFileList;
		}else if(returnFileType.equals("Trush")){
			return GoogleDriveTrashList;
		}

		return null;
	}

	/**
	 * Fetches one file's metadata; null on failure.
	 */
	MyFile getFileData(Drive service, String fileId) {
	
		com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
	    try {
	      file = service.files().get(fileId).execute();
	  
	    } catch (IOException e) {
	      System.out.println("An error occured: " + e);
	      return null;
	    }
	    
	    // The first parent id of the list, or "" for an empty list.
	    String parentID = getMyFileParentID(file.getParents().toString());
		MyFile result = new MyFile();	    
	    result.setFileParentID(parentID);
	    result.setFileID(file.getId());
	    result.setFilename(file.getTitle());
	    // FileDownloader takes the file's title from this row when it builds the save name.
	    result.setFileModifiedTime(file.getModifiedDate().toString());
	    
	    return result;
	   
	}
	
	/**
	 * Returns a name not yet in the folder by appending " (1)" before the extension, the part after
	 * the last dot, or at the end of a name without one, and repeating the check. Because the
	 * counter never grows, the second round gives names like "a (1) (1).txt". An unreadable folder
	 * gives a null list.
	 */
	String CheckLocalFileStatus(String myTargetFilePath, String fileName){
		
		int serialNumber = 1;
		boolean existBrackets = false;
		String serialNumberStr = new String();
		
		File localFolder = new File(myTargetFilePath);		
		String[] localFileList = localFolder.list();

		// Each recursion level appends one more " (1)". The recursion ends when no entry in the
		// folder equals the candidate name.
		for(int i=0;i<localFileList.length;i++){
			if(localFileList[i].equals(fileName)){
			
				int leftIndex = fileName.indexOf("(");
				int rightIndex = fileName.indexOf(")");
				
				if(leftIndex >= 0 && rightIndex>=0){			
					existBrackets = true;
					serialNumberStr = fileName.substring(leftIndex,rightIndex);					
				}

				int lastDot = fileName.lastIndexOf(".");
				serialNumberStr = " ("+String.valueOf(serialNumber)+")";
				// "a.txt" becomes "a (1).txt", and "README", which has no dot, becomes "README
				// (1)".
				String newFileName = lastDot < 0 ? fileName+serialNumberStr : fileName.substring(0, lastDot)+serialNumberStr+fileName.substring(lastDot);
				newFileName = CheckLocalFileStatus(myTargetFilePath,newFileName);
				return newFileName;
			}
		}
		
		return fileName;
	
	}

	/**
	 * Synchronous download into SavePath, which is treated as the full output file path. Status
	 * codes follow the same convention as the other calls, with 403 for a file that has no content
	 * to download, 414 when SavePath can't be opened and 406 when the copy breaks off.
	 */
	void DownloadFile(Drive service, String fileId, String SavePath) throws IOException {
	
		// These are the same shared fields a running FileDownloader reads, so a concurrent
		// background download sees the new values.
		this.myService = service;
		this.mySourceFilePath = fileId;
		this.myTargetFilePath = SavePath;
		
		// downloadresult is only reset here and never set to true; this method reports success
		// solely through downloadErrorCode.
		this.downloadresult = false;
		this.downloadErrorCode = 0;
		com.google.api.services.drive.model.File file = null;

		BufferedInputStream bis = null;

		try {
			file = this.myService.files().get(this.mySourceFilePath).execute();
		}  catch (IOException e) {
			if(e.toString().indexOf("UnknownHostException")>0){
				this.downloadErrorCode = 405;	
				return;
			}	
			if(e.toString().indexOf("NoRouteToHostException")>0){
				this.downloadErrorCode = 405;	
				return;
			}			
			if(!(e instanceof HttpResponseException)){
				this.downloadErrorCode = 405;
				return;
			}
			String[] myError1 = e.getLocalizedMessage().toString().split("\n");
			String[] myError2 = myError1[0].split(" ");
			String errorCode = myError2[0];
			String errorStatus = myError2[1];
			this.downloadErrorCode = Integer.valueOf(errorCode);	
			return;
		}

	    // A file with no download URL, such as a native Docs file, has no content to fetch, and
	    // its download is refused with 403.
	    if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
			try {

				HttpResponse resp = this.myService.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl())).execute();
				bis = new BufferedInputStream(resp.getContent());

		  	} catch (IOException e ) {							
				if(!(e instanceof HttpResponseException)){
					this.downloadErrorCode = 405;
					return;
				}
				String[] myError1 = e.getLocalizedMessage().toString().split("\n");
				String[] myError2 = myError1[0].split(" ");
				String errorCode = myError2[0];
				String errorStatus = myError2[1];
				this.downloadErrorCode = Integer.valueOf(errorCode);
				return;		
		  	}
	    } else {
	    	this.downloadErrorCode = 403;
	    	return;
	    }

		int readData = 0;

		// The result is unused, but the call costs an extra metadata request.
		MyFile myFile = getFileData(this.myService,this.mySourceFilePath);

		FileOutputStream fos = null;
	
		try {
			// SavePath is opened as given, with no check against existing files; an existing file
			// is overwritten.
			fos = new FileOutputStream(this.myTargetFilePath);			
		} catch (FileNotFoundException e) {
			// The save path can't be opened, for example because its folder is missing.
			bis.close();
			this.downloadErrorCode = 414;
			return;
		}

		BufferedOutputStream bos = new BufferedOutputStream(fos);

		try {
			// Copies one byte at a time through the buffers. If the read or write fails, both
			// streams are closed and the file is left incomplete.
			while ((readData = bis.read()) != -1) {
				bos.write(readData);
			}
		} catch (IOException e) {
			this.downloadErrorCode = 406;
			bis.close();
			// fos is closed directly rather than through bos, so bytes still in bos's buffer are
			// not written.
			fos.close();
			return;
		}

		try {
			bos.close();
		} catch (IOException e) {
			// The last buffered bytes could not be written.
			this.downloadErrorCode = 406;
			bis.close();
			return;
		}

		// Closing the input is the last step; a failure here is parsed as if it were an HTTP error
		// message.
		try {
			bis.close();
		} catch (IOException e) {
			String[] myError1 = e.getLocalizedMessage().toString().split("\n");
			String[] myError2 = myError1[0].split(" ");
			String errorCode = myError2[0];
			String errorStatus = myError2[1];
			this.downloadErrorCode = Integer.valueOf(errorCode);
			return;
		}

		System.out.println("下載完成...");
		this.downloadErrorCode = 1;
	
	}
		
	/**
	 * Starts FileDownloader on its own thread: the file goes into the folder SaveFolder, which must
	 * end with a separator, under its Drive title. downloadresult turns true when it is written.
	 */
	void StartFileDownloader(Drive service, String fileId, String SaveFolder){
		this.myService = service;
		this.mySourceFilePath = fileId;
		this.myTargetFilePath = SaveFolder;
		this.downloadresult = false;
		// The thread reads the fields set above, so they must be assigned before start().
		new Thread(new FileDownloader(this)).start();
	}

	/**
	 * Patches only the title and asks for just that field back. renameErrorCode is set to 1 on
	 * success or follows the shared convention on failure.
	 */
	void Rename(Drive service, String fileId, String newTitle) {

		this.renameErrorCode = 0;
		
		try {	
			com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();		
		    file.setTitle(newTitle);	

		    Drive.Files.Patch patchRequest = service.files().patch(fileId, file);
		    patchRequest.setFields("title");	

		    com.google.api.services.drive.model.File updatedFile = patchRequest.execute();
			System.out.println("更名成功");
			this.renameErrorCode = 1;
						
		} catch (IOException e) {
			 if(e.toString().indexOf("UnknownHostException")>0){
					this.renameErrorCode = 405;
					return;
			 }
			 if(e.toString().indexOf("NoRouteToHostException")>0){
					this.renameErrorCode = 405;	
					return;
			 }				
			 if(!(e instanceof HttpResponseException)){
					this.renameErrorCode = 405;
					return;
			 }
		     System.out.println("An error occurred: " + e);	
			String[] myError1 = e.getLocalizedMessage().toString().split("\n");
			String[] myError2 = myError1[0].split(" ");
			String errorCode = myError2[0];
			String errorStatus = myError2[1];
			this.renameErrorCode = Integer.valueOf(errorCode);
		}
	}
	
	/**
	 * Fetches the file, changes its title, description and MIME type, and uploads new content from
	 * newFilename in a single update. The other metadata is kept from the fetched copy. No status
	 * code is kept; a failure is only printed.
	 */
	void UpdateFile(Drive service, String fileId, String newTitle,String newDescription, String newMimeType, String newFilename, boolean newRevision) {
			
		try {
		      com.google.api.services.drive.model.File file = service.files().get(fileId).execute();
		      file.setTitle(newTitle);
		      file.setDescription(newDescription);    
		      file.setMimeType(newMimeType);
		      File fileContent = new File(newFilename);
		      FileContent mediaContent = new FileContent(newMimeType, fileContent);
		    
		      com.google.api.services.drive.model.File updatedFile = service.files().update(fileId, file, mediaContent).execute();
		      System.out.println("內容更新成功");
		 
		    } catch (IOException e) {		      
		    	System.out.println("An error occurred: " + e);		   
		    }		
	
	}

	/**
	 * Deletes the file outright through files().delete; it does not move it to the trash. MoveFile
	 * calls this after a successful copy.
	 */
	void DeleteFile(Drive service, String fileId){

		this.myService = service;
		this.myTargetFilePath = fileId;
		this.deleteErrorCode = 0;
		
		try {
		      this.myService.files().delete(this.myTargetFilePath).execute();
		      System.out.println("檔案刪除成功");
		   		    
		} catch (IOException e) {
		     
			if(e.toString().indexOf("UnknownHostException")>0){
				this.deleteErrorCode = 405;
				return;
			}	
			if(e.toString().indexOf("NoRouteToHostException")>0){
				this.deleteErrorCode = 405;
				return;
			}	
			if(!(e instanceof HttpResponseException)){
				this.deleteErrorCode = 405;
				return;
			}
			String[] myError1 = e.getLocalizedMessage().toString().split("\n");
			String[] myError2 = myError1[0].split(" ");
			String errorCode = myError2[0];
			String errorStatus = myError2[1];
			this.deleteErrorCode = Integer.valueOf(errorCode);
			return;

		}

		this.deleteErrorCode = 1;
	
	}
	
	/**
	 * Starts FileDeleter on its own thread; deleteResult turns true when the file is deleted.
	 */
	void StartFileDeleter(Drive service, String fileId){
		this.myService = service;
		this.myTargetFilePath = fileId;
		this.deleteResult = false;
		// FileDeleter reads the id from myTargetFilePath, so it must be assigned before the thread
		// starts.
		new Thread(new FileDeleter(this)).start();
	}

	/**
	 * Returns the root folder id, or null on failure with authErrorCode set.
	 */
	String getUserInfo(Drive service) {
		
		try {
			About about = service.about().get().execute();
			return about.getRootFolderId();

		}  catch (IOException e) {
			// Unlike the other calls, NoRouteToHostException is not matched by name here; it falls
			// to the non-HTTP check below, which also gives 405.
			if(e.toString().indexOf("UnknownHostException")>0){
				this.authErrorCode = 405;	
				return null;	
			}						
			if(!(e instanceof HttpResponseException)){
				this.authErrorCode = 405;
				return null;
			}
			String[] myError1 = e.getLocalizedMessage().toString().split("\n");
			String[] myError2 = myError1[0].split(" ");
			String errorCode = myError2[0];
			String errorStatus = myError2[1];
			// After an HTTP error the code falls through to the final return null.
			this.authErrorCode = Integer.valueOf(errorCode);
		}	

		return null;
	}

	/**
	 * Lists a file's parents and returns the id of the last one in the list. With no parents or on
	 * failure, it returns an empty string.
	 */
	String getFileParents(Drive service, String fileId){
	
		String parentsID = new String();
	   
	   	try {
		      ParentList parents = service.parents().list(fileId).execute();
		      
		      for (ParentReference parent : parents.getItems()) {
		        	parentsID = parent.getId();
		      }
		 
		      return parentsID;
	   	 } catch (IOException e) {
		    
	    		System.out.println("An error occurred: " + e);
		
	     	}
	   	 
	   	 return parentsID;
	  
	}

	/**
	 * Lists the untrashed children of one folder through a Drive query, page by page. Unlike the
	 * other overload, any failure stops with null and browseErrorCode set, so no partial list is
	 * returned.
	 */
	ArrayList<com.google.api.services.drive.model.File> retrieveAllFiles(String strFolderId, Drive service) throws IOException {
	
		// For folder id "abc" the query reads 'abc' in parents and trashed = false.
		String strQuery = "'"+strFolderId+"'"+" in parents and trashed = false";
		
		ArrayList<com.google.api.services.drive.model.File> AllFileList = new ArrayList<com.google.api.services.drive.model.File>();
		ArrayList<com.google.api.services.drive.model.File> MyFileList = new ArrayList<com.google.api.services.drive.model.File>();
		Drive.Files.List request = service.files().list();

		request.setQ(strQuery);
		this.browseErrorCode =0;
		
		do {
			try {  
				FileList files = request.execute();				
				AllFileList.addAll(files.getItems());
				
				request.setPageToken(files.getNextPageToken());
		        	
			}  catch (IOException e) {
				if(e.toString().indexOf("UnknownHostException")>0){
					this.browseErrorCode = 405;	
					return null;
				}	
				if(e.toString().indexOf("NoRouteToHostException")>0){
					this.browseErrorCode = 405;	
					return null;
				}							
				if(!(e instanceof HttpResponseException)){
					this.browseErrorCode = 405;
					return null;
				}
				String[] myError1 = e.getLocalizedMessage().toString().split("\n");
				String[] myError2 = myError1[0].split(" ");
				String errorCode = myError2[0];
				String errorStatus = myError2[1];
				this.browseErrorCode = Integer.valueOf(errorCode);
				return null;
			}

		} while (request.getPageToken() != null && request.getPageToken().length() > 0);

		// Items with explicitlyTrashed set are dropped again, after the query has already excluded
		// trashed items.
		for(int i=0; i<AllFileList.size(); i++){
				if(AllFileList.get(i).getExplicitlyTrashed() == null){
					MyFileList.add(AllFileList.get(i));
				} 
		}

		this.browseErrorCode = 1;

		return MyFileList;

	}

	/**
	 * Expects the parent list as text whose first entry starts with the id key. For
	 * [{"id":"abc","isRoot":true}], splitting on "," keeps [{"id":"abc", splitting on ":" keeps
	 * "abc" in quotes, and splitting on the quote mark leaves abc at index 1. An empty list "[]"
	 * gives "".
	 */
	String getMyFileParentID(String parentList){

		if(!"[]".equals(parentList)){
			String[] temp1 = parentList.split(",");
			String[] temp2 = temp1[0].split(":");
			String[] temp3 = temp2[1].split("\"");
			return temp3[1];
		}

		return "";
		
	}

	/**
	 * Returns the id of the first file in the given list whose title equals fileName exactly, or
	 * null when none does.
	 */
	String SearchDataBaseID(ArrayList<com.google.api.services.drive.model.File> myFile, String fileName){
		
		for(int i=0; i<myFile.size(); i++){
			if(myFile.get(i).getTitle().equals(fileName)){
				return myFile.get(i).getId();
			}
		}

		return null;

	}

	/**
	 * Builds display rows for one folder, where "/" means the root. If the listing failed, it
	 * returns null, with browseErrorCode set.
	 */
	ArrayList<MyFile> MyFileList(Drive service, String strId) throws IOException, InterruptedException, ExecutionException {
		
		ArrayList<MyFile> myFileDataList = new ArrayList<MyFile>();
		ArrayList<com.google.api.services.drive.model.File> fileList;
		String fileType;
		String parentID;
		String strFolderId = new String();
		if(strId.equals("/")){
			strFolderId = this.getUserInfo(service);
		}else{
			strFolderId = strId;
		}
		
		fileList = retrieveAllFiles(strFolderId, service);
		if(fileList == null){
			return null;
		}

		for(int i=0; i<fileList.size(); i++){
		
			MyFile myFile = new MyFile();
			parentID = this.getMyFileParentID(fileList.get(i).getParents().toString());		
			fileType = new String(); 
			
			// A folder is detected the same way as in FolderBrowser, by "folder" in the alternate
			// link.
			if(fileList.get(i).getAlternateLink().indexOf("folder") > 0){
				fileType = "folder";
			}else{
				fileType = "file:"+fileList.get(i).getFileExtension();
			}
				
			myFile.setFileType(fileType);		
			myFile.setFileID(fileList.get(i).getId());			
			myFile.setFileModifiedTime(fileList.get(i).getModifiedDate().toString());			
			myFile.setFilename(fileList.get(i).getTitle());			
			myFile.setFileParentID(parentID);		
			
			if(fileType.equals("folder")){
				myFile.setFileSize("");
			}else{
				double size = 0;

				// A file with no size, such as a native Docs file, ends up showing "0.0 KB",
				// because the empty size set here is overwritten after the branch.
				if(fileList.get(i).getFileSize() == null){
					myFile.setFileSize("");
				}else{
					size = fileList.get(i).getFileSize().longValue();
					// 1500 bytes is 1.46484375 KB; times 100 is 146.48, which rounds to 146,
					// giving 1.46.
					size = size/1024;
					size = Math.round(size*100);
					size = size/100;
				}
				myFile.setFileSize(Double.toString(size)+" KB");
			}

			// Thumbnail and content links can be null; MyFileInfo turns them into empty strings
			// when read.
			myFile.setThumbnailUrl(fileList.get(i).getThumbnailLink());
			myFile.setOriginalUrl(fileList.get(i).getWebContentLink());
			myFileDataList.add(myFile);
		}
		
		return myFileDataList;

	}

	/**
	 * Starts FolderBrowser on its own thread for the folder strId, where "/" means the root. The rows
	 * come from myFileInfo.get(), and browseResult turns true when the listing is done.
	 */
	void StartFolderBrowser(Drive service, String strId){
		this.myService = service;
		this.myLayer = strId;
		this.browseResult = false;
		// A new FutureTask is created on each call; a caller still holding the previous one keeps
		// that earlier result.
		myFileInfo = new FutureTask<ArrayList<MyFile>>(new FolderBrowser(this));
		new Thread(myFileInfo).start();
	}

	/**
	 * Returns one column of row index, as a string, from a list built by MyFileList or
	 * FolderBrowser. "ArraySize" gives the row count, or "0" for a null list. Any unlisted column
	 * name returns null. Every other column needs a non-null list and an index within its range.
	 */
	String MyFileInfo(ArrayList<MyFile> myFileInfo, String returnType, int index) throws InterruptedException, ExecutionException{
		
		String returnValue = new String();
		
		switch(returnType){
		case "FileType":
			return myFileInfo.get(index).getFileType();
		case "FileID":
			return myFileInfo.get(index).getFileID();
		case "FileModifiedTime":
			return myFileInfo.get(index).getFileModifiedTime();
		case "FileName":
			return myFileInfo.get(index).getFilename();
		case "FileSize":
			return myFileInfo.get(index).getFileSize();
		case "ThumbnailUrl":
			if(myFileInfo.get(index).getThumbnailUrl() == null){
				return "";
			}			
			return myFileInfo.get(index).getThumbnailUrl();	
		case "OriginalUrl":
			if(myFileInfo.get(index).getOriginalUrl() == null){
				return "";
			}			
			return myFileInfo.get(index).getOriginalUrl();			
		case "ArraySize":
			if(myFileInfo != null){
				returnValue = Integer.toString(myFileInfo.size());
			}else{
				returnValue = Integer.toString(0);
			}			
			return returnValue;
		}
		
		return null;

	}


	/**
	 * Moves a file by copying it into folderID under the same title and then deleting the
	 * original; the file's parents are not edited. "/" means the root. The copy gets a new id. If
	 * the copy fails, the original stays and moveErrorCode takes copyErrorCode. If the delete
	 * fails, both files remain and moveErrorCode takes deleteErrorCode.
	 */
	void MoveFile(Drive service, String fileID, String folderID){
		
		this.moveErrorCode = 0;
		com.google.api.services.drive.model.File myFileData = new com.google.api.services.drive.model.File();
		try {
			myFileData = service.files().get(fileID).execute();
		}  catch (IOException e) {
				if(e.toString().indexOf("UnknownHostException")>0){
					this.moveErrorCode = 405;	
					return;
				}	
				if(e.toString().indexOf("NoRouteToHostException")>0){
					this.moveErrorCode = 405;	
					return;
				}				
				if(!(e instanceof HttpResponseException)){
					this.moveErrorCode = 405;
					return;
				}
				String[] myError1 = e.getLocalizedMessage().toString().split("\n");
				String[] myError2 = myError1[0].split(" ");
				String errorCode = myError2[0];
				String errorStatus = myError2[1];
				this.moveErrorCode = Integer.valueOf(errorCode);
				return;
		}

		com.google.api.services.drive.model.File copiedFile = null;
		String rootID = new String();
		if(folderID.equals("/")){
			rootID = this.getUserInfo(service);
			copiedFile = this.CopyFileData(service, fileID, myFileData.getTitle(), rootID);
		}else{
			copiedFile = this.CopyFileData(service, fileID, myFileData.getTitle(), folderID);
		}

		// ErrorCode reads the code that CopyFileData has just set; the Delete check below likewise
		// reads what DeleteFile set.
		if(ErrorCode("Copy") == 1){
			DeleteFile(service, fileID);
		}else{
			this.moveErrorCode = ErrorCode("Copy");
			return;
		}
	
		if(ErrorCode("Delete") == 1){
			this.moveErrorCode = 1;
		}else{
			this.moveErrorCode = ErrorCode("Delete");
			return;
		}
		
	}

	/**
	 * Copies a file into a single parent folder under copyTitle and returns the new file's
	 * metadata. On failure it returns null with copyErrorCode set.
	 */
	com.google.api.services.drive.model.File CopyFileData(Drive service, String originFileId, String copyTitle, String parentID) {
		
		this.copyErrorCode = 0;
		com.google.api.services.drive.model.File copiedFile = new com.google.api.services.drive.model.File();
	    copiedFile.setTitle(copyTitle);

	    // The copy gets only this one parent, whatever parents the original had.
	    copiedFile.setParents(Arrays.asList(
	        new ParentReference().setId(parentID)));
	    
	    try {
	    		com.google.api.services.drive.model.File result = new com.google.api.services.drive.model.File();	
	      result = service.files().copy(originFileId, copiedFile).execute();
	      this.copyErrorCode = 1;
	      return result;
	    } catch (IOException e) {
	    	   if(e.toString().indexOf("UnknownHostException")>0){
	    		   this.copyErrorCode = 405;
	    		   return null;
	    	   }	    	
	    	   if(e.toString().indexOf("NoRouteToHostException")>0){
	    		   this.copyErrorCode = 405;	    		   
	    		   return null;
	    	   }			    		   
	    	   if(!(e instanceof HttpResponseException)){
	    		   this.copyErrorCode = 405;
	    		   return null;
	    	   }
	    	   System.out.println("An error occurred: " + e);
	    	   String[] myError1 = e.getLocalizedMessage().toString().split("\n");
	    	   String[] myError2 = myError1[0].split(" ");
	    	   String errorCode = myError2[0];
	    	   String errorStatus = myError2[1];
	    	   this.copyErrorCode = Integer.valueOf(errorCode);
	    	   return null;
	    }
	}

	// Accessors for the background tasks, which live outside this class
	static VerificationCodeReceiver getReceiver(){
		// This is null until getRedirectUri, or authorize with a null redirect URI, creates a
		// receiver; after authorize, it refers to a stopped receiver.
		return receiver;
	}

	static Drive getMyService(){
		// Set by UploadFile, DownloadFile, DeleteFile and the Start methods. connectClientService
		// stores its client in service, not here.
		return myService;
	}

}
