/*
 * Runs an external command over and over, starting it again each time it exits, until another
 * thread calls stopProcess. Each launch gets two new reader threads that copy the child's standard
 * output and error, line by line, to System.out. Before the new readers start, the previous
 * launch's readers are interrupted and joined. The launch, stopProcess and the pid lookup all lock
 * on the instance, and the volatile flag lets the loop see a stop request.
 */
package com.rensavio.Services;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

class ProcessRunnable implements Runnable{
    private String[] mCommand;
    /**
     * Volatile so the loop in run sees a stop request written by another thread.
     */
    private volatile boolean ShouldDie = false;

    private Thread mOutputThread;
    private Thread mErrorThread;

    /**
     * Replaced on every launch; the reader lambdas read this field when they run.
     */
    private Process mProcess;

    public ProcessRunnable(String[] command){
        mCommand = command;
    }

    public synchronized void stopProcess(){
        ShouldDie = true;
        // Destroying the child makes waitFor in run return, and the loop then sees the flag and
        // exits.
        if (mProcess != null) mProcess.destroy();
    }

    // Reads the private "pid" field of java.lang.UNIXProcess; returns -1 if unavailable
    public synchronized long getPidOfProcess(){
        // Before the first launch mProcess is null; the exception that follows is caught and gives
        // -1.
        long pid  = -1;
        try {
            if (mProcess.getClass().getName().equals("java.lang.UNIXProcess")) {
                Field f = mProcess.getClass().getDeclaredField("pid");
                f.setAccessible(true);
                pid = f.getLong(mProcess);
                f.setAccessible(false);
            }
        } catch (Exception e) {
            pid = -1;
        }
        return pid;
    }

    @Override
    public void run() {
        ProcessBuilder builder = new ProcessBuilder(mCommand);
        // Restart the process each time it exits until stopProcess() is called
        while(!ShouldDie){
            try {
                // Checked with the launch under the lock, so a stopProcess in between is not missed.
                synchronized (this) {
                    if (ShouldDie) break;
                    mProcess = builder.start();
                }

                // Joining waits for the previous reader to end, so two readers never share
                // System.out for one stream.
                if(mOutputThread != null){
                    try {
                        mOutputThread.interrupt();
                        mOutputThread.join();
                    }catch (Exception e){}
                }

                mOutputThread = new Thread(() -> {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));

                        String line;

                        while ((line = reader.readLine()) != null) {
                            System.out.println(line);
                        }

                        reader.close();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                });

                mOutputThread.start();

                if(mErrorThread != null){
                    try {
                        mErrorThread.interrupt();
                        mErrorThread.join();
                    }catch (Exception e){}
                }

                mErrorThread = new Thread(() -> {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(mProcess.getErrorStream()));

                        String line;

                        while ((line = reader.readLine()) != null) {
                            System.out.println(line);
                        }

                        reader.close();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                });

                mErrorThread.start();
                // The pid is logged as -1 when the process class is not UNIXProcess.
                Log.d("ProcessRunnable", "Process Started With PID="+getPidOfProcess());
                // Blocks until the child exits; the loop then launches it again unless a stop was
                // requested.
                mProcess.waitFor();
            } catch (IOException e) {
                e.printStackTrace();
                // The command cannot start (missing or not executable): wait before trying again.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
