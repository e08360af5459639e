/*
 * Deletes the Drive file whose id is in the shared myTargetFilePath on a background thread, and
 * sets deleteResult only after the delete request succeeds.
 */
import java.io.IOException;

class FileDeleter implements Runnable{

	final GoogleDriveFunc owner;
	
	FileDeleter(GoogleDriveFunc func){
		this.owner = func;
	}

	@Override 
	public void run(){
	
		try {
			GoogleDriveFunc.getMyService().files().delete(owner.myTargetFilePath).execute();
			System.out.println("檔案刪除成功");
			owner.deleteResult = true;
		    		   		    
		} catch (IOException e) {
			System.out.println("An error occurred: " + e);
		}
			
	}
	
}
