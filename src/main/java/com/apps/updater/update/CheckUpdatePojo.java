/*
 * Extends the server's common answer with the application to fetch: where to download it, its
 * package and its version.
 */
package com.apps.updater.update;

import com.apps.updater.server.model.BaseResponse;

/**
 * The body of the server's answer to "checkupdates": the application to download, when there is one.
 */
public class CheckUpdatePojo extends BaseResponse {

	/**
	 * Nothing here sets this field, so it stays null unless the answer was filled with one, and
	 * callers of getApplication must allow for null.
	 */
	private Application application;

	public Application getApplication(){
		return application;
	}

	@Override
 	public String toString(){
		return 
			"CheckUpdatePojo{" + 
			"application = '" + application + '\'' + 
			",responseCode = '" + responseCode + '\'' + 
			",status = '" + status + '\'' + 
			",msg = '" + msg + '\'' + 
			"}";
		}

	public static class Application{

		private String location;
		private String pack;
		private String version;

		public String getLocation(){
			return location;
		}

		public String getPack(){
			return pack;
		}

		public String getVersion(){
			return version;
		}

		@Override
 		public String toString(){
			return 
				"Application{" + 
				"location = '" + location + '\'' + 
				",pack = '" + pack + '\'' + 
				",version = '" + version + '\'' + 
				"}";
			}
	}
}
