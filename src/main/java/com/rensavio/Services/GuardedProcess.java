/*
 * Runs a command through a ProcessRunnable on its own thread, named "Thread-" plus the given name.
 * start launches the thread. stop asks the runnable to stop its process, then interrupts the
 * thread and waits for it.
 */
package com.rensavio.Services;

public class GuardedProcess {

    private ProcessRunnable mProcessRunnable;
    private Thread mProcessThread;

    public GuardedProcess(String name, String... command) {
        mProcessRunnable = new ProcessRunnable(command);
        mProcessThread = new Thread(mProcessRunnable, "Thread-" + name);
    }

    /**
     * Thread.start throws if called a second time, so start must run only once per instance.
     */
    void start() {
        if (mProcessThread != null) {
            mProcessThread.start();
        }
    }

    void stop() {
        if (mProcessRunnable != null) {
            mProcessRunnable.stopProcess();
        }
        try {
            if (mProcessThread != null) {
                mProcessThread.interrupt();
                mProcessThread.join();
            }
        } catch (
                InterruptedException e) {
            e.printStackTrace();
        }
    }
}
