package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Calendar;
import java.util.Properties;

/**
 * Calendar schedules of workflow templates, kept as task engine tasks whose input row holds the
 * run time.
 */
public class CalendarScheduler
{
	/** The time of day as HH:mm; minutes past 59 carry into the hour. */
	public static String getConvertedTime(Integer hour, Integer minute)
	{
		int minutes = (hour * 60 + minute) % (24 * 60);
		return String.format("%02d:%02d", minutes / 60, minutes % 60);
	}

	/** Deletes the tasks whose schedule name matches; '*' is the wildcard. */
	public static void deleteSchedule(String scheduleName) throws Exception
	{
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("TaskEngine_Task", "SCHEDULE_NAME"), scheduleName, QueryConstants.LIKE));
	}

	/**
	 * Adds the schedule of properties workflowName, scheduleName and, for a "Once" schedule,
	 * timeOfDay, dateOfMonth, monthOfYear (zero-based) and yearOfDecade.
	 */
	public void addSchedule(Properties prop) throws Exception
	{
		Calendar runAt = Calendar.getInstance();
		String[] time = prop.getProperty("timeOfDay").split(":");
		runAt.set(Integer.parseInt(prop.getProperty("yearOfDecade")), Integer.parseInt(prop.getProperty("monthOfYear")),
				Integer.parseInt(prop.getProperty("dateOfMonth")), Integer.parseInt(time[0]), Integer.parseInt(time[1]), 0);
		runAt.set(Calendar.MILLISECOND, 0);
		Row input = new Row("Task_Input");
		input.set("RUN_TIME", runAt.getTimeInMillis());
		DataObject taskInput = DataAccessUtil.getInstance().constructDataObject();
		taskInput.addRow(input);
		ResourcesUtil.getInstance().getTaskEngine().scheduleTask(prop.getProperty("scheduleName"), prop.getProperty("workflowName"), taskInput, 2, 0, -1, prop.getProperty("scheduleType"));
	}
}
