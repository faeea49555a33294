package de.pelsavia.framework.module.ereader.render;

import needle.CancelableTask;

/**
 * A render job for the Weaver queues: a page (or a patch key) that is skipped once cancelled.
 */
public abstract class PagedTask extends CancelableTask {

    public enum TaskType { Page, Patch }

    protected int pageNumber;
    protected TaskType taskType = TaskType.Page;

    public PagedTask(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int pageNumber() {
        return pageNumber;
    }

    public TaskType getTaskType() {
        return taskType;
    }
}
