package com.adventnet.servicedesk.workorder.action;

import org.apache.struts.action.Action;

/**
 * The help desk's work order action; its own work order screens are not part of this project.
 */
public class WorkOrderAction extends Action
{
}
