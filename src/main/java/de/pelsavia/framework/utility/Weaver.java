/*
 * Runs paged render tasks one at a time on a Needle background thread. Pending work sits in two
 * static lists, one for page tasks and one for patch tasks, and getQueue picks the list from each
 * task's TaskType. A task stays in its list while it runs; onWorkDone then removes it and starts
 * the next live task, and the patch list takes precedence over the page list. add appends a task
 * and starts it only when both lists are empty, while push puts a page task in front and starts it
 * at once after canceling older work.
 */
package de.pelsavia.framework.utility;

import com.annimon.stream.Stream;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.module.ereader.render.PagedTask;
import de.pelsavia.framework.module.ereader.render.PatchRenderTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import needle.Needle;

/**
 * Manages tasks that ultimately require threads to run. Uses the {@link needle.Needle} threading library.
 *
 */
public class Weaver {

    /**
     * Needle gets one thread for the PagedTask task type, so the tasks handed over here run one
     * after another, never side by side.
     */
    static final int THREAD_POOL_SIZE = 1;
    /**
     * A task is taken out of these lists only by remove, clear or next, so a non-empty pair of
     * lists means work is still pending or running.
     */
    static volatile List<PagedTask> pageQueue = new ArrayList<>();
    static volatile List<PagedTask> patchQueue = new ArrayList<>();

    private static Logger logger = Logger.getLogger(Weaver.class);

    /**
     * Null is ignored. A task whose page number is already in its own queue is not queued, even
     * though executeIfIdle may have started it already.
     */
    public static synchronized void add(PagedTask task) {

        if (task != null) {
            PagedTask.TaskType type = task.getTaskType();

            // This has to run before the task is queued. Once the task is in a queue, the idle
            // check (both queues empty) can no longer pass. onWorkDone shares this lock, so a task
            // that finishes at once still finds itself queued and is taken out.
            executeIfIdle(task);

            if (doesNotContainPage(task)) {
                getQueue(type).add(task);
                logger.debug("Added task with page number [" + task.pageNumber() + "] to the " + type + " queue:"
                        + queueToString(type));
            }
        }
    }

    /**
     * Worked example: pageQueue holds pages [3, 5, 7] and a page-5 task is pushed. Pages 3 and 7
     * are kept, clear() cancels the old page 5 and every patch task, and the list becomes [5, 3,
     * 7] with the new task running at once.
     */
    public static void push(final PagedTask task) {
        if (pageQueue.size() >= 1) {
            List<PagedTask> keptTasks = new ArrayList<PagedTask>();
            if (pageQueue != null && pageQueue.size()>0){
                try {
                    for (PagedTask t : pageQueue) {
                        // Null entries are dropped, and when task is null every non-null entry is
                        // kept.
                        boolean samePage = t != null && task != null && (t.pageNumber() == task.pageNumber());
                        if (!samePage) {
                            if (t != null) {
                                keptTasks.add(t);
                            }
                        }
                    }
                } catch (Exception e){
                    logger.error(e);
                }
            }
            // The kept page tasks are taken out first, so clear() cancels only the dropped ones and
            // the patch queue before the kept ones are added back.
            pageQueue.removeAll(keptTasks);
            clear();
            pageQueue.addAll(keptTasks);
        }

        if (task != null) {
            try {
                // Index 0 keeps the new task ahead of the kept ones. It is started directly rather
                // than waiting for onWorkDone.
                pageQueue.add(0, task);
            } catch (Exception e){
                logger.error(e);
            }
            PagedTask.TaskType type = task.getTaskType();
            logger.debug("Pushed task with page number [" + task.pageNumber() + "] onto the " + type + " queue:"
                    + queueToString(type));
            execute(task);
        }
    }

    private static String queueToString(PagedTask.TaskType type) {
        List<PagedTask> queue = getQueue(type);

        // Null entries print as -1, so the debug output still shows one value for each slot.
        return Arrays.toString(Stream.of(queue).map(t -> t != null ? t.pageNumber() : -1).toArray());
    }

    private static boolean doesNotContainPage(final PagedTask task) {
        List<PagedTask> queue = getQueue(task.getTaskType());
        // The scan runs over a copy of the queue.
        return !Stream.of(new ArrayList<PagedTask>(queue)).anyMatch(
                (t) -> t != null && t.pageNumber() == task.pageNumber());
    }

    public static void clear() {
        clear(PagedTask.TaskType.Page);
        clear(PagedTask.TaskType.Patch);
    }
    
    /**
     * Cancels only those patch render tasks whose scale differs from oldZoomFactor.
     */
    public static void clearPatchQueue(float oldZoomFactor){
    	clear(PagedTask.TaskType.Patch, oldZoomFactor);
    }

    public static void clear(PagedTask.TaskType type) {
        // A zoom factor of 0 turns off the patch exception, so every live task in the queue is
        // canceled.
        clear(type, 0);
    }
    
    private static void clear(PagedTask.TaskType type, float oldZoomFactor) {
        List<PagedTask> queue = getQueue(type);
        if (queue != null && queue.size() > 0){
            try {
                Iterator<PagedTask> it = queue.iterator();
                PagedTask t;

                while (it.hasNext()) {
                	t = it.next();
                    // Null and already canceled entries are not canceled again in this loop.
                    if (t != null && !t.isCanceled()) {
                    	
                    	// Example: clearPatchQueue(2.0f) cancels and removes a task with scale 1.5
                    	// but skips one with scale 2.0. Tasks of any other class are always
                    	// canceled.
                    	if(t instanceof PatchRenderTask && oldZoomFactor != 0) { //Patch Render Ausnahme
                    		PatchRenderTask patchRenderTask = (PatchRenderTask) t;
                    		
                    		//Task hat alten Zoom-Faktor
                    		if(patchRenderTask.scale() != oldZoomFactor) {
                    			t.cancel();
                    			it.remove();
                    			logger.debug("Entferne Patch Render Task mit altem Zoom-Faktor");
                    		}
                    		else
                    			logger.debug("Übergehe Patch Render Task mit aktuellem Zoom-Faktor");
                    		
                    	}
                    	else {
                    		t.cancel();
                    		it.remove();
                    	}
                        
                    }
                }
            }catch (Exception e){
                logger.error(e);
            }
        }
        if (queue != null) {
            try {
                // This empties the list whatever the loop kept, so skipped patch tasks leave the
                // queue without being canceled.
                queue.clear();
            }catch (Exception e){
                Logger.getLogger(Weaver.class).error(e);
            }

        }

        logger.debug("Queue cleared: " + queueToString(type));
    }

    private static List<PagedTask> getQueue(PagedTask.TaskType type) {
        // Any type other than Page maps to the patch queue.
        return (type == PagedTask.TaskType.Page) ? pageQueue : patchQueue;
    }

    public static void remove(PagedTask task) {
        if (task != null) {
            // The task is canceled even when it is not found in its queue.
            task.cancel();

            PagedTask.TaskType type = task.getTaskType();
            List<PagedTask> queue = getQueue(type);

            if (queue.contains(task)) {
                try {
                    queue.remove(task);
                } catch (Exception e){
                    logger.verbose("Konnte " + type + "-Task nicht entfernen, da sie vermutlich doppelt entfernt wurde: "
                            + task.toString() );
                }
                logger.debug("::remove -> " + type + "-tasks count: " + queue.size());
            } else {
                logger.verbose("Konnte " + type + "-Task nicht entfernen, da sie nicht vorhanden war: "
                        + task.toString() + ", tasks count: " + queue.size());
            }
        } else {
            // A null task only strips null entries from the page queue. next() relies on this when
            // it meets a null entry.
            pageQueue.removeAll(Collections.singleton((PagedTask) null));
        }
    }

    /**
     * When next() finds no live task, the page queue is emptied.
     */
    public static void execute() {
        PagedTask task = next();
        if (task != null) {
            execute(task);
        } else {
            pageQueue.clear();
        }
    }

    private static void executeIfIdle(final PagedTask task) {

        if (pageQueueSize() + patchQueueSize() < 1) {
            logger.debug("::executeIfIdle -> is idle, executing. Task Type: " + task.getTaskType());
            execute(task);
        }
    }

    private static void execute(PagedTask task) {

        // A canceled task is not run. onWorkDone removes it and goes on to the next one, so a
        // chain of canceled tasks is skipped through nested calls.
        if (!task.isCanceled()) {
            logger.verbose("Weaver::execute → " + task.getClass().getSimpleName() + task.hashCode() + ", page/key: " + task.pageNumber() + ", queue size: " + pageQueue.size() + ", patchQueue size: "
                    + patchQueue.size()
                    + ", taskClass: " + task.getClass().getSimpleName() + ", taskType: " + task.getTaskType());

            Needle
                    .onBackgroundThread()
                    .withTaskType(PagedTask.class.getSimpleName())
                    .withThreadPoolSize(THREAD_POOL_SIZE)
                    .execute(task);
        } else {

            onWorkDone(task);
        }
    }

    /**
     * Returns the first non-null, non-canceled task without taking it out of its list. Dead
     * entries are removed through the iterator and then passed to remove, which also cancels them.
     */
    private static PagedTask next() {

        logger.debug("::next");

        List<PagedTask> queue = null;

        // The patch queue is chosen whenever it has any entry at all. If those entries are all
        // null or canceled, the result is null and page tasks wait until the next call.
        if (hasPatchTasks()) {
            queue = Weaver.patchQueue;
        } else if (hasPageTasks()) {
            queue = Weaver.pageQueue;
        }

        PagedTask task = null;

        if (queue != null) {
            try {
                Iterator<PagedTask> iter = queue.iterator();

                while (iter.hasNext() && task == null) {
                    task = iter.next();
                    if (task == null || task.isCanceled()) {
                        logger.debug("::next -> task is null or canceled, removing. Canceled: "
                                + (task == null ? "null" : task.isCanceled() + "TaskType: " + task.getTaskType()));
                        iter.remove();

                        remove(task);
                        task = null;
                    } else {
                        break;
                    }
                }
            }catch (Exception e){
                logger.error(e);
                task = null;
            }
        }

        return task;
    }

    /**
     * This shares the class lock with add, so add's idle check cannot run between the removal of a
     * finished task and the start of the next one.
     */
    public static synchronized void onWorkDone(PagedTask task) {

        remove(task);
        execute();

    }

    /**
     * Returns 0 when the list reference is null.
     */
    public static int patchQueueSize() {
        int size = 0;
        if (patchQueue != null) {
            size = patchQueue.size();
        }
        return size;
    }

    public static int pageQueueSize() {
        int size = 0;
        if (pageQueue != null) {
            size = pageQueue.size();
        }
        return size;
    }

    public static boolean hasPatchTasks() {
        return patchQueueSize() > 0;
    }

    public static boolean hasPageTasks() {
        return pageQueueSize() > 0;
    }
}
