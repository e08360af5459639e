/**
 * One display row of a Drive listing, as MyFileList, getFileData and FolderBrowser build it.
 */
class MyFile{

	/**
	 * Holds "folder" for a folder, or "file:" plus the extension for a file, as file:png and
	 * file:txt in the rows the tests read.
	 */
	private String fileType;
	private String fileID;
	private String fileModifiedTime;
	/**
	 * The Drive title; a renamed file reads back its new title here through getFileData.
	 */
	private String filename;
	private String fileParentID;
	/**
	 * A display string, not a byte count: 1536 bytes show as "1.5 KB" (1536 / 1024 = 1.5), and a
	 * folder's size is empty.
	 */
	private String fileSize;
	private String thumbnailUrl;
	private String originalUrl;

	String getFileType(){
		return fileType;
	}

	void setFileType(String fileType){
		this.fileType = fileType;
	}

	String getFileID(){
		return fileID;
	}

	void setFileID(String fileID){
		this.fileID = fileID;
	}

	String getFileModifiedTime(){
		return fileModifiedTime;
	}

	void setFileModifiedTime(String fileModifiedTime){
		this.fileModifiedTime = fileModifiedTime;
	}

	String getFilename(){
		return filename;
	}

	void setFilename(String filename){
		this.filename = filename;
	}

	void setFileParentID(String fileParentID){
		this.fileParentID = fileParentID;
	}

	String getFileSize(){
		return fileSize;
	}

	void setFileSize(String fileSize){
		this.fileSize = fileSize;
	}

	String getThumbnailUrl(){
		return thumbnailUrl;
	}

	void setThumbnailUrl(String thumbnailUrl){
		this.thumbnailUrl = thumbnailUrl;
	}

	String getOriginalUrl(){
		return originalUrl;
	}

	void setOriginalUrl(String originalUrl){
		this.originalUrl = originalUrl;
	}

}
