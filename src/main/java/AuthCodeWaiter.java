/*
 * Blocks on the shared receiver until the authorization code arrives, then stores it in the shared
 * code field.
 */
import java.io.IOException;

class AuthCodeWaiter implements Runnable{

	final GoogleDriveFunc owner;

	AuthCodeWaiter(GoogleDriveFunc func){
		this.owner = func;
	}

	@Override
	public void run(){
		try{
			owner.code = GoogleDriveFunc.getReceiver().waitForCode();
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
}
