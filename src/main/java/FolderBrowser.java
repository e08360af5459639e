/*
 * Lists one Drive folder on a background thread for StartFolderBrowser. It fetches every file in
 * the drive, trash included, and keeps those whose first parent matches the target folder. Each
 * kept item becomes a MyFile display row. The target is read from the shared myLayer, where "/"
 * means the root id returned by getUserInfo. It sets browseResult when done and hands the rows
 * back through the FutureTask.
 */
import java.util.ArrayList;
import java.util.concurrent.Callable;

class FolderBrowser implements Callable<ArrayList<MyFile>>{
	
	final GoogleDriveFunc owner;

	FolderBrowser(GoogleDriveFunc func){
		this.owner = func;
	}

	@Override 
	public ArrayList<MyFile> call() throws Exception {
		
		ArrayList<com.google.api.services.drive.model.File> tempMyFileList = owner.retrieveAllFiles(GoogleDriveFunc.getMyService(), "All");
		ArrayList<MyFile> myFileDataList=new ArrayList<MyFile>();

		// The root id is needed to resolve the "/" layer.
		String rootID = owner.getUserInfo(GoogleDriveFunc.getMyService());
		String fileType;
	

		if(owner.myLayer.equals("/")){
			for(int i=0;i<tempMyFileList.size();i++){
				MyFile myFile = new MyFile();
				// Only the first parent is compared, so an item that sits in several folders shows
				// up under only one of them.
				String parentID = owner.getMyFileParentID(tempMyFileList.get(i).getParents().toString());
				
				if(parentID.equals(rootID)){
				fileType = new String();
					// An item counts as a folder when "folder" appears past index 0 of its
					// alternate link; the MIME type is not consulted.
					if(tempMyFileList.get(i).getAlternateLink().indexOf("folder") > 0){
						fileType = "folder";
					}else{
						fileType = "file:"+tempMyFileList.get(i).getFileExtension();
					}	
				
					myFile.setFileType(fileType);		
					myFile.setFileID(tempMyFileList.get(i).getId());			
					myFile.setFileModifiedTime(tempMyFileList.get(i).getModifiedDate().toString());			
					myFile.setFilename(tempMyFileList.get(i).getTitle());			
					myFile.setFileParentID(parentID);		
			
					if(fileType.equals("folder")){
						myFile.setFileSize("");
					}else{
						// A file with no size, such as a native Docs file, counts as 0, as in
						// MyFileList.
						double size = tempMyFileList.get(i).getFileSize() == null ? 0 : tempMyFileList.get(i).getFileSize().longValue();
						// Converts bytes to KB rounded to two decimals: 1536 bytes gives 1.5, and
						// 1000 bytes gives 0.9765625, times 100 is 97.65625, which rounds to 98,
						// so 0.98.
						size = size/1024;
						size = Math.round(size*100);
						size = size/100;
						myFile.setFileSize(Double.toString(size)+" KB");
					}

					myFileDataList.add(myFile);
				}
			}		
		}else{
			for(int i=0;i<tempMyFileList.size();i++){
				MyFile myFile = new MyFile();
				String parentID = owner.getMyFileParentID(tempMyFileList.get(i).getParents().toString());
				// Outside the root, myLayer itself is the folder id that each first parent must
				// equal.
				if(owner.myLayer.equals(parentID)){
				fileType = new String();
					if(tempMyFileList.get(i).getAlternateLink().indexOf("folder") > 0){
						fileType = "folder";
					}else{
						fileType = "file:"+tempMyFileList.get(i).getFileExtension();
					}	
					myFile.setFileType(fileType);		
					myFile.setFileID(tempMyFileList.get(i).getId());			
					myFile.setFileModifiedTime(tempMyFileList.get(i).getModifiedDate().toString());			
					myFile.setFilename(tempMyFileList.get(i).getTitle());			
					myFile.setFileParentID(parentID);		
			
					if(fileType.equals("folder")){
						myFile.setFileSize("");
					}else{
						double size = tempMyFileList.get(i).getFileSize() == null ? 0 : tempMyFileList.get(i).getFileSize().longValue();
						size = size/1024;
						size = Math.round(size*100);
						size = size/100;
						myFile.setFileSize(Double.toString(size)+"KB");
					}

					myFileDataList.add(myFile);
				}
			}
		}

		// This is reached only on normal completion. An exception thrown above leaves the flag
		// false and surfaces from myFileInfo.get() as an ExecutionException.
		owner.browseResult = true;
		
		return myFileDataList;
		
	}	

}
