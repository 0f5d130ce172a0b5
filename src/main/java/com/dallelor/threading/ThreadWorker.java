package com.dallelor.threading;

import com.dallelor.logger.FileLogger;

// ***************************************************
/** Class ThreadWorker implements a thread that can
*   be scheduled to perform a Runnable task.
*
*   @see com.dallelor.threading.ThreadPool
*/
// ***************************************************
public class ThreadWorker extends Thread {
  private Runnable _task;
  /**
   * Checked at the top of each pass of the run loop.
   */
  private boolean _cancel = false;
  // ****************************************************
  /** contructor
  */
  // ****************************************************
  public ThreadWorker() {
    super("ThreadWorker");
    setDaemon(true);
  }

  // *******************************
  /** Constructor
  *   @param name of this thread
  */
  // *******************************
  public ThreadWorker(String name) {
    super(name);
    setDaemon(true);
  }

  // *********************************************************************************
  /** Schedules a task to be executed by this ThreadWorker.
  *   @param task Runnable represents the task to be executed.
  */
  // *********************************************************************************
  public void setTask(Runnable task) {
    // notifyAll must be called while holding this object's monitor; it wakes run() from wait().
    synchronized (this) {
      _task = task;
      notifyAll();
    }
  }

  // ****************************************************************************
  /** @return true if the ThreadWorker is executing a task, false if idle.
  */
  // ****************************************************************************
  public boolean isBusy() {
    // The pool uses this to pick a worker. It stays true from setTask until the task's run()
    // returns.
    return _task != null;
  }

  public void cancel() {
    _cancel = true;
    stop();
  }

  public void run() {
    while (!_cancel) {
      synchronized (this) {
        if (_task == null) {
          try {
            // Tested under the lock, so a setTask cannot slip in between the test and the wait.
            // There is no wait loop: after any wake-up, _task is tested again below, and a null
            // task just loops back to wait.
            wait();
          } catch (InterruptedException ex) {
            if (!_cancel)
              FileLogger.error("Error in Thread Worker Run: " + ex.toString());
          }
        }
      }

      if (_task != null) {
        _task.run();
        // The task is cleared before notifying the pool so this worker already counts as idle when
        // the next queued task is handed out.
        _task = null;

        ThreadPool.threadWorkerAvailable();
      }
    }
  }
}
