/*
 * Android service that takes download commands for offline route maps as intents and passes them
 * to a DownloadManager it creates once in onCreate. A start request loads the map from the offline
 * database and queues it unless the same id is already running or pending. Pause requests go to
 * the manager, and stop requests end the service.
 */
package com.oblarel.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.oblarel.database.OffLineDBManager;
import com.oblarel.net.bean.NetRouteMap;

public class DownService extends Service {

    private DownloadManager downloadManager;
    private OffLineDBManager dbManager;
	
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		downloadManager = new DownloadManager(this);
		dbManager = new OffLineDBManager(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (action == null) {
				return super.onStartCommand(intent, flags, startId);
			}
			
			long id = intent.getLongExtra("id", -1);
			if (action.equals("com.oblarel.service.down_pause")) {
				downloadManager.pauseTask(id);
			} else if (action.equals("com.oblarel.service.down_start")) {
			    boolean isQueued = downloadManager.isTaskQueued(id);
			    if ( !isQueued) {
			        NetRouteMap map = dbManager.getMap(id);
			        downloadManager.addTask(map);
			    }

			} else if (action.equals("com.oblarel.service.down_stop")) {
				// The manager sends this action itself once it has no queued or running tasks.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	public final static boolean isDownloading(long id) {
	    return DownloadManager.isTaskDownloading(id);
	}
}
