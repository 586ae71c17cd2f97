/*
 * Data model of the apps-update response that UpdateAppsRepo.getAppUpdate receives: a message,
 * response code, status, pull frequency and a list of ApplicationSupportItem entries, each with
 * nested VersionDetails. Members are plain getters and setters plus toString for logging. The
 * nested classes are inner (non-static) classes, so Java code that builds one directly needs an
 * enclosing instance, as in outer.new ApplicationSupportItem().
 */
package com.apps.updater.update;

import java.util.List;

public class UpdateAppsPojo{

	private String msg;
	private List<ApplicationSupportItem> applicationSupport;
	/**
	 * Held as text here, unlike the int frequency CheckUpdateWorker reads from
	 * CheckUpdateResponse, so a caller needing a number must parse it.
	 */
	private String applicationPullFrequency;
	/**
	 * A primitive, so it reads 0 until set; callers compare it with a code rather than test for
	 * null.
	 */
	private int responseCode;
	private String status;

	public void setMsg(String msg){
		this.msg = msg;
	}

	public String getMsg(){
		return msg;
	}

	public void setApplicationSupport(List<ApplicationSupportItem> applicationSupport){
		this.applicationSupport = applicationSupport;
	}

	public List<ApplicationSupportItem> getApplicationSupport(){
		return applicationSupport;
	}

	public void setApplicationPullFrequency(String applicationPullFrequency){
		this.applicationPullFrequency = applicationPullFrequency;
	}

	public String getApplicationPullFrequency(){
		return applicationPullFrequency;
	}

	public void setResponseCode(int responseCode){
		this.responseCode = responseCode;
	}

	public int getResponseCode(){
		return responseCode;
	}

	public void setStatus(String status){
		this.status = status;
	}

	public String getStatus(){
		return status;
	}

	/**
	 * Labels the output "Response{" and quotes every value; the list prints through each item's
	 * toString.
	 */
	@Override
 	public String toString(){
		return 
			"Response{" + 
			"msg = '" + msg + '\'' + 
			",applicationSupport = '" + applicationSupport + '\'' + 
			",applicationPullFrequency = '" + applicationPullFrequency + '\'' + 
			",responseCode = '" + responseCode + '\'' + 
			",status = '" + status + '\'' + 
			"}";
		}

	/**
	 * One application entry: identifier, type name, package name, display name and its version
	 * details.
	 */
	public class ApplicationSupportItem{

		private String applicationIdentifierId;
		private String appTypeName;
		private VersionDetails versionDetails;
		private String packageName;
		private String applicationName;

		public void setApplicationIdentifierId(String applicationIdentifierId){
			this.applicationIdentifierId = applicationIdentifierId;
		}

		public String getApplicationIdentifierId(){
			return applicationIdentifierId;
		}

		public void setAppTypeName(String appTypeName){
			this.appTypeName = appTypeName;
		}

		public String getAppTypeName(){
			return appTypeName;
		}

		public void setVersionDetails(VersionDetails versionDetails){
			this.versionDetails = versionDetails;
		}

		public VersionDetails getVersionDetails(){
			return versionDetails;
		}

		public void setPackageName(String packageName){
			this.packageName = packageName;
		}

		public String getPackageName(){
			return packageName;
		}

		public void setApplicationName(String applicationName){
			this.applicationName = applicationName;
		}

		public String getApplicationName(){
			return applicationName;
		}

		@Override
 		public String toString(){
			return 
				"ApplicationSupportItem{" + 
				"applicationIdentifierId = '" + applicationIdentifierId + '\'' + 
				",appTypeName = '" + appTypeName + '\'' + 
				",versionDetails = '" + versionDetails + '\'' + 
				",packageName = '" + packageName + '\'' + 
				",applicationName = '" + applicationName + '\'' + 
				"}";
			}

		/**
		 * Version data for one application entry.
		 */
		public class VersionDetails{
			/**
			 * A string rather than a boolean, so callers compare its text.
			 */
			private String isMandatory;
			/**
			 * Stored as a 32-bit int, so values above 2147483647 cannot be held.
			 */
			private int lastUpdatedTimestamp;
			private String version;

			public String getIsMandatory() {
				return isMandatory;
			}

			public void setIsMandatory(String isMandatory) {
				this.isMandatory = isMandatory;
			}

			public void setLastUpdatedTimestamp(int lastUpdatedTimestamp){
				this.lastUpdatedTimestamp = lastUpdatedTimestamp;
			}

			public int getLastUpdatedTimestamp(){
				return lastUpdatedTimestamp;
			}

			public void setVersion(String version){
				this.version = version;
			}

			public String getVersion(){
				return version;
			}

			@Override
			public String toString(){
				return
						"VersionDetails{" +
								"lastUpdatedTimestamp = '" + lastUpdatedTimestamp + '\'' +
								"isMandatory = '" + isMandatory + '\'' +
								",version = '" + version + '\'' +
								"}";
			}
		}
	}
}
