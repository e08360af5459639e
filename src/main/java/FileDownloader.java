import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Background download of mySourceFilePath into the folder myTargetFilePath, using the file's Drive
 * title as the name. It sets downloadresult only when the whole file is written.
 */
class FileDownloader implements Runnable{

	final GoogleDriveFunc owner;

	FileDownloader(GoogleDriveFunc func){
		this.owner = func;
	}

	@Override
	public void run(){
	
		com.google.api.services.drive.model.File file = null;
		BufferedInputStream bis = null;
		try {
			file = GoogleDriveFunc.getMyService().files().get(owner.mySourceFilePath).execute();
		} catch (IOException e){
			System.out.println("An error occured: " + e);
			return;
		}

		if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
			try {
				HttpResponse resp = GoogleDriveFunc.getMyService().getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl())).execute();
				bis = new BufferedInputStream(resp.getContent());

			} catch ( IOException e ){
				e.printStackTrace();
			}
		}
		// Nothing to copy: the file has no download URL, as a native Docs file, or its content
		// request failed.
		if (bis == null) {
			return;
		}

		int readData = 0;
		MyFile myFile = owner.getFileData(GoogleDriveFunc.getMyService(),owner.mySourceFilePath);

		String myTargetName = new String();
		// Plain concatenation, so the folder path must end with a separator, e.g. "C:\\dl\\" plus
		// "a.txt".
		myTargetName = owner.myTargetFilePath+myFile.getFilename();

		try {
			// Rejects titles that would resolve outside the target folder, such as ones containing
			// "..", or that resolve to the folder itself.
			if (!isInsideFolder(owner.myTargetFilePath, myTargetName)) {
				System.out.println("An error occured: invalid file name " + myFile.getFilename());
				bis.close();
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	
		FileOutputStream fos = null;
	
		try {
			fos = new FileOutputStream(myTargetName);			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			try {
				bis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return;
		}
	
		BufferedOutputStream bos = new BufferedOutputStream(fos);
	
		// Turns false when a read or a write fails, which leaves the file incomplete.
		boolean written = true;
		try {
			while ((readData = bis.read()) != -1) {
			bos.write(readData);
			}
		} catch (IOException e) {
				 e.printStackTrace();
				 written = false;
		}	
		try {
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
			written = false;
		}
		try {
			bis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!written) {
			return;
		}
	
		System.out.println("下載完成...");		
		owner.downloadresult = true;
	}

	private static boolean isInsideFolder(String folderPath, String targetPath) throws IOException {
		File folder = new File(folderPath == null || folderPath.isEmpty() ? "." : folderPath).getCanonicalFile();
		File target = new File(targetPath).getCanonicalFile();
		// Path.startsWith compares whole path components, so "/dl2/x" is not treated as inside
		// "/dl".
		return target.toPath().startsWith(folder.toPath()) && !target.equals(folder);
	}

}
