/*
 * Base for providers that refill a task queue from storage using a backoff schedule. load calls
 * loadResendTasks at once while the retry index is -1. After nextDelay has advanced the index,
 * load starts a thread that sleeps for the delay first, and it skips the call if such a thread is
 * still loading. reset returns to immediate loading.
 */
package com.elvavo.connect.task;

import com.elvavo.ElvavoLog;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class TaskProvider
{
	/**
	 * Delays in milliseconds: 3 s, 5 s, 10 s, 30 s, 1 min, 3 min and 10 min.
	 */
	protected static int[] retryDelays = new int[] { 3000, 5000, 10000, 30000, 60000, 3 * 60000, 10 * 60000};
	private int retryIndex = -1;

	private final AtomicBoolean loading = new AtomicBoolean(false);

	public final void load(Queue<Task> taskQueue)
	{
		synchronized (this)
		{
			final int index = retryIndex;

			if (index == -1)
			{
				setLoading(true);
				try
				{
					loadResendTasks(taskQueue);
				}
				finally
				{
					setLoading(false);
				}
			}
			else if (!isLoading())
			{
				Thread thread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							try
							{
								int retryDelay = retryDelays[index];
								ElvavoLog.debug("Delay for " + retryDelay + " before load failed tasks");
								Thread.sleep(retryDelay);
							}
							catch (Exception e)
							{
								ElvavoLog.errorWithThrowable("Who interrupt me?!", e);
							}
							loadResendTasks(taskQueue);
						}
						finally
						{
							setLoading(false);
						}
					}
				});

				// loading is set before the thread starts, so a second load cannot start another
				// thread in between.
				setLoading(true);
				thread.start();
			}
			else
			{
				ElvavoLog.debug("A provider thread is loading already. - " + getClass());
			}
		}
	}

	protected abstract void loadResendTasks(Queue<Task> taskQueue);

	public int nextDelay()
	{
		synchronized (this)
		{
			// Example: from -1 the first call returns 3000. After seven calls the index sits at
			// the last entry, and every later call returns 600000.
			if (retryIndex + 1 < retryDelays.length)
			{
				retryIndex++;
			}
			return retryDelays[retryIndex];
		}
	}

	public int currentDelay()
	{
		synchronized (this)
		{
			if (retryIndex >= 0)
			{
				return retryDelays[retryIndex];
			}
			return 0;
		}
	}

	public void reset()
	{
		synchronized (this)
		{
			retryIndex = -1;
		}
	}

	public boolean isLoading()
	{
		synchronized (loading)
		{
			return loading.get();
		}
	}

	private void setLoading(boolean value)
	{
		synchronized (loading)
		{
			loading.set(value);
		}
	}
}
