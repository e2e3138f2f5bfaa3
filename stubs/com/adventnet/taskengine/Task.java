// Stand-in for the task engine (com.adventnet.taskengine): a task class that the Scheduler runs
// with its input rows.
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

public interface Task
{
	void executeTask(DataObject taskInput) throws Exception;
}
