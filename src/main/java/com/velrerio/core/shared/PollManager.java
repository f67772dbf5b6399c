/*
 * Runs registered tasks repeatedly from one scheduler thread, which the static initializer starts
 * when the class loads. All shared state is guarded by one ReentrantLock. The public methods only
 * record a request (add, pause, unpause, remove, remove all, suspend) and signal the condition,
 * and the scheduler loop applies it on its next pass. Each pass lowers every task's remaining
 * sleep by 1000, starts due tasks on new threads up to MAX_THREADS at a time, then waits one
 * second, or waits with no timeout when nothing can run.
 */
package com.velrerio.core.shared;

import android.os.Process;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PollManager {
    protected static final String TAG = "PollManager";
    /**
     * Written only by the scheduler loop; true selects a wait with no timeout that lasts until
     * some call signals.
     */
    private static Boolean sPauseAll = false;
    /**
     * Set by setPollingSuspended; while it is true, no task starts and the loop waits with no
     * timeout.
     */
    private static boolean sPollingSuspended = false;
   
    private static Lock sPollLock = new ReentrantLock();
    private static Condition sCondition = sPollLock.newCondition();
    private static ArrayList<PollRunnable> sRunnables = new ArrayList<PollRunnable>();
    /**
     * Group names whose tasks are dropped on the next pass; addRunnable for the same group clears
     * the entry.
     */
    private static HashSet<String> sRemovedGroups = new HashSet<String>();
    /**
     * Paused groups stay paused across add and remove; each pass copies the state onto each task
     * that is not removed.
     */
    private static HashSet<String> sPausedGroups = new HashSet<String>();
    private static boolean sRemoveAllRunnables = false;

    public static class PollRunnable {
        public long polltime; // interval between polls
        /**
         * Reset to polltime when the task starts. A new task begins at 0, so it runs on the first
         * pass that reaches it.
         */
        public long sleeptime; // remaining sleep time until next polling interval
        public Runnable runnable;
        public String group;
        public boolean running;
        public boolean removed;
        public boolean paused;

        /**
         * Lets a task in a paused group start once. The flag is cleared on the first pass that
         * gets past the suspended and running checks, whether or not the task started.
         */
        public boolean runNow;
    }

    public static void addRunnable(Runnable r, long polltime, String group) {
        addRunnable(r, polltime, group, false);
    }

    public static void addRunnable(final Runnable r, final long polltime, final String group, boolean runNow) {
        final PollManager.PollRunnable poll = new PollRunnable();
        assert (group != null);

        // Wraps the task so the running flag is cleared under the lock after it returns; if r
        // throws, running stays true and the task is never started again.
        Runnable poller = new Runnable() {
            @Override
            public void run() {
                // Lowers the priority of the new poll thread, not of the thread calling
                // addRunnable.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                r.run();
                sPollLock.lock();
                poll.running = false;
                sPollLock.unlock();
            }            
        };
        
        poll.runnable = poller;

        sPollLock.lock();
        poll.runNow = runNow;
        poll.polltime = polltime;
        poll.group = group;
        // Otherwise a pending removal of the same group would mark this new task removed on the
        // next pass.
        sRemovedGroups.remove(group); // must un-remove group before adding
        sRunnables.add(poll);
        // Wakes the scheduler so a loop waiting with no timeout picks up the new task at once.
        sCondition.signal();
        sPollLock.unlock();
    }

    public static void pauseRunnableByGroup(String group) {
        assert (group != null);
        try {
            sPollLock.lock();
            sPausedGroups.add(group);
            sCondition.signal();
        } finally {
            sPollLock.unlock();
        }
    }

    public static void unpauseRunnableByGroup(String group) {
        assert (group != null);
        try {
            sPollLock.lock();
            if (sPausedGroups.contains(group)) {
                sPausedGroups.remove(group);
            }
            sCondition.signal();
        } finally {
            sPollLock.unlock();
        }
    }

    public static void setPollingSuspended(boolean pauseAll) {
        try {
            sPollLock.lock();
            sPollingSuspended = pauseAll;
            sCondition.signal();
        } finally {
            sPollLock.unlock();
        }
    }
    
    public static void removeRunnableByGroup(String group) {
        assert (group != null);
        try {
            sPollLock.lock();
            // Tasks of this group are dropped on the next pass. If addRunnable for the same group
            // runs before that pass, the older tasks survive too.
            sRemovedGroups.add(group);
            sCondition.signal();
        } finally {
            sPollLock.unlock();
        }
    }

    /**
     * Upper bound on poll threads running at once; a due task beyond it keeps sleeptime 0 and
     * starts on a later pass.
     */
    private static final int MAX_THREADS = 5;

    private static Runnable sRun = new Runnable() {
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            sPollLock.lock();
            while (true) {
                // Checked first so a remove-all request clears the list before any task is counted
                // or started.
                if (sRemoveAllRunnables) {
                    Log.d(TAG, "Removing all runnables.");
                    sRunnables.clear();
                    sRemoveAllRunnables = false;
                }

                // update sleeptime for each runnable, mark any that are removed
                int numThreadsRunning = 0;

                boolean workToDo = false; // is there any work to do?
                for (int i=0; i<sRunnables.size(); i++) {
                    PollRunnable pollRunnable = sRunnables.get(i);
                    // Every pass subtracts 1000, whether the wait timed out or a signal cut it
                    // short, so frequent signals make tasks come due sooner.
                    long newVal = pollRunnable.sleeptime - 1000l;
                    if (newVal < 0l) {
                        newVal = 0l;
                    }
                    pollRunnable.sleeptime = newVal;
                    if (pollRunnable.running) {
                        numThreadsRunning++;
                    }
                    String group = pollRunnable.group;
                    // A removed task keeps its last paused value, because the pause lookup is
                    // skipped for it.
                    if (sRemovedGroups.contains(group)) {
                        pollRunnable.removed = true;
                    } else {
                        pollRunnable.paused = sPausedGroups.contains(group);
                    }
                    if (pollRunnable.paused == false) {
                        workToDo = true;
                    }
                }
                // Waits with no timeout when polling is suspended, the list is empty, or every
                // task is paused. For example, two tasks that are both in paused groups give
                // workToDo false, and the loop sleeps until a signal.
                sPauseAll = (sPollingSuspended || sRunnables.size() == 0 || !workToDo);
                Log.d(TAG, "Num running threads: " + numThreadsRunning + ", sRunnables.size() = " + sRunnables.size() + ", workToDo = " + workToDo + ", sPauseAll = " + sPauseAll);
                // start the ones that can be started
                ArrayList<Thread> threadsToStart = new ArrayList<Thread>();
                for (int i=0; i<sRunnables.size(); i++) {
                    PollRunnable pollRunnable = sRunnables.get(i);                        

                    Log.d(TAG, "Processing runnable: " + pollRunnable.group + ", removed = " + pollRunnable.removed + ", paused = " + pollRunnable.paused);
                    if (pollRunnable.removed) {
                        sRunnables.remove(i);
                        continue;
                    }
                    // A running task is never started twice, and a paused task is skipped unless
                    // runNow is set.
                    if (sPollingSuspended || pollRunnable.running || (pollRunnable.paused && !pollRunnable.runNow)) {
                        continue;
                    }
                    long pollTime = pollRunnable.polltime;
                    if (pollRunnable.sleeptime <= 0
                        && numThreadsRunning < MAX_THREADS) {
                        Log.d(TAG, "Scheduling poll task: " + pollRunnable.group);
                        // The interval restarts at launch, not at completion, so the time spent
                        // running counts toward the next wait.
                        pollRunnable.sleeptime = pollTime;
                            
                        // Every launch uses a new thread; threads are collected here and started
                        // after the loop.
                        Thread t = new Thread(pollRunnable.runnable);
                        t.setName("PollThread");
                        threadsToStart.add(t);
                        pollRunnable.running = true;
                        numThreadsRunning++;
                    }
                    pollRunnable.runNow = false;
                }
                // start threads, still holding the lock so that no signal is sent before the wait
                // below and lost
                for (Thread thread : threadsToStart) {
                    thread.start();
                }

                // sleep the poll thread for 1000ms, or sleep indefinitely if we're told to pause
                try {
                    if (sPauseAll) {
                        Log.d(TAG, "Entering condition wait.");
                        // await releases the lock while waiting and takes it back before the next
                        // pass.
                        sCondition.await();
                    } else {
                        Log.d(TAG, "Entering timed condition wait.");                            
                        sCondition.await(1000l, TimeUnit.MILLISECONDS);
                    }
                    Log.d(TAG, "Woke up.");
                } catch (InterruptedException e) {
                    // Interrupting the scheduler thread is the only way out of the loop.
                    Log.d(TAG, "PollManager thread exiting.");
                    break;
                }
            }
        }
    };

    public static void removeAllRunnables() {
        try {
            sPollLock.lock();
            sRemoveAllRunnables = true;
            sCondition.signal();
        } finally {
            sPollLock.unlock();
        }
    }

    /**
     * Declared after sRun and the lock fields, so those are already set when the static block
     * below creates and starts the thread.
     */
    private static Thread sPollManager = new Thread(sRun);

    static {
        sPollManager.setName("PollManager");
        sPollManager.start();
    }
}
