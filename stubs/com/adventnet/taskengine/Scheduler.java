// Stand-in for the task engine (com.adventnet.taskengine): scheduleTask stores a task in
// TaskEngine_Task with its Task_Input rows; executeAsynchronously runs a Task class with its input
// on a background thread. Stored tasks are not run by this stand-in.
package com.adventnet.taskengine;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler
{
	private static final Scheduler INSTANCE = new Scheduler();
	private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());

	public static Scheduler getInstance()
	{
		return INSTANCE;
	}

	public void scheduleTask(String scheduleName, String taskName, DataObject taskInput, int priority, int delay, int timeOut, String groupName) throws Exception
	{
		DataObject taskDO = new DataObject();
		Row task = new Row("TaskEngine_Task");
		task.set("TASK_NAME", taskName);
		task.set("SCHEDULE_NAME", scheduleName);
		task.set("GROUP_NAME", groupName);
		task.set("TIMEOUT", timeOut);
		taskDO.addRow(task);
		Iterator inputs = taskInput.getRows("Task_Input");
		while (inputs.hasNext())
		{
			Row input = (Row) inputs.next();
			input.set("TASK_ID", task.get("TASK_ID"));
			taskDO.addRow(input);
		}
		RelationalAPI.getInstance().update(taskDO);
	}

	public void executeAsynchronously(String className, long instanceId, Object runAfter, Object userContext, int timeOut, DataObject taskInput, String poolName)
	{
		Thread thread = new Thread(() -> {
			try
			{
				((Task) Class.forName(className).getConstructor().newInstance()).executeTask(taskInput);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Task " + className + " failed", e);
			}
		}, poolName + "-" + instanceId);
		thread.start();
	}
}
