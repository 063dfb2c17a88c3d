/*
 * Worker thread that queues and runs downloads of offline route maps, with at most two running at
 * a time. addTask builds a DownloadTask whose listener broadcasts progress and calls completeTask.
 * The task waits in TaskQueue until run takes it into activeTasks and starts it. The static
 * downloadTasks list holds every queued or running task, so DownService.isDownloading can answer
 * without the instance, and stopServiceIfIdle stops DownService once no task remains.
 */
package com.oblarel.service;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.oblarel.R;
import com.oblarel.database.OffLineDBManager;
import com.oblarel.net.bean.NetRouteMap;
import com.growingio.android.sdk.agent.VdsAgent;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/* 下载管理类 */

public class DownloadManager extends Thread {
	private Context context;
	private TaskQueue taskQueue;
	/**
	 * Tasks taken from the queue and started, kept until they complete or are paused.
	 */
	private List<DownloadTask> activeTasks;
    /**
     * Static, and set to null once the manager is idle; isTaskDownloading then reports false for
     * every id.
     */
    private static List<DownloadTask> downloadTasks;
	private Boolean running = false;
	private OffLineDBManager taskDbManager;

	public DownloadManager(Context context) {
		this.context = context;
		taskQueue = new TaskQueue();
		activeTasks = new ArrayList<DownloadTask>();
		downloadTasks = new ArrayList<DownloadTask>();
		taskDbManager = new OffLineDBManager(context.getApplicationContext());
	}

	public void startManager() {
		running = true;
		this.start();
	}

    public final static boolean isTaskDownloading(long id) {
        boolean flag = false;
        if (downloadTasks != null) {
            int size = downloadTasks.size();
            for (int i = 0; i < size; i++) {
                DownloadTask task = downloadTasks.get(i);
                if (task != null && task.getNetId() == id) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

	@Override
	public void run() {
		super.run();

		// running is never cleared in this class, so the thread keeps waiting in take for new
		// tasks.
		while (running) {
			DownloadTask task = taskQueue.take();
			synchronized (this) {
				activeTasks.add(task);
			}
			task.start();
		}
	}

	public void addTask(NetRouteMap map) {
		// The limit of 5 counts queued and running tasks together; past it the user sees a toast
		// and nothing is queued.
		if (getTotalCount() >= 5) {
			Toast toast = Toast.makeText(context,
					context.getString(R.string.tv_download_task_over),
					Toast.LENGTH_LONG);
			if (!(toast instanceof Toast)) {
				toast.show();
			} else {
				VdsAgent.showToast(toast);
			}
		} else {
			// If createTask throws MalformedURLException, the map is not queued and only a stack
			// trace is printed.
			try {
				enqueueTask(createTask(map));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}

	private void enqueueTask(DownloadTask task) {
		taskQueue.offer(task);
		downloadTasks.add(task);
		// The worker thread starts on the first enqueue, and its loop picks up later tasks.
		if (!isAlive()) {
			startManager();
		}
	}

    /**
     * Not synchronized; checks running tasks first, then pending ones.
     */
    public boolean isTaskQueued(long id) {

        for (int i = 0; i < activeTasks.size(); i++) {
            if (activeTasks.get(i).getNetId() == id)
                return true;
        }
        for (int i = 0; i < taskQueue.size(); i++) {
            if (taskQueue.getTask(i).getNetId() == id)
                return true;
        }
        return false;
    }
	
	public int getQueueSize() {
		return taskQueue.size();
	}

	public int getActiveCount() {
		return activeTasks.size();
	}

	public int getTotalCount() {
		return getQueueSize() + getActiveCount();
	}

	/**
	 * Pending tasks with this id are dropped from the queue. A running one is stopped through the
	 * overload below, which also checks whether the manager is idle.
	 */
	public synchronized void pauseTask(long id) {

		for (int i = 0; i < taskQueue.size(); i++) {
			DownloadTask task = taskQueue.getTask(i);
			if (task != null && task.getNetId() == id) {
				taskQueue.remove(task);
				downloadTasks.remove(task);
			}
		}
		
		for (int i = 0; i < activeTasks.size(); i++) {
			DownloadTask task = activeTasks.get(i);
			if (task != null && task.getNetId() == id) {

				pauseTask(task);
			}
		}

		stopServiceIfIdle();
	}


    /**
     * Sends down_stop to DownService, and that handler stops the service.
     */
    public synchronized void stopServiceIfIdle() {
    	if (getTotalCount() == 0) {

    		Intent intent = new Intent();
    		intent.setClass(context, DownService.class);
    		intent.setAction("com.oblarel.service.down_stop");
    		context.startService(intent);

    		downloadTasks = null;
    	}
    }
	

	public synchronized void pauseTask(DownloadTask task) {
		if (task != null) {
			task.stop();
			activeTasks.remove(task);
			if (downloadTasks != null) {
			    downloadTasks.remove(task);
			}

            stopServiceIfIdle();
		}
	}

	public synchronized void completeTask(DownloadTask task) {

		// A task that pause already removed is no longer running, so it is neither marked finished
		// nor broadcast.
		if (activeTasks.contains(task)) {
			activeTasks.remove(task);
            downloadTasks.remove(task);


			// Writes status 1 for the map and broadcasts down_end with type 1, which separates map
			// downloads from trip downloads that use type 0.
			taskDbManager.updateMapStatus(task.getNetId(), 1);
			

			Intent intent = new Intent();
			intent.setAction("com.oblarel.service.down_end");
			intent.putExtra("type", 1);
			intent.putExtra("id", task.getNetId());
			context.sendBroadcast(intent);
		}

		stopServiceIfIdle();
	}

	public synchronized void deleteTask(String taskUrl) {
	}

	private DownloadTask createTask(NetRouteMap map) throws MalformedURLException {
		DownloadTaskListener taskListener = new DownloadTaskListener() {	

			@Override
			public void updateProcess(DownloadTask task) {
				
				Intent intent = new Intent();
				intent.setAction("com.oblarel.service.down_update");
				intent.putExtra("id", task.getNetId());
				intent.putExtra("type", 1);
				// current_size carries the task's getProcess value.
				intent.putExtra("current_size", task.getProcess());
				context.sendBroadcast(intent);
				
			}

			@Override
			public void preDownload(DownloadTask task) {
			}

			@Override
			public void finishDownload(DownloadTask task) {
				completeTask(task);
			}
		};

		return new DownloadTask(context, map, taskListener);
	}

	private class TaskQueue {
		private Queue<DownloadTask> queue = new LinkedList<DownloadTask>();

		public synchronized void offer(DownloadTask task) {
			queue.offer(task);
		}

		/**
		 * Blocks by polling once a second until fewer than two tasks are running and one is
		 * pending, which caps concurrent downloads at two. It holds the TaskQueue lock, not the
		 * manager's, while reading activeTasks.
		 */
		public DownloadTask take() {
			DownloadTask task = null;

			while (true) {

				synchronized (this) {
					if ((activeTasks.size() < 2) && ((task = queue.poll()) != null)) {
						break;
					}
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return task;
		}
		
		public synchronized DownloadTask getTask(int pos) {
			if (pos >= size()) return null;
			// The cast to LinkedList gives getTask index access into the queue.
			return ((LinkedList<DownloadTask>) queue).get(pos);
		}

		public synchronized int size() {
			return queue.size();
		}
		
		public synchronized boolean remove(DownloadTask task) {
			return queue.remove(task);
		}
	}

}
