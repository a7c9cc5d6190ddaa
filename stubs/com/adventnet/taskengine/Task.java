package com.adventnet.taskengine;

/**
 * Stand-in for the task engine's task contract: the engine calls executeTask on each scheduled run.
 */
public interface Task {

    void executeTask(TaskContext taskContext) throws TaskExecutionException;

    void stopTask() throws TaskExecutionException;
}
