/*
 * Declares one unit of work that runs when execute is called.
 */
package com.elvavo.connect.task;

public interface Task
{
	void execute();
}
