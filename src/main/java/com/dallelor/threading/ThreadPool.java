package com.dallelor.threading;

import com.dallelor.java.util.Queue;
import com.dallelor.logger.FileLogger;

// **********************************************************************************
/** 
* Class ThreadPool.  Maintains a pool of threads that can execute Runnable objects
* and notify this ThreadPool when the Runnable has completed its execution.
*  
* @see com.dallelor.threading.ThreadWorker
*/
// **********************************************************************************
public class ThreadPool {
  /**
   * The pool never grows past this many workers; extra tasks wait in _tasks.
   */
  private static final int THREAD_POOL_SIZE = 10;
  private static final Queue _threadPool = new Queue();
  private static final Queue _tasks = new Queue();
  
  // ************************************************************************************
  /** Queues a task for execution.  The task will execute immediately if there
  *   is an available thread.
  *
  *   @param task - Runnable representing the task that will execute.
  *   @return true if the task was able to execute, or false if the request
  *           had to be queued and is pending for a thread.
  */
  // ************************************************************************************
  public static boolean execute(Runnable task) {
    ThreadWorker tw = null;
    
    // Scanning and growing under one lock keeps two callers from taking the same idle worker or
    // creating more than THREAD_POOL_SIZE workers.
    synchronized (_threadPool) {
      // scan pool for available thread
      for (int i = 0; i < _threadPool.size(); i++) {
        ThreadWorker tw2 = (ThreadWorker) _threadPool.elementAt(i);
        if (!tw2.isBusy()) {
          tw = tw2;
          break;
        }
      }
      
      // Workers are created lazily, one per call. The name uses the current size, so they run from
      // "Thread Worker 0" to "Thread Worker 9".
      if (tw == null && _threadPool.size() < THREAD_POOL_SIZE) {
        String s = "Thread Worker " + _threadPool.size();
        FileLogger.debug("New " + s);
        tw = new ThreadWorker(s);
        _threadPool.enqueue(tw);
        tw.start();
      }
      
      if (tw != null) {
        tw.setTask(task);
        return true;
      } else {
        FileLogger.error("No Thread Worker Available, queue this task");
        // Lock order here is _threadPool then _tasks; threadWorkerAvailable releases _tasks before
        // calling execute, so the order is never reversed.
        synchronized (_tasks) {
          _tasks.enqueue(task);
        }
        return false;
      }
    }
  }
  
  
  // *************************************************************************************************
  /** This is called by ThreadWorker when it frees itself up after finishing a task, and this method
  *   will check if there is any tasks queued.  If so, it will dequeue the next task and schedule
  *   it for execution.
  */
  // *************************************************************************************************
  public static void threadWorkerAvailable() {
    Runnable r = null;
    // The queue is checked under _threadPool too, so execute cannot see this worker still busy and
    // queue a task after the check. Both locks are released before execute, which takes
    // _threadPool and may take _tasks again.
    synchronized (_threadPool) {
      synchronized (_tasks) {
        if (!_tasks.empty()) {
          r = (Runnable) _tasks.dequeue();
        }
      }
    }
    
    if (r != null) {
      // The calling worker has already cleared its task, so it counts as idle and may be handed
      // this task itself.
      execute(r);
    }
  }
  
  // ****************************************************************
  /** method to cancel all pending tasks and threads in the pool
  */
  // ****************************************************************
  public static void cancel() {
    // Pending tasks are dropped first, so cancelled workers cannot pull a queued task afterwards.
    synchronized (_tasks) {
      while (!_tasks.empty()) {
        _tasks.dequeue();
      }
    }
    
    synchronized (_threadPool) {
      while (!_threadPool.empty()) {
        ThreadWorker tw = (ThreadWorker) _threadPool.dequeue();
        tw.cancel();
      }
    }
  }
}
