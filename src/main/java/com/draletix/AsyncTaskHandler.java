/*
 * Runs queued callables on Android handler threads in three tiers: every ASAP task gets a new
 * thread of its own, while Priority tasks share one thread and Sleep tasks share another, one task
 * at a time. enqueueTask, setActive, setApiCallsAllowed and setSleepEnabled each try to start what
 * can run, using the task's canRun check against the active flag, the API flag and the paused
 * state. Each run reports back through onTaskCompleted, which removes or re-queues the task and
 * starts the next. A run of consecutive failures pauses the handler or releases the wake lock.
 */
package com.draletix;

import android.os.Handler;
import android.os.HandlerThread;

import com.draletix.android.Application;
import com.draletix.util.AppLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

/**
 * Kept as a single lazily created instance; the Priority and Sleep threads are started once in the
 * constructor and reused for every later task of their tier.
 */
public class AsyncTaskHandler {
	
	//final class to hold the async tasks until they are complete, or canceled	
	final class TaskThread extends HandlerThread{
		/**
		 * Bound to this thread's looper, so posted runnables run on this thread one after another
		 * in posting order.
		 */
		private Handler handler=null;
		/**
		 * Busy flag: execute sets it and only cancel clears it, not the end of a task, so the
		 * finish methods call cancel before a shared thread takes its next task.
		 */
		private boolean running=false;
		private AsyncTask2 currentTask;
		private TaskPriority priority;
		/**
		 * Kept so the anonymous runnable can hand this thread to onTaskCompleted, which uses it to
		 * decide what to cancel or quit.
		 */
		private TaskThread threadSelf;
		
		public TaskThread(TaskPriority priority, String name)
		{
			super(name);
			
			// start must come before getLooper, which waits until the new thread has prepared its
			// looper.
			start();
	        
	        handler = new Handler(getLooper());
			this.priority=priority;
			threadSelf = this;
		}
				
		public void execute(final AsyncTask2<Boolean> task)
		{	
			// Set on the caller's thread before posting, so isRunning reports busy at once.
			running=true;
			currentTask=task;
			
			Runnable runable=new Runnable()
			{
				@Override
				public void run()
				{
					task.setRunning(true);
					boolean completed=false;
					
					try
					{
						// FutureTask captures what call() returns or throws; get then returns the
						// Boolean or throws ExecutionException, which the catch below counts as a
						// failure.
						RunnableFuture<Boolean> future = new FutureTask<Boolean>(task);
						
						AppLog.debug("Async Task: starting task "+task.getClass().getName());
						future.run();
						
						// Cleared before reporting so that canRun accepts this task again when it
						// is restarted or picked from its queue.
						task.setRunning(false);
						completed = future.get();
						// This runs on the task thread, so a next Priority or Sleep task is posted
						// back onto this same looper and starts after this runnable returns.
						AsyncTaskHandler.this.onTaskCompleted(threadSelf,task,completed,priority);
					}
					catch(Exception ex)
					{
						AppLog.error(ex);
						
						task.setRunning(false);
						completed=false;
						AsyncTaskHandler.this.onTaskCompleted(threadSelf,task,completed,priority);
					}					 
				}			
			};
				
			handler.post(runable);			
		}

		public AsyncTask2 getCurrentTask(){
			return currentTask;
		}
		
		public void cancel()
		{
			// Drops only runnables still waiting; a call() already executing is not interrupted
			// and still reports through onTaskCompleted.
			handler.removeCallbacksAndMessages(null);
			running=false;
		}
		
		public boolean isRunning()
		{
			return running;
		}
	
	}	//end TaskThread
	
	//public enum so we can tell what priority each task has
	public enum TaskPriority				
	{
		ASAP,
		Priority,
		Sleep
	}
	
	/**
	 * Shared by all three tiers: any success resets it to zero, each failure adds one.
	 */
	private int consecutiveFailures = 0;
	private boolean paused = false;
	/**
	 * With 10, the tenth failure in a row sends onTaskCompleted into its pause or wake-lock
	 * branch.
	 */
	private int maxConsecutiveFailures = 10;
	/**
	 * Passed to scheduleOnExecutor as the wait before a paused handler resumes, in whatever unit
	 * that method uses.
	 */
	private int resumeDelay = 300;
	
	private static AsyncTaskHandler instance=null;
	/**
	 * Blocks that touch the queues lock on this one interned string constant, so they exclude one
	 * another and can nest, as findTask does inside enqueueTask.
	 */
	private static final String tasksQueueLockName="tasksQueueLock";
	
	private ArrayList<AsyncTask2<Boolean>> openASAPTasks=null;				//all open tasks of type ASAP (FIFO)
	private ArrayList<TaskThread> existingASAPTasks=null;					//all current tasks of type ASAP (starttask, async execute)
	private TaskThread existingTaskPriority=null;							//current threads with priority set => below all ASAP threads
	private TaskThread existingTaskSleep=null;								//current thread with SLEEP=> below all priority threads
	
	/**
	 * Tasks stay in these queues while they run and leave only in the finish methods.
	 */
	private Queue<AsyncTask2<Boolean>> openTasksPriority=null;				//collection of queued priority tasks
	private Queue<AsyncTask2<Boolean>> openTasksSleep=null;					//collection of queued sleep tasks
	
	private boolean sleepEnabled;
	/**
	 * Starts false, so tasks that require the app to be active wait in their queues until
	 * setActive(true).
	 */
	private boolean active;
	private boolean apiCallsAllowed=true;
	
	private AsyncTaskHandler()
	{
		openASAPTasks=new ArrayList<AsyncTask2<Boolean>>();
		existingASAPTasks=new ArrayList<TaskThread>();
		existingTaskPriority=new TaskThread(TaskPriority.Priority,"Priority_Tasks");
		existingTaskSleep=new TaskThread(TaskPriority.Sleep,"Sleep_Tasks");
		
		openTasksPriority=new LinkedList<AsyncTask2<Boolean>>();
		openTasksSleep=new LinkedList<AsyncTask2<Boolean>>();
	}
	
	public static AsyncTaskHandler getInstance()
	{
		// AsyncTask2.canRun reads the paused flag through this same instance.
		if(instance==null)
			instance=new AsyncTaskHandler();
		
		return instance;
	}
			
	private void runAllAsapTasks() {
		AppLog.debug("Async Task: runAllASAPTasks");
		
		synchronized(tasksQueueLockName)
		{									
			for(AsyncTask2<Boolean> asapTask : openASAPTasks) {
				// Tasks already held by an ASAP thread are skipped so one task never gets two
				// threads; canRun also fails while a task's running flag is set.
				if(asapTask.canRun(active, apiCallsAllowed) && !hasAsapThread(asapTask)) {
					startAsapTask(asapTask);
				}				
			}			
		}						
	}

	private boolean hasAsapThread(AsyncTask2<Boolean> asapTask) {
		for(TaskThread asapThread : existingASAPTasks) {
			if(asapThread.getCurrentTask() == asapTask) {
				return true;
			}
		}
		return false;
	}

	private void startAsapTask(AsyncTask2<Boolean> asapTask) {
		if(asapTask == null) {
			return;
		}
		
		AppLog.debug("Async Task Running: " +asapTask.getClass().getName());
		
		// A fresh thread per run, named after the task class; it is quit in finishAsapTask, on
		// stop, or at the failure limit.
		TaskThread thread = new TaskThread(TaskPriority.ASAP, "ASAP_Task_"+asapTask.getClass().getName());
		existingASAPTasks.add(thread);
		
		thread.execute(asapTask);		
	}
	
	
	private synchronized void stopAllAsapTasks() {		
		AppLog.debug("Async Task: stopAllASAPTasks");
		
		synchronized(tasksQueueLockName) {
			// Walks backwards so removing the current entry does not shift entries still to be
			// visited.
			for(int i = existingASAPTasks.size() - 1; i >= 0; --i) {				
				TaskThread asapThread = existingASAPTasks.get(i);
				// canRun is false while a task's own running flag is set, so a task in the middle
				// of call() is stopped here too.
				if(asapThread != null && asapThread.isRunning() && 
					   asapThread.getCurrentTask() != null && !asapThread.getCurrentTask().canRun(active, apiCallsAllowed)) {					
					AppLog.debug("Async Task: stopAllASAPTasks : stopping " + asapThread.getCurrentTask().getClass().getName());
					asapThread.cancel();
					asapThread.quit();
					existingASAPTasks.remove(asapThread);
				}
			}
		}
	}
	
	public AsyncTask2 findTask(String id, TaskPriority priority)
	{
		synchronized(tasksQueueLockName)
		{
			// Only the queue of the given priority is searched, comparing tags with equals; a null
			// id or a null priority gives null.
			if(id == null)
			{
				return null;

			}
			String tempTag;
			if(priority==TaskPriority.ASAP)
			{
				for(AsyncTask2 task : openASAPTasks)
				{
					if((tempTag = task.getTag()) != null && tempTag.equals(id))
					{
						return task;
					}
				}
			}
			else if(priority==TaskPriority.Priority)
			{
				for(AsyncTask2 task : openTasksPriority)
				{
					if((tempTag = task.getTag()) != null && tempTag.equals(id))
					{
						return task;
					}
				}
			}
			else if(priority==TaskPriority.Sleep)
			{
				for(AsyncTask2 task : openTasksSleep)
				{
					if((tempTag = task.getTag()) != null && tempTag.equals(id))
					{
						return task;
					}
				}
			}
			return null;
		}
	}
	
	//queue a task with the given priority; false if it is ignored or a task with the same tag is already queued
	public boolean enqueueTask(AsyncTask2<Boolean> newTask, TaskPriority priority)
	{
		// Sleep tasks are refused while the embedded toy is in setup mode: nothing is queued and
		// false is returned.
		if(priority==TaskPriority.Sleep && 
		   Application.getInstance().isEmbeddedToy() && 
		   Application.getInstance().getSmartToyApplicationDelegate().isToyInSetupMode())
		{
			AppLog.debug("Setup: Ignore Sleep Async Task: " +newTask.getClass().getName() +" withPriority: " +priority);				
			return false;
		}
		
		AppLog.debug("Async Task Queued: " +newTask.getClass().getName() +" withPriority: " +priority);
		
		synchronized(tasksQueueLockName)
		{
			// Untagged tasks are never duplicates; a tag already queued at this priority leaves
			// the new task out and the method returns false.
			if(newTask.getTag() != null && 
					this.findTask(newTask.getTag(),priority)!=null)
			{
				AppLog.debug("Async Task: " +newTask.getClass().getName() +" is already present with TAG: " +newTask.getTag());				
			}
			else
			{ 
  				if(priority==TaskPriority.ASAP)
				{			
  					openASAPTasks.add(newTask);
				
  					// An ASAP task that cannot run now waits in openASAPTasks until
  					// runAllAsapTasks starts it when the active or API flag turns on.
  					if(newTask.canRun(active, apiCallsAllowed)) {
  						startAsapTask(newTask);
  					}
				}
				else if(priority==TaskPriority.Priority)
				{
					openTasksPriority.add(newTask);	
					// Only one Priority task runs at a time; if the thread is idle, the first
					// runnable task in queue order starts, which need not be the one just added.
					if(!this.existingTaskPriority.isRunning())
					{
						// pick the next executable task from the Queue 						
						AsyncTask2<Boolean> task = pickExecutableTask(openTasksPriority);
				
						if(task != null) {
							AppLog.debug("Async Task: Now running " +newTask.getClass().getName());
							this.existingTaskPriority.execute(task);
						}
					}
				}
				else
				{
					openTasksSleep.add(newTask);	
					
					// While sleep is disabled Sleep tasks are only queued; setSleepEnabled(true)
					// starts them later.
					if(sleepEnabled)
					{
						if(!this.existingTaskSleep.isRunning())
						{
							AsyncTask2<Boolean> task = pickExecutableTask(openTasksSleep);
							
							if(task != null) {
								AppLog.debug("Async Task: Now running"  +newTask.getClass().getName());
								this.existingTaskSleep.execute(task);
							}
						}										
					}
				}								
				// true means queued, not necessarily started.
				return true;
			}
		}		
		return false;
	}
	
	//set the active flag of the app and run or stop the queued tasks
	public void setActive(boolean active)
	{
		this.active=active;
		// Clearing paused here is what ends a failure pause: the resume runnable in
		// onTaskCompleted comes back through this method.
		this.paused=false;

		if(active)
		{
			if(openASAPTasks.size()>0) {
				runAllAsapTasks();
			}

			if(openTasksPriority.size() > 0)
			{
				// execute is called without an isRunning check; if the shared thread is busy, the
				// new runnable waits on its looper until the current one ends.
				AsyncTask2<Boolean> task = pickExecutableTask(openTasksPriority);
				if(task != null) {
					existingTaskPriority.execute(task);	
				}
			}

			if(sleepEnabled)
			{
				if(openTasksSleep.size() > 0)
				{
					AsyncTask2<Boolean> task = pickExecutableTask(openTasksSleep);					
					if (task != null) {
						existingTaskSleep.execute(task);
					}
				}
			}
		}
		else
		{
			// Going inactive quits ASAP threads whose task no longer passes canRun, while the
			// shared threads only lose their pending work and busy flag.
			stopAllAsapTasks();
			
			if(existingTaskPriority.isRunning() && existingTaskPriority.getCurrentTask() != null && !existingTaskPriority.getCurrentTask().canRun(active, apiCallsAllowed)) {				
				existingTaskPriority.cancel();
			}
			if(existingTaskSleep.isRunning() && existingTaskSleep.getCurrentTask() != null && !existingTaskSleep.getCurrentTask().canRun(active, apiCallsAllowed)) {								
				existingTaskSleep.cancel();
			}
		}
	}
	
	/**
	 * Called on the task's thread after every run; with the limit at 10, nine failures then a
	 * success bring the count back to 0, while a tenth failure in a row takes the limit branch
	 * instead of the normal finish.
	 */
	public synchronized void onTaskCompleted(final TaskThread thread, final AsyncTask2<Boolean> task, boolean success, final TaskPriority priority)
	{				
		if(success)
		{
			consecutiveFailures = 0;
		}
		else
		{
			consecutiveFailures++;
		}
	
		if(consecutiveFailures >= maxConsecutiveFailures)
		{
			// Only an ASAP thread is removed and quit here; the finish methods are skipped on this
			// branch, so the task stays in its queue.
			if(priority == TaskPriority.ASAP) {
				synchronized(tasksQueueLockName) {
					existingASAPTasks.remove(thread);
				}
				thread.quit();
			}
			AppLog.debug("Consective failures: "+consecutiveFailures);
			// On an embedded toy with sleep enabled, the wake lock is released and no resume is
			// scheduled.
			if(sleepEnabled  && Application.getInstance().isEmbeddedToy())
			{
				AppLog.debug("TaskHandler Stopped");
				Application.getInstance().releaseWakeLock();
			}
			else if(!paused)
			{
				// paused makes every canRun return false, so nothing new starts; the flag also
				// keeps a second resume from being scheduled.
				paused = true;
				
				AppLog.debug("TaskHandler Paused");
				
				Application.getInstance().scheduleOnExecutor(new Runnable(){
					public void run() {
						// The resume happens only if sleep is still disabled when the delay ends.
						if(!sleepEnabled)
						{
							AppLog.debug("Resuming AsyncTaskHandler");
							// setActive clears paused and restarts the queues; the count is reset
							// under this object's monitor, the one onTaskCompleted holds.
							setActive(active);
							synchronized(AsyncTaskHandler.this) {
								paused=false;
								consecutiveFailures = 0;
							}
						}
					}
				}, resumeDelay);
			}
		}
		else 
		{			
			if(priority == TaskPriority.ASAP) {
				finishAsapTask(thread, task, success);
			}
			else if(priority == TaskPriority.Priority) {
				finishPriorityTask(thread, task, success);
			}
			else {
				finishSleepTask(thread, task, success);
			}
			if(sleepEnabled && Application.getInstance().isEmbeddedToy()) {
				releaseWakeLockIfIdle();
			}
		}
	}
	
	private void releaseWakeLockIfIdle() {
		//release the wake lock when no tasks are left or the app is inactive
		if((!hasPendingTasks() || !isActive()) && sleepEnabled && Application.getInstance().isEmbeddedToy()) {
			Application.getInstance().releaseWakeLock();
		}
	}

	private void finishPriorityTask(TaskThread thread, AsyncTask2<Boolean> task, boolean success) {
		synchronized(tasksQueueLockName)
		{
			// cancel the current task thread
			thread.cancel();
			
			// remove the finished task from the Queue
			openTasksPriority.remove(task);
			
			// re-queue the task if it failed and is persistent 
			if(!success && task.isPersistent()) {
				// Re-adding puts the task at the tail: with queue [A, B] and A failing, it becomes
				// [B, A], so B gets the next turn if it can run.
				openTasksPriority.add(task);
			}
			
			AppLog.debug("Async Task: Removing " +task.getClass().getName() +" remaining tasks: "+openTasksPriority.size());
			
			// lets start the next task in the Queue
			if(openTasksPriority.size() > 0)
			{
				// pick the next executable task from the Queue 				
				task = pickExecutableTask(openTasksPriority);
				if(task != null) {					
					existingTaskPriority.execute(task);
				}
			}

		}		
	}

	private void finishSleepTask(TaskThread thread, AsyncTask2<Boolean> task, boolean success) {		
		synchronized(tasksQueueLockName) {
			//cancel the current task thread
			thread.cancel();

			// remove the finished sleep from the Queue
			openTasksSleep.remove(task);

			// re-queue the task if it failed and is persistent
			if(!success && task.isPersistent()) {
				// As with Priority tasks, a failed persistent task goes to the tail, and the next
				// task starts only while sleep is enabled.
				openTasksSleep.add(task);
			}

			// lets start the next sleep task in the Queue
			if(openTasksSleep.size() > 0 && sleepEnabled)
			{
				// pick the next executable task from the Queue
				task = pickExecutableTask(openTasksSleep);
				if(task != null) {
					existingTaskSleep.execute(task);				
				}				
			}
		}
	}

	private void finishAsapTask(TaskThread thread, AsyncTask2<Boolean> task, boolean success) {
		synchronized(tasksQueueLockName)
		{
			//remove the completed asap task
			existingASAPTasks.remove(thread);
			// ASAP threads are quit after each run, so a restart below always uses a new thread.
			thread.quit();
		
			// restart the task if it failed and is persistent
			if(!success && task.isPersistent()) {
				// A failed persistent task that cannot run now stays queued for runAllAsapTasks;
				// the task leaves openASAPTasks only on success or when it is not persistent.
				if(task.canRun(active, apiCallsAllowed)) startAsapTask(task);
			}
			else {
				openASAPTasks.remove(task);
			}
		}
	}
	
	/**
	 * Returns the first task in queue order that passes canRun, without removing it; a task whose
	 * running flag is set is skipped, and null means none can run now.
	 */
	private AsyncTask2<Boolean> pickExecutableTask(Queue<AsyncTask2<Boolean>> collection) {
		synchronized(tasksQueueLockName) {
			if(collection != null && collection.size() > 0) {			
				for(AsyncTask2<Boolean> task : collection) {				
					if(task.canRun(active, apiCallsAllowed)) {
						return task;
					}
				}
			}

			AppLog.debug("Async Task: No executable task found, collection size is: " + collection.size() + " and API calls are allowed: " + apiCallsAllowed);								
			return null;
		}		
	}

	
	public boolean hasPendingTasks()
	{
		// Running tasks still sit in their queues, so this is also true while a task is running.
		return !openASAPTasks.isEmpty() || !openTasksPriority.isEmpty() || !openTasksSleep.isEmpty();
	}
	
	public boolean isActive()
	{
		return this.active;
	}

	
	public boolean isSleepEnabled() {
		return sleepEnabled;
	}

	public void setSleepEnabled(boolean sleepEnabled) {
		this.sleepEnabled = sleepEnabled;
		
		if(sleepEnabled)
		{
			// Turning sleep on starts a runnable Sleep task if the Sleep thread is idle; turning
			// it off cancels nothing.
			if(openTasksSleep.size()>0 && !existingTaskSleep.isRunning())
			{
				AsyncTask2<Boolean> task = pickExecutableTask(openTasksSleep);
				if(task != null) {				
					existingTaskSleep.execute(task);
				}
			}
		}
		
		if(sleepEnabled  && Application.getInstance().isEmbeddedToy()) {
			releaseWakeLockIfIdle();
        }
	}
	
	public boolean isApiCallsAllowed() {
		return apiCallsAllowed;
	}

	public void setApiCallsAllowed(boolean apiCallsAllowed) {
		this.apiCallsAllowed = apiCallsAllowed;
		
		AppLog.debug("Async Task: allow api calls: " +apiCallsAllowed);
		
		// Same steps as setActive, keyed on the API flag; when calls are refused, a parent app
		// also posts InvalidAPITokenFound first.
		if(apiCallsAllowed) {										
			if(openASAPTasks.size()>0) {
				runAllAsapTasks();
			}
			
			if(openTasksPriority.size() > 0)
			{
				AsyncTask2<Boolean> task = pickExecutableTask(openTasksPriority);					
				if(task != null) {
					existingTaskPriority.execute(task);
				}
			}

			if(sleepEnabled)
			{
				if(openTasksSleep.size() > 0)
				{
					AsyncTask2<Boolean> task = pickExecutableTask(openTasksSleep);
					if(task != null) {
						existingTaskSleep.execute(task);
					}
				}
			}
		}
		else {						
			if(Application.getInstance().isParent()) {
				NotificationCenter.getInstance().postNotification("InvalidAPITokenFound");	
			}	
			
			stopAllAsapTasks();
			
			if(existingTaskPriority.isRunning() && existingTaskPriority.getCurrentTask() != null && !existingTaskPriority.getCurrentTask().canRun(active, apiCallsAllowed)) {				
				existingTaskPriority.cancel();
			}
			if(existingTaskSleep.isRunning() && existingTaskSleep.getCurrentTask() != null && !existingTaskSleep.getCurrentTask().canRun(active, apiCallsAllowed)) {								
				existingTaskSleep.cancel();
			}
		}
	}

	public boolean isPaused() {
		return paused;
	}
	
	public void logPendingTasks() {
		try {
			if(!openASAPTasks.isEmpty()) {
				// Each queue is copied before iterating, and any exception while logging is caught
				// and written at debug level.
				ArrayList<AsyncTask2<Boolean>> localASAPTasks = new ArrayList<AsyncTask2<Boolean>>(openASAPTasks);
				for(AsyncTask2 task : localASAPTasks) {
					AppLog.error("Pending ASAP tasks %s of class %s", task.getTag(), task.getClass());
				}
			}
			
			if(!openTasksPriority.isEmpty()) {
				ArrayList<AsyncTask2<Boolean>> localPriorityTasks = new ArrayList<AsyncTask2<Boolean>>(openTasksPriority);
				for(AsyncTask2 task : localPriorityTasks) {
					AppLog.error("Pending PRIORITY tasks %s of class %s", task.getTag(), task.getClass());
				}
			}

			if(!openTasksSleep.isEmpty()) {
				ArrayList<AsyncTask2<Boolean>> localSleepTasks = new ArrayList<AsyncTask2<Boolean>>(openTasksSleep);
				for(AsyncTask2 task : localSleepTasks) {
					AppLog.error("Pending SLEEP tasks %s of class %s", task.getTag(), task.getClass());
				}
			}
			
		}
		catch(Exception e) {
			AppLog.debug(e);
		}
	}

	/*
	 * Async task to be queued,
	 * the optional tag is used to detect tasks which are already queued
	 */
	public static abstract class AsyncTask2<V> implements Callable<V>
	{
		/**
		 * A tag left null opts the task out of the duplicate check in enqueueTask.
		 */
		private String tag=null;
		/**
		 * By default a task is persistent and needs both an active app and allowed API calls.
		 */
		private boolean persistent=true;
		private boolean running=false;
		private boolean requiresApi = true;
		private boolean requiresActive = true;

		public AsyncTask2()
		{
		}
		
		public AsyncTask2(String tag)
		{
			this.tag=tag;
		}
				
		public AsyncTask2(String tag, boolean isPersistent)
		{
			this.tag=tag;
			this.persistent=isPersistent;
		}
		
		public AsyncTask2(boolean isPersistent)
		{
			this.persistent=isPersistent;
		}
		
		public AsyncTask2(String tag, boolean isPersistent, boolean requiresApi, boolean requiresActive)
		{
			this.tag=tag;
			this.persistent=isPersistent;
			this.requiresApi = requiresApi;
			this.requiresActive = requiresActive;
		}

		public String getTag() {
			return tag;
		}
		public void setTag(String tag) {
			this.tag = tag;
		}
		public boolean isPersistent() {
			return persistent;
		}
		public void setPersistent(boolean persistent) {
			this.persistent = persistent;
		}
		public boolean isRunning() {
			return running;
		}
		public void setRunning(boolean running) {
			this.running = running;
		}
		public boolean isRequiresApi() {
			return requiresApi;
		}
		public void setRequiresApi(boolean requiresApi) {
			this.requiresApi = requiresApi;
		}
		public boolean isRequiresActive() {
			return requiresActive;
		}
		public void setRequiresActive(boolean requiresActive) {
			this.requiresActive = requiresActive;
		}
		
		public boolean canRun(boolean isApplicationActive, boolean areAPICallsActive)
		{
			// Paused or running rejects any task first; then, for example, requiresApi true with
			// requiresActive false runs whenever API calls are allowed, even if the app is
			// inactive, and a task requiring neither always runs.
			if(AsyncTaskHandler.getInstance().isPaused() || this.isRunning()) {
				return false;
			}
			else if(this.requiresActive && this.requiresApi) return isApplicationActive && areAPICallsActive;
			else if(this.requiresActive) return isApplicationActive;
			else if(this.requiresApi) return areAPICallsActive;
			else return true;
		}
		
	}	
	
}
