package com.adventnet.taskengine;

/**
 * Stand-in for the task engine's context of one run.
 */
public class TaskContext {
}
