/*
 * Wraps the Dropbox client library for an app-folder account: it browses, downloads, uploads,
 * creates folders, deletes, moves, renames, and fetches media links and thumbnails. Each operation
 * first reads a JSON state file through State.load, which holds the app key, the access token, a
 * tree of Node objects and an optional cursor. It then builds a WebAuthSession from that token,
 * makes one DropboxAPI call, and records the outcome in its own static error code instead of
 * throwing: 1 means success, any other value is a status or local failure code that callers read
 * through ErrorCode. Authorization shares the static fields was, info and accessToken, so
 * getAuthorizationData must run before getAuthorizationUrl, AccessToken, getAuthorization or
 * AuthPoller. Those last two poll until the user approves and then save a fresh state file.
 */
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxLocalStorageFullException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.jsonextract.JsonExtractionException;
import com.dropbox.client2.jsonextract.JsonList;
import com.dropbox.client2.jsonextract.JsonMap;
import com.dropbox.client2.jsonextract.JsonThing;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.WebAuthSession;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

class DropboxFunc
{
    /**
     * A node of the tree stored in the state file: a path plus either file
     * metadata or a map of children.
     */
    public static final class Node
    {
        /**
         * Taken from element 0 of the node's JSON array; fromJson accepts a JSON null here, so it
         * may be null.
         */
        public String path;

        /**
         * Either a Content.File or a Content.Folder; fromJson picks the kind from the JSON shape
         * of element 1.
         */
        public Content content;

        public Node(String path, Content content)
        {
            this.path = path;
            this.content = content;
        }

        /**
         * Serialises as the two-element array [path, content], the layout fromJson reads back by
         * index.
         */
        public final JSONArray toJson()
        {
            JSONArray array = new JSONArray();
            array.add(path);
            array.add(content.toJson());
            return array;
        }

        public static Node fromJson(JsonThing t) throws JsonExtractionException
        {
            JsonList l = t.expectList();
            String path = l.get(0).expectStringOrNull();

            final Content content;
            JsonThing jcontent = l.get(1);
            // A JSON array can only be file metadata and a JSON object can only be a folder, so
            // the shape alone selects the subclass. Any other value, such as a string, is rejected
            // as unexpected.
            if (jcontent.isList()) {
                content = Content.File.fromJson(jcontent.expectList());
            } else if (jcontent.isMap()) {
                content = Content.Folder.fromJson(jcontent.expectMap());
            } else {
                throw jcontent.unexpected();
            }

            return new Node(path, content);
        }
    }

    public static abstract class Content
    {
        /**
         * File returns a JSON array and Folder returns a JSON object; Node.fromJson relies on that
         * difference to tell them apart.
         */
        public abstract Object toJson();

        public static final class File extends Content
        {
            public final String size;
            public final String lastModified;
            public final String clientMtime;

            public File(String size, String lastModified, String clientMtime)
            {
                this.size = size;
                this.lastModified = lastModified;
                this.clientMtime = clientMtime;
            }

            @Override
            public JSONArray toJson()
            {
                // The order size, lastModified, clientMtime must stay in step with the indices 0,
                // 1, 2 read by fromJson.
                JSONArray j = new JSONArray();
                j.add(size);
                j.add(lastModified);
                j.add(clientMtime);
                return j;
            }

            /**
             * Each of the three elements must be a string; fewer elements or a non-string value
             * makes the extraction fail.
             */
            public static File fromJson(JsonList l) throws JsonExtractionException
            {
                return new File(l.get(0).expectString(),
                                l.get(1).expectString(),
                                l.get(2).expectString());
            }
        }

        public static final class Folder extends Content
        {
            /**
             * Keyed by child name; serialisation recurses through each child Node, so nested
             * folders become nested JSON objects.
             */
            public final HashMap<String, Node> children = new HashMap<>();

            @Override
            public JSONObject toJson()
            {
                JSONObject o = new JSONObject();
                for (Map.Entry<String, Node> c : children.entrySet()) {
                    o.put(c.getKey(), c.getValue().toJson());
                }
                return o;
            }

            public static Folder fromJson(JsonMap j) throws JsonExtractionException
            {
                Folder folder = new Folder();
                // Rebuilds each child with Node.fromJson, which recurses back into Folder.fromJson
                // for subfolders.
                for (Map.Entry<String, JsonThing> e : j) {
                    folder.children.put(e.getKey(), Node.fromJson(e.getValue()));
                }
                return folder;
            }
        }
    }

    /**
     * The contents of the state file: app key, access token, tree and cursor. The key names
     * written by save ("app_key", "access_token", "tree", "cursor") must match the ones load looks
     * up.
     */
    public static final class State
    {
        public final AppKeyPair appKey;

        public final AccessTokenPair accessToken;

        public final Content.Folder tree;

        /**
         * Optional; save writes it only when it is not null, and load sets it only when the key is
         * present.
         */
        public String cursor;

        public State(AppKeyPair appKey, AccessTokenPair accessToken, Content.Folder tree)
        {
            this.appKey = appKey;
            this.accessToken = accessToken;
            this.tree = tree;
        }

        public void save(String fileName)
        {

            JSONObject jstate = new JSONObject();

            JSONArray japp = new JSONArray();
            // Key and secret are stored as a two-element array, and load reads them back as
            // elements 0 and 1.
            japp.add(this.appKey.key);
            japp.add(this.appKey.secret);
            jstate.put("app_key", japp);

            JSONArray jaccess = new JSONArray();
            jaccess.add(this.accessToken.key);
            jaccess.add(this.accessToken.secret);
            jstate.put("access_token", jaccess);

            JSONObject jtree = this.tree.toJson();
            jstate.put("tree", jtree);

            if (this.cursor != null) {
                jstate.put("cursor", this.cursor);
            }

            try {
                FileWriter fout = new FileWriter(fileName);
                try {
                    jstate.writeJSONString(fout);
                } finally {
                    fout.close();
                }
            } catch (IOException ex) {
                // die prints the message and ends the process, so a failed save never returns to
                // the caller.
                throw die("ERROR: unable to save to state file \"" + fileName
                                  + "\": " + ex.getMessage());
            }
        }

        /**
         * Returns null and sets jsonErrorCode to 1005 when the file cannot be opened or read, for
         * example when it does not exist yet. Invalid JSON or a wrong structure ends the process
         * through die. Callers must test ErrorCode("Json") == 1 before touching the returned
         * state.
         */
        public static State load(String fileName)
        {
            JsonThing j;
            try {
                FileReader fin = new FileReader(fileName);
                try {
                    j = new JsonThing(new JSONParser().parse(fin));
                } catch (ParseException ex) {
                    throw DropboxFunc.die("ERROR: State file \"" + fileName
                                       + "\" isn't valid JSON: " + ex.getMessage());
                } finally {
                    fin.close();
                }
            } catch (IOException ex) {
                // Only I/O failures reach here, since parse failures already called die inside the
                // inner try.
                jsonErrorCode = 1005;
                return null;
            }

            try {
                JsonMap jm = j.expectMap();

                JsonList japp = jm.get("app_key").expectList();
                AppKeyPair appKey = new AppKeyPair(japp.get(0).expectString(),
                                                       japp.get(1).expectString());
                JsonList jaccess = jm.get("access_token").expectList();
                AccessTokenPair accessToken = new AccessTokenPair(jaccess.get(0).expectString(),
                                                                  jaccess.get(1).expectString());
                JsonMap jtree = jm.get("tree").expectMap();
                Content.Folder tree = Content.Folder.fromJson(jtree);

                State state = new State(appKey, accessToken, tree);

                // A missing cursor key is allowed and leaves cursor null; a cursor that is present
                // but not a string is a structure error.
                JsonThing jcursor = jm.getMaybe("cursor");
                if (jcursor != null)
                    state.cursor = jcursor.expectString();

                // Set to 1 only after every required field has been extracted, so success is
                // signalled only for a complete state.
                jsonErrorCode = 1;
                return state;

            } catch (JsonExtractionException ex) {
                throw die("ERROR: State file has incorrect structure: "
                                  + ex.getMessage());
            }
        }
    }

	// 各類錯誤代碼, 預設為0, 當程式執行時根據狀況設置對應錯誤代碼
	public static int browseErrorCode = 0;
	public static int downloadErrorCode = 0;
	public static int uploadErrorCode = 0;
	public static int deleteErrorCode = 0;
	public static int createErrorCode = 0;
	public static int moveErrorCode = 0;
	public static int authErrorCode = 0;
	/**
	 * Written only by State.load, as 1 on success and 1005 on a read failure. Every operation
	 * copies it into its own code when loading fails.
	 */
	public static int jsonErrorCode = 0;
	public static int renameErrorCode = 0;
	
	/**
	 * Maps an operation name to its latest static code. An unrecognised name returns 1, the same
	 * value as success, so a misspelled name cannot be told apart from a successful call.
	 */
	int ErrorCode(String apiType)
	{
		switch (apiType) {
	        case "Browse":
				return browseErrorCode;
	        case "Download":
				return downloadErrorCode;
	        case "Upload":
				return uploadErrorCode;
	        case "Delete":
				return deleteErrorCode;
	        case "Create":
				return createErrorCode;
	        case "Move":
				return moveErrorCode;
	        case "Auth":
				return authErrorCode;
	        case "Json":
				return jsonErrorCode;
			case "Rename":
				return renameErrorCode;
	        default:
				break;
		}
		return 1;
	}
    
	// 預設APP_KEY
	private static String APP_KEY = "YOUR_APP_KEY";
	// 預設APP_SECRET
	private static String APP_SECRET = "YOUR_APP_SECRET";
	
	// Dropbox授權相關變數與物件宣告
	private static AppKeyPair appKeyPair;
	/**
	 * Filled in by AccessToken once the user approves. It is then written to the state file by
	 * getAuthorization or AuthPoller.
	 */
	private static AccessTokenPair accessToken;
    /**
     * Shared by getAuthorizationData (which creates it), AccessToken and getAuthorizationUrl.
     * getAuthorization and AuthPoller.run declare local sessions of the same name, but their
     * polling still goes through this static one.
     */
    private static WebAuthSession was;
    /**
     * Assigned only by a successful getAuthorizationData; getAuthorizationUrl reads info.url and
     * AccessToken reads its request token pair.
     */
    private static WebAuthSession.WebAuthInfo info; // 存取授權資訊 (含授權Url)
    
    private static DropboxFunc myDropbox;
    /**
     * Assigned only by MyFileList; AuthPoller saves the new state file to this path, so a listing
     * must have run first.
     */
    private static String myAuthFilePath; 
	
	// 搜尋json檔案的存在與否
	boolean SearchJSON(String authFilePath){
		java.io.File file = new java.io.File(authFilePath);  
        return file.exists();
	}
	
	// 取得授權網址使用
	DropboxFunc getAuthorizationData()
	{
		// The returned object is a fresh instance and carries no result; the outcome is read from
		// authErrorCode and the static was and info fields.
		DropboxFunc dropbox = new DropboxFunc();	// 因為getAuthorizationUrl()宣告的要求, 需建立DropboxFunc物件
		authErrorCode = 0;		// Auth錯誤代碼 (1: 成功取回授權字串、其他: 401 \ 403 \ 404)

		// 直接用appKeyPair初始化，而不是從檔案中讀入值
		appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);

		// 使用appKeyPair、AccessType.APP_FOLDER建立WebAuthSession後，準備授權
		was = new WebAuthSession(appKeyPair, Session.AccessType.APP_FOLDER);
		
		// 使用 try  例外狀況處理
		try {
			// 透過呼叫 getAuthInfo() 取得 WebAuthInfo 實例並儲存於變數中
			info = was.getAuthInfo();
		} catch (DropboxException e) {
			// 401  Invalid access token. (Keys did not allow executing the method.)
			// 403  Account was suspended.
			String e_String = e.toString(); // 將例外狀況轉為字串
			// 判斷網路狀態

			if (e_String.indexOf("UnknownHostException") > 0) {
				// 無網路
				authErrorCode = 405;
				// Unknown host is checked first, while the text still names the underlying network
				// cause.
				return dropbox;
			}
			if (e instanceof DropboxUnlinkedException) {
				authErrorCode = 401;
				return dropbox;
			}
			if (!(e instanceof DropboxServerException)) {
				authErrorCode = 405;
				return dropbox;
			}

			// 有網路的情況下, 取得目前錯誤狀態碼
			String error1[] = e_String.split(":");
			// Parses the status from the exception text: the part after the first colon, split on
			// spaces, element 1. For text "X: 404 Not Found", element 1 after the colon is " 404
			// Not Found", which splits into "", "404", ..., giving 404.
			String error2[] = error1[1].split(" ");
			String errorCode = error2[1];
			authErrorCode = Integer.valueOf(errorCode);

			// 檢查錯誤代碼是否為403, 是的話改為413: 使用者選擇取消
			if(authErrorCode == 403){
				// A 403 is reported as 413 so callers can treat it as the user having cancelled.
				authErrorCode = 413;
			}
			return dropbox;

		}

		// 授權成功
		authErrorCode = 1;
		return dropbox;		
	}
	
	// 取得授權網址
	String getAuthorizationUrl(DropboxFunc dropbox)
	{
		// 將取得的授權Url字串回傳 (dropbox為接口要求)
		return info.url;
	}
	
    // 取得授權權杖
	boolean AccessToken(DropboxFunc dropbox)
	{
		// 向Dropbox 存取權杖
		try {
			// Fails until the user has approved the request token in the browser. Each failure
			// prints a stack trace and returns false, which is why the pollers call this
			// repeatedly.
			was.retrieveWebAccessToken(info.requestTokenPair);
		} catch (DropboxException e) {
			e.printStackTrace();
			return false;
		}
		
		// Keeps the token in the static field so the caller can write it to the state file.
		accessToken = was.getAccessTokenPair();
		return true;
	}
	
	// 取得授權存取 (查詢與非查詢共用)
	void getAuthorization(DropboxFunc dropbox, String authFilePath) throws InterruptedException
	{
		// Auth錯誤代碼 (1: 成功取回授權字串、其他: 401 \ 403 \ 404)
		authErrorCode = 0;
		// 授權情況變數
		boolean Token = false;
		
		// 直接用appKeyPair初始化
		appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);

		// 使用appKeyPair、AccessType.APP_FOLDER建立WebAuthSession後，準備授權
		WebAuthSession was = new WebAuthSession(appKeyPair, Session.AccessType.APP_FOLDER);
		
	    // The fresh local session only checks that the keys and network work, and its auth info is
	    // discarded. The polling below uses the static was and info set by getAuthorizationData.
	    try {
		    // 透過呼叫 getAuthInfo() 取得 WebAuthInfo 實例
		    was.getAuthInfo();
	    }
	    catch (DropboxException e) {
	 	   // 401  Invalid access token. (Keys did not allow executing the method.) 
	 	   // 403  Account was suspended. 
	 	   if (e instanceof DropboxUnlinkedException) {
	 		   // These codes follow the same scheme as getAuthorizationData: 401 unlinked, 405 no
	 		   // network or another client-side failure, parsed status otherwise, with 403
	 		   // remapped to 413.
	 		   authErrorCode = 401;
	 		   return;
	 	   }
	 	   if (!(e instanceof DropboxServerException)) {
	 		   authErrorCode = 405;
	 		   return;
	 	   }
	 	   String e_String = e.toString(); // 將例外狀況轉為字串
	 	   String error1[] = e_String.split(":");
	 	   String error2[] = error1[1].split(" ");
	 	   String errorCode =  error2[1];
	 	   authErrorCode = Integer.valueOf(errorCode);
	 	   if(authErrorCode == 403){
	 		   authErrorCode = 413;
	 	   }
	 	   return;
	    } 
	    
	    // 由使用者授權，每次休眠50毫秒後確認使用者有無點選授權，若未取得權杖繼續休眠，取得後則會跳出此迴圈
        do {
			// The loop has no limit: it blocks until the user approves, retrying every 50 ms. An
			// interrupt during sleep propagates out as InterruptedException.
			Thread.sleep(50);
            Token = AccessToken(dropbox);
        } while (!Token);
        
        // 授權成功印出訊息
        System.out.println("Dropbox \u6388\u6b0a\u6210\u529f!!");
        // The saved state has an empty tree and no cursor; later operations only use its key and
        // token.
        State state = new State(appKeyPair, accessToken, new Content.Folder());
        state.save(authFilePath);
        
        // 授權錯碼確認
        authErrorCode = 1;
        return;
	}

	// Dropbox 瀏覽(查詢與非查詢共用)
	DropboxAPI.Entry MetaData(String targetFilePath, String authFilePath)
	{
		// Browse錯誤代碼 (1:取得完成、其他:401 或 404 或 406)
		browseErrorCode = 0;
		// 初始化ent
		DropboxAPI.Entry ent = new DropboxAPI.Entry();
		
		// Every operation starts by reloading the state file, so a new token on disk takes effect
		// on the next call.
		State state = null;
		// 取得授權值
		state = State.load(authFilePath);
		// 判定授權狀態
		if (ErrorCode("Json") != 1){
			browseErrorCode = ErrorCode("Json");
			return ent;
		}

		// 取得授權對話
        WebAuthSession session = new WebAuthSession(state.appKey, Session.AccessType.APP_FOLDER);
        // 由授權檔案中的accessToken設置Session內的授權密鑰(accessTokenPair)
        session.setAccessTokenPair(state.accessToken);
        
		// 使用這個Session建立DropboxAPI實例 mDBApi
		DropboxAPI<?> mDBApi = new DropboxAPI<>(session);
        
		// 透過 try ~ catch 例外狀況處理 
        try {
        	// 取得metadata (參數依序為targetFilePath, file_limit, hash, list, rev)
			ent = mDBApi.metadata(targetFilePath,10000,null,true,null);
		} catch (DropboxException e) {
			// Network failures return null, while unlinked and server errors return the empty
			// Entry built above. Callers can therefore tell a network problem apart by the null.
			String e_String = e.toString(); // 將例外狀況轉為字串
			// 網路狀態判斷 - UnknownHostException網路無法使用
			if (e_String.indexOf("UnknownHostException") > 0) {
				browseErrorCode = 405;
				return null;
			}
			// 網路狀態判斷 - NoRouteToHostException網路有問題 Network is unreachable
			if (e_String.indexOf("NoRouteToHostException") > 0) {
				browseErrorCode = 405;
				return null;
			}
			
			// 401 comes as DropboxUnlinkedException, whose text holds no status
			if (e instanceof DropboxUnlinkedException) {
				browseErrorCode = 401;
				return ent;
			}
			// Any other failure without a server status, such as a read timeout, counts as no
			// network.
			if (!(e instanceof DropboxServerException)) {
				browseErrorCode = 405;
				return null;
			}
			// Same status parsing as getAuthorizationData: the second space-separated word after
			// the first colon.
			String error1[] = e_String.split(":");
		 	String error2[] = error1[1].split(" ");
		 	String errorCode =  error2[1];
		 	browseErrorCode = Integer.valueOf(errorCode);
			return ent;
		}
        // The call asks for at most 10000 entries with list set to true, so ent.contents carries
        // the folder's children for MyFileList.
        browseErrorCode = 1;
        return ent;
	}

	// 顯示目前路徑內的檔案清單 (查詢用)
	List<DropboxAPI.Entry> MyFileList(String filePath, String authFilePath)
	{
        // Remembered here so AuthPoller knows where to save the state file.
        myAuthFilePath = authFilePath;	// 用於授權執行緒
    	// 變數 ent 等同於 MetaData 回傳回來的 ent, filePath=路徑
    	DropboxAPI.Entry ent = MetaData(filePath, authFilePath);
    	// Null only when MetaData hit a network failure; on other failures the list comes from the
    	// empty Entry.
    	if(ent == null){
    		return null;
    	}
		 List<DropboxAPI.Entry> list; 
		 list = ent.contents;  // 設置此資料夾下的所有專案, list = 查詢後此資料夾內所有資料
		return list;
	}
	
	// 傳入list與index，取得指定值使用，回傳string
	String MyFileInfo(List<DropboxAPI.Entry> list, String returnType, int index)
	{
        // Each key reads one field of the entry at index. ArraySize ignores index and returns the
        // list length, and an unknown key returns "".
        switch (returnType){
        case "FileID":
        	// Folders get a trailing "/" so the value can serve as a destination prefix in
        	// MoveFile and UploadFile.
        	if(list.get(index).isDir == true){
        		return list.get(index).path + "/";	
        	}
        	else{
        		return list.get(index).path;
        	}
        case "FileName":
        	return list.get(index).fileName();
        case "FileSize":
        	if(list.get(index).isDir == true){
        		return "";	
        	}
        	else{
        		return list.get(index).size;
        	}
        case "FileModifiedTime":
        	return list.get(index).modified;
        case "FileType":
        	if(list.get(index).isDir == true){
        		return "folder";	
        	}
        	else{
        		String [] temp;
            	// Takes the text after the last dot anywhere in the path: "/a/b.tar.gz" gives
            	// "file:gz", "/v1.0/readme" gives "file:0/readme", and a path with no dot, such as
            	// "/readme", gives "file:/readme".
            	temp = list.get(index).path.split("\\.");
            	return "file:" + temp[temp.length - 1];
        	}
        case "ArraySize":
        	return Integer.toString(list.size());
        case "ThumbnailUrl":
        	return "";
        case "OriginalUrl":
        	return "";
        }    
        return "";
	}
	
	// 傳入本機檔案路徑，若檔案已存在則加上流水號，回傳不重複的新路徑
	String DownloadSerialNumberFile(String filePath)
	{
		// 將此檔而依"\\"切割，並取得最後一筆值，即為檔案名稱
		String arrMyFilePath[] = filePath.split("\\\\");
		// Splits only on backslashes, so the name is taken from Windows-style paths. A path with
		// forward slashes is treated as one whole name.
		String myFullFileName = arrMyFilePath[arrMyFilePath.length - 1]; // myFullFileName -->傳入的檔名
		// The extension is whatever follows the last dot; no dot, or a trailing dot, leaves it
		// empty.
		int lastDotLocation = myFullFileName.lastIndexOf("."); // 取得最後一個點
		int nameSize = myFullFileName.length(); // 取得他檔名長度
		// 分成主檔名、外檔名、新的檔名做儲存
		String myFileName = new String();
		String myExternal = new String();
		String newMyFileName = new String();
		String newMyFilePath = new String();
		int serialNumber = 1;
		// 以最後一的個點做切割
		if (lastDotLocation >= 0)
			myExternal = myFullFileName.substring(lastDotLocation + 1,nameSize);
		
		// 如果沒有副檔名或結尾符號是點的話
		if(!myExternal.equals("") )
			myFileName = myFullFileName.replace("."+myExternal, "");
		else{
		    // With no extension, the whole name is the base: "notes" becomes "notes (1)", and "a."
		    // becomes "a. (1)".
		    myFileName = myFullFileName;
		}
		// myFolderPath = 檔案所在路徑
		String myFolderPath = filePath.substring(0, filePath.length() - myFullFileName.length());
		// 利用迴圈計數檔名是否已存在 (ex: data/data/sample.txt)
		while(true)
		{
			// Tries the original path, then "name (1).ext", "name (2).ext" and so on, returning
			// the first that does not exist. For example, if "C:\d\a.txt" and "C:\d\a (1).txt"
			// exist, it returns "C:\d\a (2).txt".
			java.io.File myFile = new java.io.File(filePath);
			newMyFilePath = myFolderPath;
			if(!myFile.exists())
			{
				return filePath;
			}
			else
			{
				newMyFileName = "";
				// newMyFileName = data/data/sample (1).txt
                newMyFileName = myFileName + " (" + String.valueOf(serialNumber) + ")";
                // The counter is applied to the base name each time rather than to the previous
                // candidate, so suffixes never stack up as "(1) (2)".
                if( myExternal.equals("") )
                	newMyFilePath = myFolderPath + newMyFileName;
                else
                	newMyFilePath = myFolderPath + newMyFileName + "." + myExternal;
                filePath = newMyFilePath;
                serialNumber++;
			}	
		}
		
	}
	
	// 下載檔案 (非查詢用)
	void DownloadFile(String sourceFilePath, String targetFilePath, String authFilePath) throws IOException
	{
		// Download錯誤代碼 (1: 下載成功、其他: 401 )
		downloadErrorCode = 0;
		
		// 切割來源檔案路徑
		String sourceFilePathSplit[] = sourceFilePath.split("/");
		// Returns early with the state file's code when the file could not be loaded, before any
		// local file is created.
		State state = null;
		// 取得授權值
		state = State.load(authFilePath);
		// 判定授權狀態
		if (ErrorCode("Json") != 1){
			downloadErrorCode = ErrorCode("Json");
			return ;
		}
		
		// 取得授權對話
        WebAuthSession session = new WebAuthSession(state.appKey, Session.AccessType.APP_FOLDER);
        // 由授權檔案中的accessToken設置Session內的授權密鑰(accessTokenPair)
        session.setAccessTokenPair(state.accessToken);
        
		// 使用這個Session建立DropboxAPI實例 mDBApi
		DropboxAPI<?> mDBApi = new DropboxAPI<>(session);
		
		// 建立檔案的輸出資料串流
		BufferedOutputStream bos = null;
		
		// 透過 try ~ catch ~ finally 例外狀況處理 
		java.io.File file = null;
		// Creating the output stream truncates or creates the target file before the download
		// starts.
		try {
			// 由targetFilePath取得output的路徑字串
			file = new java.io.File(targetFilePath);
			// bos 是從名為 file 的檔案產生的 FileOutputStream 外包一層緩衝輸出
			bos = new BufferedOutputStream(new FileOutputStream(file));
			// getFile 的功用是從 DropBox 裡把檔案下載下來，並存到輸出串流， 參數依序為 (path, rev, fileStream, listener)
	        mDBApi.getFile(sourceFilePath, null, bos, null);
        	System.out.println("\u4e0b\u8f09\u5b8c\u6210!!");
            
  	   	} catch (Exception e) {
  	   		// 如果出現例外狀況則關閉輸出串流並刪除檔案
  	   		if (bos != null) bos.close();
  	   		// Removes the partly written local file so a failed download leaves nothing behind.
  	   		file.delete();
  	   		// 414 covers a local target that cannot be opened: either a FileNotFoundException or
  	   		// an exception whose text contains the given message.
  	   		if (e instanceof FileNotFoundException || e.toString().indexOf("\u7cfb\u7d71\u627e\u4e0d\u5230\u6307\u5b9a") >= 0) {
  	   			// 指定的路徑有問題
  	   			downloadErrorCode = 414;
  	   			bos = null;
  	   			return;
  	   		}	   		
  	   		// 406 covers a download cut short or a full local disk.
  	   		if (e.toString().indexOf("PartialFileException") >= 0 || e instanceof DropboxLocalStorageFullException) {
  	   			// 取消下載，檔案不全
  	   			downloadErrorCode = 406;
  	   			bos = null;
  	   			return;
  	   		}
  	   		// 網路狀態判斷 - UnknownHostException網路無法使用
			if (e.toString().indexOf("UnknownHostException") > 0) {
				downloadErrorCode = 405;
				return;
			}
			// 網路狀態判斷 - NoRouteToHostException網路有問題 Network is unreachable
			if (e.toString().indexOf("NoRouteToHostException") > 0) {
				downloadErrorCode = 405;
				return;
			}
			
			// The remaining checks mirror MetaData: 401 unlinked, 405 for other client-side
			// failures, parsed status for server errors.
			if (e instanceof DropboxUnlinkedException) {
				downloadErrorCode = 401;
				return;
			}
			if (!(e instanceof DropboxServerException)) {
				downloadErrorCode = 405;
				return;
			}
			// 轉字串取得錯誤代碼
  	   		String e_String = e.toString(); // 將例外狀況轉為字串
  	   		String error1[] = e_String.split(":");
  	   		String error2[] = error1[1].split(" ");
  	   		String errorCode =  error2[1];
  	   		downloadErrorCode = Integer.valueOf(errorCode);
  	   		return;
  	   	}
  	   	finally {
  	   		try{
  	   			// Closes the stream on every path; it is skipped where the catch block has already
  	   			// closed it and set bos to null.
  	   			if (bos != null) bos.close();
  	   		}catch(IOException e){ }
  	   	}
        // Reached only when no exception occurred, since every catch branch returns.
        downloadErrorCode = 1;
	}
	
	// 傳入所需參數，回傳上傳結果代碼
	void UploadFile(String sourceFilePath, String targetFilePath, String fileName, String authFilePath)
	{
        // 上傳錯誤代碼 (1:上傳完成、其他:401 或 404)
		uploadErrorCode = 0;
		// 將傳入的source路徑依\\拆開，取得檔名
		String SplitSourceFilePath[] = sourceFilePath.split("\\\\");
		
		// 若無指定名稱，則以原始名稱進行命名
		if(fileName.equals("")){
			// The target must already end with "/"; for example "/photos/" and the source
			// "C:\pics\cat.jpg" give "/photos/cat.jpg".
			targetFilePath += SplitSourceFilePath[SplitSourceFilePath.length - 1];	
        }
		// 若有指定名稱並傳入，則上傳時的名稱即為指定名稱
        else{
        	targetFilePath += fileName;
        }
		
		// The state is loaded after the remote path is built, so a load failure leaves the path
		// computed but unused.
		State state = null;
		// 取得授權值
		state = State.load(authFilePath);
		// 判定授權狀態
		if (ErrorCode("Json") != 1){
			uploadErrorCode = ErrorCode("Json");
			return;
		}
        
		// 取得授權對話
        WebAuthSession session = new WebAuthSession(state.appKey, Session.AccessType.APP_FOLDER);
        // 由授權檔案中的accessToken設置session內的授權密鑰(accessTokenPair)
        session.setAccessTokenPair(state.accessToken);
        
		// 使用這個Session建立DropboxAPI實例 mDBApi
		DropboxAPI<?> mDBApi = new DropboxAPI<>(session);
		
		// 輸入 FileInputStream 類別，對象名為 inputStream 
		FileInputStream inputStream = null;
		// 透過 try ~ catch ~ finally 例外狀況處理 
		try {
			// 由sourceFilePath取得要上傳的檔案路徑字串 - file
			java.io.File file = new java.io.File(sourceFilePath);
			// 開啟檔案輸入串流
			inputStream = new FileInputStream(file);
			
			 /**
			  * Uploads a file to the user's Dropbox.參數依序為targetFilePath, xferIn, xferLen, parentRev, listener
			  * @throws DropboxParseException if the Dropbox API response is unexpected or malformed.
			  * @throws DropboxIOException if any network-related error occurs.
			  * @throws DropboxException containing an error message if we received a bad status
			  *  code from the server.
			  */
				
			mDBApi.putFile(targetFilePath, inputStream, file.length(), null, null);			
			System.out.println("\u4e0a\u50b3\u6a94\u6848\u6210\u529f");
				
     	} catch (Exception e) {
     		// 若來源檔案不存在回傳error = 414
     		if (e instanceof FileNotFoundException || e.toString().indexOf("\u7cfb\u7d71\u627e\u4e0d\u5230\u6307\u5b9a") >= 0) {
  	   			// 414 here means the local source file could not be opened.
  	   			uploadErrorCode = 414;
  	   			inputStream = null;
  	   			return;
  	   		}
     		
			// 網路狀態判斷 - UnknownHostException網路無法使用
  	   		if (e.toString().indexOf("UnknownHostException") >= 0) {
  	   			uploadErrorCode = 405;
  	   			inputStream = null;
  	   			return;
  	   		}
  	   		// 網路狀態判斷 - NoRouteToHostException網路有問題 Network is unreachable
			if (e.toString().indexOf("NoRouteToHostException") > 0) {
				uploadErrorCode = 405;
				inputStream = null;
  	   			return;
			}
			// Same classification as the other operations: 401 unlinked, 405 other client-side
			// failures, parsed status for server errors.
			if (e instanceof DropboxUnlinkedException) {
				uploadErrorCode = 401;
				return;
			}
			if (!(e instanceof DropboxServerException)) {
				uploadErrorCode = 405;
				return;
			}
			// 轉字串取得錯誤代碼
  	   		String e_String = e.toString(); // 將例外狀況轉為字串
  	   		String error1[] = e_String.split(":");
  	   		String error2[] = error1[1].split(" ");
  	   		String errorCode =  error2[1];
  	   		uploadErrorCode = Integer.valueOf(errorCode);
  	   		return;       		
  	   	} finally {
  	   		try{
  	   		// Runs on every path, including the early returns from catch, so the input file is
  	   		// released.
  	   		if (inputStream != null) inputStream.close();
  	   		}catch(IOException e){ }
  	   	}
		// Reached only when putFile returned normally.
		uploadErrorCode = 1;
	}
	
	// 建立遠端資料夾
	void CreateNewFolder(String targetFilePath, String authFilePath)
	{
		// Reset first so a stale success from an earlier call cannot be read after an early
		// return.
		createErrorCode = 0;
		State state = null;
		// 取得授權值
		state = State.load(authFilePath);
        // 判定授權狀態
		if (ErrorCode("Json") != 1){
			createErrorCode = ErrorCode("Json");
			return ;
		}
        
		// 取得授權對話
        WebAuthSession session = new WebAuthSession(state.appKey, Session.AccessType.APP_FOLDER);
        // 由授權檔案中的accessToken設置session內的授權密鑰(accessTokenPair)
        session.setAccessTokenPair(state.accessToken);
        
		// 使用這個Session建立DropboxAPI實例 mDBApi
		DropboxAPI<?> mDBApi = new DropboxAPI<>(session);
		
        // 透過 try ~ catch 例外狀況處理
        try {
        	// 透過 createFolder 建立新的資料夾, 參數依序為 (targetFilePath)
			mDBApi.createFolder(targetFilePath);
		} 
        // 例外狀況處理
		catch (DropboxException e) {
			// 網路狀態判斷 - UnknownHostException網路無法使用
  	   		if (e.toString().indexOf("UnknownHostException") >= 0) {
  	   			createErrorCode = 405;
  	   			return;
  	   		}
  	   		// 網路狀態判斷 - NoRouteToHostException網路有問題 Network is unreachable
			if (e.toString().indexOf("NoRouteToHostException") > 0) {
				createErrorCode = 405;
  	   			return;
			}
			if (e instanceof DropboxUnlinkedException) {
				createErrorCode = 401;
				return;
			}
			if (!(e instanceof DropboxServerException)) {
				createErrorCode = 405;
				return;
			}
	 	   	// 轉字串取得錯誤代碼
	  	   	String e_String = e.toString(); // 將例外狀況轉為字串
	  	   	// Same status parsing as the other operations; a server refusal, such as an existing
	  	   	// folder, is reported through its status.
	  	   	String error1[] = e_String.split(":");
	  	   	String error2[] = error1[1].split(" ");
	  	   	String errorCode =  error2[1];
	  	   	createErrorCode = Integer.valueOf(errorCode);
	  	   	return;
		}  
		createErrorCode = 1;
		System.out.println("\u65b0\u8cc7\u6599\u593e\u5efa\u7acb\u6210\u529f");
	}

	// 刪除遠端檔案或資料夾
	void DeleteFile(String targetFilePath, String authFilePath)
	{
		// Works for files and folders alike, since the path is passed straight to the API's
		// delete.
		deleteErrorCode = 0;
        State state = null;
     	// 取得授權值
        state = State.load(authFilePath);
        // 判定授權狀態
		if (ErrorCode("Json") != 1){
			deleteErrorCode = ErrorCode("Json");
			return ;
		}
        
		// 取得授權對話
        WebAuthSession session = new WebAuthSession(state.appKey, Session.AccessType.APP_FOLDER);
        // 由授權檔案中的accessToken設置session內的授權密鑰(accessTokenPair)
        session.setAccessTokenPair(state.accessToken);
        
		// 使用這個Session建立DropboxAPI實例 mDBApi
		DropboxAPI<?> mDBApi = new DropboxAPI<>(session);
		
        // 透過 try ~ catch 例外狀況處理
        try {
        	// 透過 delete 刪除檔案，若並無錯誤則刪除完成 , 參數依序為 (path)
			mDBApi.delete(targetFilePath);
		} 
        // 例外狀況處理
		catch (DropboxException e) {
			// 網路狀態判斷 - UnknownHostException網路無法使用
  	   	  	if (e.toString().indexOf("UnknownHostException") >= 0) {
  	   			deleteErrorCode = 405;
  	   		  	return;
  	   	  	}
			// 網路狀態判斷 - NoRouteToHostException網路有問題 Network is unreachable
			if (e.toString().indexOf("NoRouteToHostException") > 0) {
				deleteErrorCode = 405;
			 return;
			}		   	  	
			if (e instanceof DropboxUnlinkedException) {
				deleteErrorCode = 401;
				return;
			}
			if (!(e instanceof DropboxServerException)) {
				deleteErrorCode = 405;
				return;
			}
	 	   	// 轉字串取得錯誤代碼
	  	   	String e_String = e.toString(); // 將例外狀況轉為字串
	  	   	String error1[] = e_String.split(":");
	  	   	String error2[] = error1[1].split(" ");
	  	   	String errorCode =  error2[1];
	  	   	deleteErrorCode = Integer.valueOf(errorCode);
	  	   	return;
		}
		deleteErrorCode = 1;
		System.out.println("\u522a\u9664\u6a94\u6848\u6210\u529f");
	}
	
    // 檔案移動
	void MoveFile(String fileID, String folderID, String authFilePath)
	{
		// Moves the item into another folder while keeping its name; RenameFile handles the
		// reverse case.
		moveErrorCode = 0;
		State state = null;
        // 取得授權值
        state = State.load(authFilePath);
        // 判定授權狀態
		if (ErrorCode("Json") != 1){
			moveErrorCode = ErrorCode("Json");
			return ;
		}
        
		// 由fileID取得檔名
		String SplitSourceFilePath[] = fileID.split("/");
		// 將傳入的folderID與檔名結合，最後目標放入路徑
		
		if(SplitSourceFilePath.length == 0){
			// Split drops trailing empty strings, so only a fileID made entirely of slashes, such
			// as "/", yields no segments.
			moveErrorCode = 404;
			return ;
		}
		// The folder must end with "/": moving "/a/b.txt" to "/dest/" gives "/dest/b.txt", and the
		// folder ID "/docs/sub/" from MyFileInfo moves to "/dest/sub".
		folderID += SplitSourceFilePath[SplitSourceFilePath.length - 1];
		
		// 取得授權對話
        WebAuthSession session = new WebAuthSession(state.appKey, Session.AccessType.APP_FOLDER);
        // 由授權檔案中的accessToken設置session內的授權密鑰(accessTokenPair)
        session.setAccessTokenPair(state.accessToken);
        
		// 使用這個Session建立DropboxAPI實例 mDBApi
		DropboxAPI<?> mDBApi = new DropboxAPI<>(session);
		
        // 例外狀況處理
        try {
			// Errors are classified as in the other operations, including 405 for client-side
			// failures.
			mDBApi.move(fileID, folderID);
		} catch (DropboxException e) {
			// 網路狀態判斷 - UnknownHostException網路無法使用
  	   	  	if (e.toString().indexOf("UnknownHostException") >= 0) {
  	   			moveErrorCode = 405;
  	   		  	return;
  	   	  	}
  	   	  	// 網路狀態判斷 - NoRouteToHostException網路有問題 Network is unreachable
			if (e.toString().indexOf("NoRouteToHostException") > 0) {
				moveErrorCode = 405;
				return;
			}	   	  	
			if (e instanceof DropboxUnlinkedException) {
				moveErrorCode = 401;
				return;
			}
			if (!(e instanceof DropboxServerException)) {
				moveErrorCode = 405;
				return;
			}
	 	   	// 轉字串取得錯誤代碼
	  	   	String e_String = e.toString(); // 將例外狀況轉為字串
	  	   	String error1[] = e_String.split(":");
	  	   	String error2[] = error1[1].split(" ");
	  	   	String errorCode =  error2[1];
	  	   	moveErrorCode = Integer.valueOf(errorCode);
			return;
		}
        moveErrorCode = 1;
	}
	
	/**
	 * Renames in place by moving the item to the same parent under newFileID. The result code goes
	 * to renameErrorCode.
	 */
	void RenameFile(String fileID, String newFileID, String authFilePath)
	{
		renameErrorCode = 0;
		State state = null;
        // 取得授權值
        state = State.load(authFilePath);
        // 判定授權狀態
		if (ErrorCode("Json") != 1){
			renameErrorCode = ErrorCode("Json");
			return ;
		}
        
		//找出新的fileID
		
		String [] splitFileID = fileID.split("/");
		String myNewFileID;
		// The last path segment is swapped for newFileID: "/docs/old.txt" with "new.txt" gives
		// "/docs/new.txt", and a folder's "/docs/sub/" with "new" gives "/docs/new/".
		int lastName = fileID.lastIndexOf(splitFileID[splitFileID.length - 1]);
		// lastIndexOf targets the final occurrence, so "/a/a" renamed to "b" becomes "/a/b" and
		// the parent "a" is left alone.
		myNewFileID = fileID.substring(0, lastName) + newFileID + fileID.substring(lastName + splitFileID[splitFileID.length - 1].length());
		
		// 取得授權對話
        WebAuthSession session = new WebAuthSession(state.appKey, Session.AccessType.APP_FOLDER);
        // 由授權檔案中的accessToken設置session內的授權密鑰(accessTokenPair)
        session.setAccessTokenPair(state.accessToken);
        
		// 使用這個Session建立DropboxAPI實例 mDBApi
		DropboxAPI<?> mDBApi = new DropboxAPI<>(session);
		
        // 例外狀況處理
        try {
			mDBApi.move(fileID, myNewFileID);
		} catch (DropboxException e) {
			// 網路狀態判斷 - UnknownHostException網路無法使用
			if (e.toString().indexOf("UnknownHostException") > 0) {
				renameErrorCode = 405;
				return;
			}
			// 網路狀態判斷 - NoRouteToHostException網路有問題 Network is unreachable
			if (e.toString().indexOf("NoRouteToHostException") > 0) {
				renameErrorCode = 405;
				return;
			}	   	  	
			if (e instanceof DropboxUnlinkedException) {
				renameErrorCode = 401;
				return;
			}
			if (!(e instanceof DropboxServerException)) {
				renameErrorCode = 405;
				return;
			}
	 	   	// 轉字串取得錯誤代碼
	  	   	String e_String = e.toString(); // 將例外狀況轉為字串
	  	   	String error1[] = e_String.split(":");
	  	   	String error2[] = error1[1].split(" ");
	  	   	String errorCode =  error2[1];
	  	   	renameErrorCode = Integer.valueOf(errorCode);
			return;
		}
        renameErrorCode = 1;
	}
	
	// 取得影音或檔案原始URL
	String GetOriginalURL(String strMediaPath, String authFilePath)
	{
		// A load failure is reported through browseErrorCode, since this method has no code of its
		// own.
		State state = null;
		// 取得授權值
        state = State.load(authFilePath);
        // 判定授權狀態
		if (ErrorCode("Json") != 1){
			browseErrorCode = ErrorCode("Json");
			return "";
		}
        
		// 取得授權對話
        WebAuthSession session = new WebAuthSession(state.appKey, Session.AccessType.APP_FOLDER);
        // 由授權檔案中的accessToken設置session內的授權密鑰(accessTokenPair)
        session.setAccessTokenPair(state.accessToken);
       
		// 使用這個Session建立DropboxAPI實例 mDBApi
		DropboxAPI<?> mDBApi = new DropboxAPI<>(session);
		
        // 取得檔案URL，參數依序為 (strMediaPath, false)
		DropboxAPI.DropboxLink DBLink;
		
		// 例外狀況處理
        try {
        	// Passing false requests a non-SSL link; the returned URL is the only result.
        	DBLink = mDBApi.media(strMediaPath, false);
        	return DBLink.url;
        } catch (DropboxException e) {
        	// API failures return "" without setting any error code.
        	return "";
        }		
	}
	
	// 傳入所需參數回傳縮圖存取位置
	String GetThumbnailPath(String strFileID, String strSaveDir, String strAuthFilePath)
	{
		// Like GetOriginalURL, only a state load failure sets a code, and it goes into
		// browseErrorCode.
		State state = null;
		// 取得授權值
        state = State.load(strAuthFilePath);
		// 判定授權狀態
		if (ErrorCode("Json") != 1){
			browseErrorCode = ErrorCode("Json");
			return "";
		}
        
		// 取得授權對話
        WebAuthSession session = new WebAuthSession(state.appKey, Session.AccessType.APP_FOLDER);
        // 由授權檔案中的accessToken設置session內的授權密鑰(accessTokenPair)
        session.setAccessTokenPair(state.accessToken);
       
		// 使用這個Session建立DropboxAPI實例 mDBApi
		DropboxAPI<?> mDBApi = new DropboxAPI<>(session);
		
        // 由原始路徑取得Thumbnail
		String strFileName[] = strFileID.split("/");
		// 設定縮圖儲存路徑於strThumbnailPath
		String strThumbnailPath = strSaveDir + "\\" + strFileName[strFileName.length - 1];
		// 建立檔案的輸出資料串流
		FileOutputStream thumbnail = null;
		// 例外狀況處理
		try {
			// The thumbnail is written to strSaveDir plus a backslash plus the remote file name:
			// "/pics/cat.jpg" into "C:\tmp" gives "C:\tmp\cat.jpg".
			thumbnail  = new FileOutputStream(strThumbnailPath);
		} catch (FileNotFoundException e1) {
			return "";
		}
		try {
			// Always requests a 128x128 JPEG, whatever the file's own format.
			mDBApi.getThumbnail(strFileID, thumbnail, DropboxAPI.ThumbSize.ICON_128x128, DropboxAPI.ThumbFormat.JPEG, null);
			return strThumbnailPath;
        } catch (DropboxException e) {
        	return "";
        } finally {
        	try {
        		// The stream is non-null here because failing to open it already returned.
        		thumbnail.close();
        	} catch (IOException e) { }
        }
	}
	
	/**
	 * Callers write "throw die(...)", so the compiler sees the branch end even though die ends the
	 * process first.
	 */
	private static RuntimeException die(String message)
    {
        System.err.println(message);
        return die();
    }

    private static RuntimeException die()
    {
        System.exit(1);
        // Never reached in practice, since System.exit does not return.
        return new RuntimeException(); // to shut the compiler up.
    }

    // 背景輪詢使用者授權，取得權杖後儲存授權檔
    static final class AuthPoller implements Runnable
    {
        /**
         * Only AccessToken is called on this object, and that method works through the static
         * session.
         */
        final DropboxFunc dropbox;

        AuthPoller(DropboxFunc func)
        {
            dropbox = func;
        }

        @Override
        public void run()
        {
            // 授權情況變數
        	boolean Token = false;
                
            // 直接用appKeyPair初始化
            appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
              
            // 使用appKeyPair、AccessType.APP_FOLDER建立WebAuthSession後，準備授權
            WebAuthSession was = new WebAuthSession(appKeyPair, Session.AccessType.APP_FOLDER);
              
            // The result of this call is discarded and failures are only printed. The token
            // exchange below depends on the static was and info from getAuthorizationData.
            try {
          	   // 透過呼叫 getAuthInfo() 取得 WebAuthInfo 實例
          	   was.getAuthInfo();
            } catch (DropboxException e1) {
          	   e1.printStackTrace();
            }
            
            // 由使用者授權，每次休眠10毫秒後確認使用者有無點選授權，若未取得權杖繼續休眠，取得後則會跳出此迴圈
            do {
            	// Polls every 10 ms with no limit; interrupts are printed and polling carries on,
            	// so the thread runs until a token is obtained.
            	try {
            		Thread.sleep(10);
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
                // AccessToken ignores its argument, so only the static session and request token
                // matter here.
                Token = dropbox.AccessToken(myDropbox);
            } while (!Token);
            
            // 授權成功印出訊息
            System.out.println("Dropbox \u6388\u6b0a\u6210\u529f!!");
            State state = new State(
            		appKeyPair, accessToken, new Content.Folder());
            // Writes the same empty-tree state as getAuthorization, to the path last set by
            // MyFileList.
            state.save(myAuthFilePath);
        }
        
    }
}
