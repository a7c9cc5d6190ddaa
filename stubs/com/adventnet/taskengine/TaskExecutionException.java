package com.adventnet.taskengine;

/**
 * Stand-in for the task engine's failure of a run.
 */
public class TaskExecutionException extends Exception {
}
