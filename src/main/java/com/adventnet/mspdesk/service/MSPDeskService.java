/*
 * Runs the desk module's startup as a service with create, start, stop and destroy hooks. start()
 * registers an operations interceptor, applies a one-time password change on AWS instances,
 * registers scheduler tasks that do not exist yet, appends product and jar details to boot.log,
 * and restores integrations after a database migration. It then seeds group criteria on a cold
 * start, makes report directories, handles two-factor setup and queues pending account-group
 * updates. Most steps catch and log their own exceptions, so one failure rarely stops the rest.
 * create(DataObject) turns on the account-inactive SQL intercept and starts CSRF detection.
 */
package com.adventnet.mspdesk.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.task.AccountGroupUpdateTask;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.SupportToolUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.db.generator.MSPSQLGenerator;
import com.adventnet.servicedesk.reports.utils.MSPCustomReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.adsf.utils.SCPMSPTFAUtil;
import com.calvodex.servicedesk.utils.CSRFDetectionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPDeskService implements MSPDeskServiceMBean
{
	private Logger logger = Logger.getLogger(MSPDeskService.class.getName());
	   
	public MSPDeskService()
	{
		logger.log(Level.INFO,"Inside MSPDeskService constructor ");
	}

	public void start()
	{
		logger.log(Level.INFO,"Inside MSPDesk startService");
		FileOutputStream fout = null;
		try
			{
				// The interceptor has its own try block, so a failure to register it is printed
				// and startup still goes on to the later steps.
				try {
			   		logger.log(Level.INFO, "Registering OperationsHandleInterceptor");
					new com.calvodex.servicedesk.service.OperationsHandleInterceptor().start();
				} 
				catch (Exception exp) {					
					exp.printStackTrace();
				}
				// These steps share the outer try block. An exception from checkTaskExists,
				// createTask or populateBootLog skips every step after it up to the catch. The
				// cold-start, directory, two-factor and account-group steps after the finally
				// block still run.
				changeDefaultPassword();
				scheduleToUpdateUserSite();
				scheduleToMigrateBillInvoice();
				MSPCustomReportUtil.getInstance().populateRestrictedReportCols();
				// Each task is created only when no task with that template name exists yet, so
				// restarts do not add duplicates. The two license checks add their tasks only
				// under the matching license.
				if(!checkTaskExists("AccountContractNotificationTemplate"))
					createTask("AccountContractNotificationSchedule","AccountContractNotificationTemplate",-1);
				if(!checkTaskExists("MSPIntegrationTaskTemplate"))
					createTask("MSPIntegrationTaskSchedule","MSPIntegrationTaskTemplate", 7200);
				if( ServiceDeskUtil.isMSPLicense() && !checkTaskExists("InactiveRequestsArchiveTemplate"))
					createTask("InactiveRequestsArchiveSchedule","InactiveRequestsArchiveTemplate",-1);
				if( ServiceDeskUtil.getInstance().isSCPLicense() && !checkTaskExists("DisassociateOrgUserTemplate"))
					createTask("DisassociateOrgUserTaskSchedule","DisassociateOrgUserTemplate", 7200);

				populateBootLog();
				
				try {
					String serverHome = System.getProperty("server.home");
					String dbMigrationFileBackup = serverHome+File.separator+"dbMigrationFileBackup.txt";
					String fileListPath = serverHome+File.separator+"FileList.txt";
					// Integrations are restored only when the migration backup file exists. Both
					// marker files are then deleted either way, so the restore runs on at most one
					// start per backup file. Deleting a missing file just returns false.
					if(new File(dbMigrationFileBackup).exists()){
						MSPDeskUtil.getInstance().restoreIntegrations(true);
					}
					new File(dbMigrationFileBackup).delete();
					new File(fileListPath).delete();
				} catch (Exception e) {
					logger.log(Level.INFO, " Exception while encrypting keystorepass in plugin", e);
				}	
				try{
		            // Boolean.getBoolean is true only when the system property meinteg.local
		            // equals "true", ignoring case. Otherwise the reflective call below is
		            // skipped.
		            boolean islocal = Boolean.getBoolean("meinteg.local");
		            logger.log(Level.INFO, "meinteg.local is "+islocal +".Hence Not initiliazing integration");
		            if(islocal){
		            	Class integClass = Class.forName("com.calvodex.integrations.IntegrationMain");       
		                // start is looked up and invoked as a static method with no arguments. The
		                // null parameter-type and argument arrays are treated as empty, and the
		                // null receiver works because the method is static.
		                java.lang.reflect.Method method = integClass.getMethod("start",null);
		                method.invoke(null, null);   
		            }		            
		        }catch(Exception e) {
		            logger.log(Level.WARNING, "Error in initializing integrations."+e.getMessage()); 
		            e.printStackTrace();
		        }	
		}catch(Exception e)
		{
		      e.printStackTrace();
		}
		finally
		{
			if(null != fout)
			{
				try {
					fout.close();
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
		}	
		// Runs only on a cold start, so existing groups are not rewritten on later boots.
		if(PersistenceInitializer.isColdStart())
		{
			addCriteriaForSuperUsergroupSampleEntries();
		}
		this.checkAndAddBillReportsDirectory();
		this.checkAndAddScannedXMLSDirectory();
		SCPMSPTFAUtil.getInstance().handleTFADuringStartup();
		startAGUpdateTaskSchedule();
	}
	
	private void populateBootLog() throws Exception
	{
		// The log directory string is joined to "boot.log" with no separator added. The stream
		// opens in append mode, so each start adds a new block after earlier ones.
		String location = SDDataManager.getInstance().getLogDir()+"boot.log";
		FileOutputStream fout = new FileOutputStream(location, true); 
		// getBytes uses the platform default charset for every line written here.
		fout.write(("============== ADDING PRODUCT INFO ==========\n").getBytes());
		LinkedHashMap<String,String> productProps = MSPDeskUtil.getInstance().getProductDetails();
		for(Map.Entry<String, String> entry : productProps.entrySet())
		{
			fout.write((entry.getKey()+"="+entry.getValue()+"\n").getBytes());
		}
		String[] fixJars = {"1.fjar","2.fjar","3.fjar","4.fjar","5.fjar"};
		String[] libJars = {"patch.jar"};
		StringBuilder jarInfo = new StringBuilder("============== ADDING TEMPJAR INFO ==========");
		// The five fix jar names are checked under rootDir/fixes, and patch.jar is checked under
		// rootDir/lib/fix. Their text results are joined with the support tool's jar details and
		// written in one call.
		jarInfo.append("\n"+MSPDeskUtil.getInstance().checkJarAvailability(MSPDeskUtil.rootDir+File.separator+"fixes", fixJars));
		jarInfo.append(MSPDeskUtil.getInstance().getJarInfo(MSPDeskUtil.rootDir+File.separator+"lib"+File.separator+"fix", libJars));
		jarInfo.append(SupportToolUtil.getInstance().getJARDetailsAsString());	
		fout.write(jarInfo.toString().getBytes());
		fout.close();
	}
	
	/**
	 * Each UserGroupsAccMapping row sets the CRITERIA column of its mapped UserGroups row to a
	 * one-condition JSON filter on that account.
	 */
	private void addCriteriaForSuperUsergroupSampleEntries(){
		try{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("UserGroupsAccMapping"));
	    	sql.addSelectColumn(Column.getColumn("UserGroupsAccMapping", "*"));
	    	DataObject dob = DataAccessUtil.getInstance().get(sql);
	    	
	    	if(!dob.isEmpty() && dob.containsTable("UserGroupsAccMapping")){
	    		Iterator rows = dob.getRows("UserGroupsAccMapping");
	    		while(rows.hasNext()){
	    			Row r = (Row)rows.next();
	    			Long accId = r.getLong("ACCOUNTID");
	    			// For example, ACCOUNTID 5 gives the values array ["5"]. If one group is
	    			// mapped to several accounts, each update overwrites the last, so the row read
	    			// last wins.
	    			String criteria = "[{\"condition\":\"is\",\"field\":\"account\",\"logical_operator\":\"and\",\"values\":[\""+accId+"\"]}]";
	    			Long userGroupId = r.getLong("USERGROUPID");
	    			UpdateQueryImpl query = new UpdateQueryImpl("UserGroups");
	     			Criteria crit = new Criteria(Column.getColumn("UserGroups", "ID"), userGroupId, QueryConstants.EQUAL);
	     			query.setCriteria(crit);
	     			query.setUpdateColumn("CRITERIA",criteria);
	     			DataAccessUtil.getInstance().update(query);
	    		}
	    	}
		}catch (Exception e) {
			logger.log(java.util.logging.Level.INFO, "error while inserting criteria for super usergroups", e);
		}
		
	}
	/**
	 * Runs only on an AWS instance and only while the AmazonDefaultPassword flag is missing. The
	 * administrator password is set to the instance ID read from the metadata URL. The flag is
	 * stored only after a successful change, so a failed lookup is retried on the next start.
	 */
	private void changeDefaultPassword(){
		try{
			boolean isAwsInstance = MSPDeskUtil.getInstance().isAwsInstance();
			logger.log(Level.INFO, "Amazon Instance :" + isAwsInstance);
			if (isAwsInstance){
				boolean defaultPasswordChanged = isDefaultPasswordChanged();

				if(!defaultPasswordChanged){
					String loginName = "administrator";
					String newPasswd = getInstanceID();
					// Logs only whether an ID was found, never its value.
					logger.log(Level.FINE, "Instance ID retrieved : "+ (newPasswd != null));
					if(newPasswd != null){
						com.adventnet.authentication.util.AuthUtil.changePasswordForUser(loginName, "AdventNetServiceDesk", null, newPasswd, "-");
						GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("isChanged",
								               "AmazonDefaultPassword", "true");
						logger.log(Level.INFO, "Password changed to Instance ID");
					}
					else 
					logger.log(Level.INFO, "Default Password not changed");
				}
			}
		}
		catch(Exception exp){
			logger.log(Level.INFO, "default password change exception", exp);
		}
	}
	
	/**
	 * Any stored value, even "false", counts as changed, because only null is tested. A lookup
	 * exception returns false, which lets the change be tried again.
	 */
	private boolean isDefaultPasswordChanged(){
		try{
			String isPasswordChanged = GlobalConfigUtil.getInstance().getGlobalConfigValue("isChanged",
					               "AmazonDefaultPassword");
			if(isPasswordChanged != null){
				return true;
			}
			else
				return false;
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception in checking if default password has been changed {0}",e);
			return false;
		}
	}
	
	/**
	 * Sends a GET to the URL in the aws.metadata.url property. Only a 200 response is read, and
	 * only its first line is kept. Any other code or any exception gives null, which makes the
	 * caller skip the change. The finally block always disconnects.
	 */
	private String getInstanceID(){
		String instanceID = null;
		java.net.HttpURLConnection con = null;
		try{
			String metaDataUrl = SDDataManager.getInstance().getProperty("aws.metadata.url");
			logger.log(Level.INFO, "MetaDataUrl : "+ metaDataUrl);
			java.net.URL obj = new java.net.URL(metaDataUrl);
			con = (java.net.HttpURLConnection) obj.openConnection();
            con.setRequestMethod("GET");
            int responseCode = con.getResponseCode();
            logger.log(Level.INFO, "Response code", responseCode);
            if(responseCode== 200){
            	java.io.BufferedReader metaDataReader = new java.io.BufferedReader(new java.io.InputStreamReader(con.getInputStream()));
            	instanceID  = metaDataReader.readLine();   
            	metaDataReader.close();                
            }
            else
            	logger.log(Level.INFO, "Errorenous response code"+responseCode);
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception in getting instance ID", e);
		}
		finally {
			try {
				if(con != null)
				{
					con.disconnect();
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception while closing connection");
			}
		}
		return instanceID;
	}

	/**
	 * The stop, create and destory hooks below only log.
	 */
	public void stop()
	{
		logger.log(Level.INFO,"Inside MSPDesk stopService");
	}
	
	public void create()
	{
		logger.log(Level.INFO,"Inside MSPDesk createService");
	}
	
	public void destory()
	{
		logger.log(Level.INFO,"Inside MSPDesk destoryService");
	}
	
	/**
	 * Builds a DataObject holding one empty Task_Input row and schedules it under the given
	 * schedule and template names in the MSPDesk group. The three numbers are passed through to
	 * the task engine unchanged. Callers check checkTaskExists first.
	 */
	private void createTask(String scheduleName, String tempName, int timeOut) throws Exception{
		Row taskInputRow = new Row("Task_Input");
		DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
		spTaskInput.addRow(taskInputRow);
		Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
		scheduler.scheduleTask(scheduleName,tempName,spTaskInput,2,500,timeOut,"MSPDesk");
		logger.log(Level.FINE, "Task Input added: {0}", spTaskInput);			
	}
	
	/**
	 * Schedules a one-time UpdateUserSite run only when no task for its template exists and the
	 * MIGRATION/UPDATE_USER_SITE flag is not true.
	 */
	private void scheduleToUpdateUserSite(){
		try
		{
			logger.log(Level.INFO, "UpdateUserSiteSchedule created");
			/***************Check whether the task has been already executed or not *************************/
			boolean taskExists = checkTaskExists("UpdateUserSiteTemplate");
			if(taskExists){
				return ;
			}	
			/*************** Data migration to check initial server start *****************************/
			boolean ismigrationcompleted = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("MIGRATION", "UPDATE_USER_SITE");
			if(!ismigrationcompleted) {
			Calendar cal = Calendar.getInstance();
			Integer hour = new Integer(cal.get(Calendar.HOUR_OF_DAY));
			// The run is set two minutes after now, e.g. 14:05 gives 14:07. No carry into the hour
			// is done here, so at 14:58 the minute passed on is 60.
			Integer minute = new Integer(cal.get(Calendar.MINUTE)+2);
			java.util.Properties prop = new java.util.Properties();
			prop.put("workflowName","UpdateUserSiteTemplate");
			prop.put("scheduleType", "Once");
			prop.put("scheduleName", "UpdateUserSiteTask");
			prop.put("timeOfDay",CalendarScheduler.getConvertedTime(hour,minute));								
			prop.put("dateOfMonth",""+cal.get(Calendar.DATE));
			// Calendar.MONTH is zero-based, so January is passed as "0".
			prop.put("monthOfYear",""+cal.get(Calendar.MONTH));
			prop.put("yearOfDecade",""+cal.get(Calendar.YEAR));
			logger.log(Level.INFO,"Schedule Once Properties of UpdateUserSite : "+prop);

			CalendarScheduler scheduler=new CalendarScheduler();
			// Schedules whose names match UpdateUserSite* are removed first, so a restart before
			// the run replaces the pending schedule rather than adding another.
			CalendarScheduler.deleteSchedule("UpdateUserSite*");	
			scheduler.addSchedule(prop);	
			}else{
				logger.log(Level.INFO, "UpdateUserSiteSchedule migration completed");
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, "Error occured while create a schedule - UpdateUserSiteTemplate.");
			e.printStackTrace();
		}
	}
	/**
	 * Has the same guard and timing as the user-site schedule, but keyed on the
	 * BillInvoiceToV3Template task and the MIGRATION/BILL_INVOICE_ATTACHMENTS flag. Every
	 * exception is caught and logged here, so none reaches start.
	 */
	private void scheduleToMigrateBillInvoice() throws Exception
	{
		try
		{
			logger.log(Level.INFO, "scheduleToMigrateBillInvoice created");

			/***************Check whether the task has been already executed or not *************************/
			boolean taskExists = checkTaskExists("BillInvoiceToV3Template");
			if(taskExists){
				return ;
			}	
			/*************** Data migration to check initial server start *****************************/
			boolean ismigrationcompleted = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("MIGRATION","BILL_INVOICE_ATTACHMENTS");
			if(!ismigrationcompleted) {

			Calendar cal = Calendar.getInstance();
			Integer hour = new Integer(cal.get(Calendar.HOUR_OF_DAY));
			Integer minute = new Integer(cal.get(Calendar.MINUTE)+2);

			java.util.Properties prop = new java.util.Properties();
			prop.put("workflowName","BillInvoiceToV3Template");
			prop.put("scheduleType", "Once");
			prop.put("scheduleName", "BillInvoiceMigration");
			prop.put("timeOfDay",CalendarScheduler.getConvertedTime(hour,minute));								
			prop.put("dateOfMonth",""+cal.get(Calendar.DATE));
			prop.put("monthOfYear",""+cal.get(Calendar.MONTH));
			prop.put("yearOfDecade",""+cal.get(Calendar.YEAR));
			logger.log(Level.INFO,"Schedule Once Properties of BillInvoiceMigration : "+prop);

			CalendarScheduler scheduler=new CalendarScheduler();
			scheduler.addSchedule(prop);	
			}else{
				logger.log(Level.INFO, "BillInvoiceMigration migration completed");
			}
		}
		catch (Exception ee) 
		{
			logger.log(Level.INFO, "Error occured while create a schedule - BillInvoiceMigration");
			ee.printStackTrace();
		}
	}
	
	/**
	 * Inner-joins TaskEngine_Task to Task_Input on TASK_ID and filters by task name. A task with
	 * no Task_Input row is not counted. Query exceptions pass up to the caller.
	 */
	private boolean checkTaskExists(String templateName) throws Exception
	{
		boolean exists = false;

		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
		sq.addSelectColumn(Column.getColumn("TaskEngine_Task", "*"));
		sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
		Criteria c = new Criteria(Column.getColumn("TaskEngine_Task","TASK_NAME"),templateName,QueryConstants.EQUAL);
		sq.setCriteria(c);		
	    String[] column1 = {"TASK_ID"};
		String[] column2 = {"TASK_ID"};
		Join j1 = new Join("TaskEngine_Task", "Task_Input", column1, column2, Join.INNER_JOIN);
		sq.addJoin(j1);	
		DataObject doObject = DataAccessUtil.getInstance().get(sq);
		if (!doObject.isEmpty())
		{	
			Long wfID = (Long)doObject.getFirstValue("Task_Input","TASK_ID");
			if(wfID != null){
				exists = true;
				logger.log(Level.FINE,"----->>>>> Task for {0} exists already ",templateName);
			}	
		}
		return exists;
	}
	
	/**
	 * Returns false only when the UpdateUserSites/UserSitesAddition GlobalConfig value equals
	 * "true", ignoring case, and true otherwise. The cache is used whenever it is non-empty, even
	 * if it lacks this row. The database is read only when the cache is empty.
	 */
	private boolean updateCISite() throws Exception {
		logger.log(Level.INFO, "Update site invoked.");
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "UpdateUserSites", QueryConstants.EQUAL, false);  //No I18N
		Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "UserSitesAddition", QueryConstants.EQUAL, false);  //No I18N
		if (!globalConfigDO.isEmpty())
		{
			if(globalConfigDO.getRow("GlobalConfig", c.and(c1))!= null) {
				logger.log(Level.INFO, "Get Data from Cache ");
				String paramValue = (String)globalConfigDO.getRow("GlobalConfig", c.and(c1)).get("PARAMVALUE");
				if(paramValue.equalsIgnoreCase("true")) {
					return false;
				}
			}
		} else {
			logger.log(Level.INFO,"Get Data from DB, as Cache is empty");
			DataObject dObject = DataAccessUtil.getInstance().get("GlobalConfig", c.and(c1));
			if(dObject.containsTable("GlobalConfig")){
				String paramValue = (String)dObject.getRow("GlobalConfig").get("PARAMVALUE");
				if(paramValue.equalsIgnoreCase("true")) {
					return false;
				}
			}
		}
		return true;
	}
	
	public void checkAndAddBillReportsDirectory(){
		try{
			// The directory sits beside the user directory, one level up, under billreports.
			String billReportsDir = ResourcesUtil.getUserDir() + File.separator + ".." + File.separator + "billreports";	//NO I18N
			File file = new File(billReportsDir);
			// isDirectory is also false when a plain file has the same path. In that case mkdirs
			// fails and only a log line is written.
			if(!file.isDirectory()) {
				if(file.mkdirs()) {
					logger.log(Level.INFO, "billreports directory created successfully");	//No I18N
				}
				else {
					logger.log(Level.INFO, "Error in creating billreports directory");
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception in creating billreports directory", e);
		}
	}
	
	public void checkAndAddScannedXMLSDirectory(){
		try{
			// Uses the same sibling-of-user-directory layout and failure handling as billreports.
			String scannedXMLSDir = ResourcesUtil.getUserDir() + File.separator + ".." + File.separator + "scannedxmls";
			File file = new File(scannedXMLSDir);
			if(!file.isDirectory()) {
				if(file.mkdirs()) {
					logger.log(Level.INFO, "scannedxmls directory created successfully");
				}
				else {
					logger.log(Level.INFO, "Error in creating scannedxmls directory");
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception in creating scannedxmls directory", e);
		}
	}

	@Override
	public void create(DataObject serviceDO) throws Exception {
		// Turns on the account-inactive SQL intercept and starts CSRF detection during the create
		// phase, which runs before start.
		MSPSQLGenerator.setInterceptSQLForAccountInactiveCriteria(true);
		CSRFDetectionUtil.getInstance().initialise();
	}

	@Override
	public void destroy() throws Exception {
		
	}

	/**
	 * Finds AGUpdateDetails rows with ISCOMPLETED false and, if any exist, hands them all in one
	 * DataObject to a single asynchronous AccountGroupUpdateTask run in the CommonActivities
	 * group. Updates left unfinished by an earlier run are thus resumed at startup.
	 */
	private void startAGUpdateTaskSchedule() {
		try	{
			DataObject agUpdateDetailsDO = DataAccessUtil.getInstance().get("AGUpdateDetails", new Criteria(Column.getColumn("AGUpdateDetails", "ISCOMPLETED"), false, QueryConstants.EQUAL));
			if (!agUpdateDetailsDO.isEmpty())
			{
				Scheduler schedulerObj =  ResourcesUtil.getInstance().getTaskEngine();
	    		schedulerObj.executeAsynchronously(AccountGroupUpdateTask.class.getName(), 1L,null,null, -1, agUpdateDetailsDO, "CommonActivities");
			}
		}
		catch (Exception e) {
			// Only the exception message is logged, not the stack trace.
			logger.log(Level.SEVERE, "Error while trying to enable the account group account group update schedule. {0}", new Object[]{e.getMessage()});
		}
		
	}
}
