/*
 * Holds one process-wide set of thread pools, one per kind of background job. Message sending,
 * message fetching and socket scheduling each use a fixed-size pool whose queue orders waiting
 * tasks by RunnableBasePriority.CustomComparator, while user and chat image loads go to separate
 * core-sized pools with FIFO queues.
 */
package com.velvitia.wellappmessenger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RunnableThreadManager {
    private final static int KEEP_ALIVE_TIME = 3;

    // Sets the Time Unit to seconds
    private final static TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    private final ThreadPoolExecutor sendPriorityMessageExecutor;
    private final ThreadPoolExecutor getPriorityMessageExecutor;
    private final ThreadPoolExecutor loadUserImageThreadPoolExecutor;
    private final ThreadPoolExecutor loadChatImageThreadPoolExecutor;
    private final ThreadPoolExecutor scheduleSocketConnection;

    /**
     * Read once when the class loads; it sizes the core threads of both image pools.
     */
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    private static RunnableThreadManager messageTasksManager;

    /**
     * Synchronized so concurrent first calls still create only one manager.
     */
    public synchronized static RunnableThreadManager getInstance() {
        if (messageTasksManager == null)
            messageTasksManager = new RunnableThreadManager();
        return messageTasksManager;
    }

    private RunnableThreadManager() {

        // Waiting tasks come out oldest createdAt first; the initial capacity of 1 only seeds the
        // queue, which grows without bound, and the single thread runs sends one at a time.
        BlockingQueue<Runnable> mSendWorkQueue = new PriorityBlockingQueue<Runnable>(1, new RunnableBasePriority.CustomComparator());

        sendPriorityMessageExecutor = new ThreadPoolExecutor(1, 1, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mSendWorkQueue);

        BlockingQueue<Runnable> mGetWorkQueue = new PriorityBlockingQueue<Runnable>(1, new RunnableBasePriority.CustomComparator());

        getPriorityMessageExecutor = new ThreadPoolExecutor(1 ,1, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mGetWorkQueue);

        BlockingQueue<Runnable> mGetUserImage = new LinkedBlockingQueue<Runnable>();

        // With an unbounded LinkedBlockingQueue extra tasks wait once NUMBER_OF_CORES threads
        // exist, so the pool does not grow past its core count; keep-alive applies only to threads
        // above core size.
        loadUserImageThreadPoolExecutor = new ThreadPoolExecutor(NUMBER_OF_CORES,       // Initial pool size
                Integer.MAX_VALUE,       // Max pool size
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                mGetUserImage);


        BlockingQueue<Runnable> mGetChatImage = new LinkedBlockingQueue<Runnable>();

        loadChatImageThreadPoolExecutor = new ThreadPoolExecutor(NUMBER_OF_CORES,       // Initial pool size
                Integer.MAX_VALUE,       // Max pool size
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                mGetChatImage);


        // Two threads, so at most two socket jobs run at once while the rest wait in createdAt
        // order.
        BlockingQueue<Runnable> mSocketScheduleQueue = new PriorityBlockingQueue<Runnable>(2, new RunnableBasePriority.CustomComparator());

        scheduleSocketConnection = new ThreadPoolExecutor(2, 2, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mSocketScheduleQueue);

    }

   /**
    * A task given to a pool that has not yet started all its core threads runs at once on a new
    * thread without passing through the queue ordering.
    */
   public void startSendMessage(RunnableBasePriority runnable) {
       sendPriorityMessageExecutor.execute(runnable);
   }

    public void startGetMessage(RunnableBasePriority runnable) {
        getPriorityMessageExecutor.execute(runnable);
    }

    public void startGetUserImage(Runnable runnable) {
        loadUserImageThreadPoolExecutor.execute(runnable);
    }

    public void startLoadChatImage(Runnable runnable) {
        loadChatImageThreadPoolExecutor.execute(runnable);
    }

    public void startSocketSchedule(RunnableBasePriority runnable) {
        scheduleSocketConnection.execute(runnable);
    }


}
