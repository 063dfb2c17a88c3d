/*
 * Uploads the tracks of the trip returned by getSecondaryTrip to a server, one batch at a time, on
 * a single background thread. onStartCommand, when the network is up, gathers the trip's tracks
 * into the shared tracks list and submits an UploadCallable holding a copy of it. The callable
 * waits for each non-video track's data to be ready, fills location fields, and sends an add or
 * edit request whose request id encodes the track's index in the batch. uploadListener decodes
 * that id, saves results and broadcasts start and end intents, while finishedCount and
 * checkUploadComplete clear the batch and restart the service once every track is answered. An
 * "action_stop" broadcast cancels requests tagged "sync_service" and stops the service.
 */
package com.oblarel.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.oblarel.R;
import com.oblarel.bean.Location;
import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.database.NetIdDBManager;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTrackManager;
import com.oblarel.net.okhttp.OkHttpClientManager;
import com.oblarel.utility.AMapLocationUtility;
import com.oblarel.utility.ConnectUtils;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadTrackService extends Service {
	/**
	 * The current batch; request ids are indexes into it, so its order must stay fixed until every
	 * response is in. It is cleared when finishedCount reaches its size.
	 */
	private List<Track> tracks;
	/**
	 * Add requests use 2000 plus the track index and edit requests 21000 plus it, so the add range
	 * fits indexes 0 to 18999.
	 */
	private final int baseRequestId = 2000;
	public static String EXTRA_TRIP_NET_ID = "tripNetId";
	public static String EXTRA_TRIP_ID = "tripId";
	private NetTrackManager netTrackManager;
	private CurrentTripCenter tripCenter;
	private NetIdDBManager netIdDbManager;
	/**
	 * Single-threaded, so batches run one after another.
	 */
	private ExecutorService executor;
	/**
	 * Assigned only on the first submission; later batches are not stored, so isDone keeps
	 * reporting on the first one.
	 */
	private Future<Boolean> uploadFuture;

	/**
	 * Only onReturnValues and onStart act; the other callbacks ignore their data.
	 */
	private HttpTask.EventListenerV2 uploadListener = new HttpTask.EventListenerV2() {
		@Override
		public void onProgress(int progress, int requestId) {

		}

		@Override
		public void onReturnStream(InputStream inputStream, int requestId, int statusCode) {

		}

		@Override
		public void onReturnBytes(byte[] bytes, int requestId, int statusCode) {

		}

		@Override
		public void onReturnValues(String values, int requestId, int statusCode) {
			Logger.e("path add end, return code = " + statusCode + "; values = " + values);
			// Ids from 2000 up to 21000 are add responses; id 2003 maps to tracks.get(3).
			if (requestId >= baseRequestId && requestId < 21000) {
				// handle response of uploading a track
				int trackIndex = requestId - baseRequestId;
				// A response whose index lies outside the current batch, such as one for a batch
				// already cleared, is ignored and not counted.
				if (trackIndex < tracks.size()) {
					Track track = tracks.get(trackIndex);
					if (statusCode == HttpURLConnection.HTTP_OK) {
						try {
							JSONObject json = new JSONObject(values);
							long netId = json.getLong("id");
							// The mapping is stored with type 1, the same type uploadTracks passes
							// to getNetId when it looks up a track's server id.
							netIdDbManager.insertIdPair(track.id, netId, 1);
							track.needUpload = false;
							track.mileage_added = json.optDouble("mileage_added");
							track.netTrackId = netId;
							if (track.isVideo) {
								track.mVideoInfo.videoNeedUpload = false;
								track.mVideoInfo.uploadStatus = 4;
								track.mVideoInfo.videoProgress = 100;
							}
							// A track that isTrackOutdated rejects is deleted locally instead of
							// updated.
							if (!isTrackOutdated(track)) {
								// the track is not outdated, update it in local
								// database
								tripCenter.updateTrack(track);
							} else {
								// the track is outdated, delete it in local
								// database.
								tripCenter.deleteTrack(track);
							}
							// The track whose id equals editId gets the server id and finished
							// video status; it is changed in memory only, with no update call
							// here.
							Track t = tripCenter.getTrackById(track.editId);
							if (t != null) {
								t.netTrackId = netId;
								t.mVideoInfo.videoProgress = 100;
								t.mVideoInfo.videoNeedUpload = false;
								t.mVideoInfo.uploadStatus = 4;
							}
							// A successful add broadcasts -1 as net_id, while a successful edit
							// broadcasts the track's server id.
							broadcastUploadEnd(track.id, -1, track.editId, 1, true, "");
						} catch (JSONException e) {
							e.printStackTrace();
							broadcastUploadEnd(track.id, track.netTrackId, track.editId, 1, false, Utility.parsePrompt(values));
						}
					} else {
						// Status -1 comes from uploadTracks when the track's data was not ready in
						// time, so a fixed message is sent instead of parsing the body.
						if(statusCode == -1){
							broadcastUploadEnd(track.id, track.netTrackId, track.editId, 1, false, getString(R.string.toast_photo_ready_failure));
						}else {
							String errorPrompt = Utility.parsePrompt(values);
							broadcastUploadEnd(track.id, track.netTrackId, track.editId, 1, false, errorPrompt);
						}
					}
					// Every answered add counts toward the batch, success or failure, so the batch
					// can still complete.
					finishedCount++;
					checkUploadComplete();
				}
			} else if (requestId >= 21000) {
				// handle response of updating a track to website.
				int trackIndex = requestId - 21000;
				if (trackIndex < tracks.size()) {
					Track track = tracks.get(trackIndex);
					if (statusCode == HttpURLConnection.HTTP_OK) {
						try {
							JSONObject json = new JSONObject(values);
							track.mileage_added = json.optDouble("mileage_added");
							track.needUpload = false;
							if (track.isVideo) {
								track.mVideoInfo.videoProgress = 100;
								track.mVideoInfo.uploadStatus = 4;
								track.mVideoInfo.videoNeedUpload = false;
							}
							if (!isTrackOutdated(track)) {
								tripCenter.updateTrack(track);
							} else {
								// An outdated track that already exists on the server keeps its
								// local row and only has its flag updated.
								tripCenter.updateTrackFlag(track);
							}
							broadcastUploadEnd(track.id, track.netTrackId, track.editId, 1, true, "");
						} catch (JSONException e) {
							e.printStackTrace();
							broadcastUploadEnd(track.id, track.netTrackId, track.editId, 1, false, Utility.parsePrompt(values));
						}
					} else {
						if(statusCode == -1){
							broadcastUploadEnd(track.id, track.netTrackId, track.editId, 1, false, getString(R.string.toast_photo_ready_failure));
						}else {
							String errorPrompt = Utility.parsePrompt(values);
							broadcastUploadEnd(track.id, track.netTrackId, track.editId, 1, false, errorPrompt);
						}
					}
				}
				// Here the count also advances when the index is out of range.
				finishedCount++;
				checkUploadComplete();
			}
		}

		// Uses the same id ranges as onReturnValues; the edit-range lookup is skipped when the
		// batch is empty.
		@Override
		public void onStart(int requestId) {
			if (requestId >= baseRequestId && requestId < 21000) {
				Track track = tracks.get(requestId - baseRequestId);
				broadcastUploadStart(track.id, track.netTrackId, 1);
			} else if (tracks != null && !tracks.isEmpty()) {
				Track t = tracks.get(requestId - 21000);
				broadcastUploadStart(t.id, t.netTrackId, 1);
			}
		}
	};

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		netTrackManager = new NetTrackManager(getApplicationContext());
		tripCenter = CurrentTripCenter.getInstance(getApplicationContext());
		netIdDbManager = new NetIdDBManager(getApplicationContext());
		tracks = new ArrayList<Track>();
		// Created once and shared by every batch until onDestroy shuts it down.
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		// The stop receiver stays registered for the service's lifetime and is removed in
		// onDestroy.
		registerStopReceiver();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Without a network nothing is queued, but the service stays started.
		if (ConnectUtils.isNetworkConnected()) {
			uploadPendingTracks();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Builds a batch from the secondary trip's tracks plus the ones from getOtherTracksByNetTrip.
	 * The first call submits at once. Later calls start a new batch only when the first future is
	 * done, every track in the current batch is answered and the video manager is idle; otherwise
	 * the command is ignored and the running batch continues.
	 */
	private void uploadPendingTracks() {
		Trip t = tripCenter.getSecondaryTrip();
		if (t != null) {
			long tripNetId = t.netId;
			int tripId = t.id;
			int localItemsCount = tripCenter.countTrackItems(tripId, tripNetId);
			if (localItemsCount > 0) {
				List<Track> trackListOfTrip = tripCenter.getTrackListOfTrip(tripId);
				List<Track> videoTrackList = tripCenter.getOtherTracksByNetTrip(tripId, tripNetId);
				trackListOfTrip.addAll(videoTrackList);
				if (executor == null) {
					executor = Executors.newSingleThreadExecutor();
				}
				if (uploadFuture == null) {
					// UploadCallable copies this list, so the worker iterates its own copy while
					// the listener indexes tracks; both hold the same Track objects in the same
					// order.
					tracks.addAll(trackListOfTrip);
					uploadFuture = executor.submit(new UploadCallable(tracks));
				} else {
					if (uploadFuture.isDone() && tracks.size() == finishedCount && !UploadVideoManger.getInstance(this).isUploading()) {
						tracks.clear();
						finishedCount = 0;
						tracks.addAll(trackListOfTrip);
						if (!tracks.isEmpty()) {
							executor.submit(new UploadCallable(tracks));
						}
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (stopReceiver != null) {
			unregisterReceiver(stopReceiver);
		}
		if (executor != null) {
			// shutdownNow interrupts the worker, and uploadTracks returns false if it was sleeping
			// in its wait loop.
			executor.shutdownNow();
			executor = null;
		}
	}

	/**
	 * True when there is no current trip, or when the secondary trip differs from the current one
	 * and the track belongs to the secondary trip's server id. With current id 5, secondary id 4
	 * with netId 900, and a track netTripId of 900, the track is outdated.
	 */
	private boolean isTrackOutdated(Track track) {
		Trip currentTrip = tripCenter.getCurrentTrip();
		Trip serverTrip = tripCenter.getSecondaryTrip();
		if (currentTrip == null || (serverTrip != null && currentTrip.id != serverTrip.id
				&& track.netTripId == serverTrip.netId)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Every call here passes type 1; value carries an error text or an empty string on success.
	 */
	private void broadcastUploadEnd(int trackId, long serverTrackId, int localTrackId,
									int type, boolean result, String value) {
		Intent broadcast = new Intent();
		broadcast.setAction("action_upload_end");
		broadcast.putExtra("type", type);
		broadcast.putExtra("id", trackId);
		broadcast.putExtra("result", result);
		broadcast.putExtra("net_id", serverTrackId);
		broadcast.putExtra("edit_id", localTrackId);
		broadcast.putExtra("value", value);
		UploadTrackService.this.sendBroadcast(broadcast);
	}

	private void broadcastUploadStart(int trackId, long serverTrackId, int type) {
		Intent broadcast = new Intent();
		broadcast.setAction("action_upload_start");
		broadcast.putExtra("type", type);
		broadcast.putExtra("id", trackId);
		broadcast.putExtra("net_id", serverTrackId);
		UploadTrackService.this.sendBroadcast(broadcast);
	}

	/**
	 * Called from both the upload thread and the listener. Once every batch track is counted, it
	 * clears the batch and, unless videos are still uploading, starts the service again so
	 * onStartCommand looks for more pending tracks.
	 */
	private void checkUploadComplete() {
		if (finishedCount == tracks.size()) {
			tracks.clear();
			finishedCount = 0;
			if (UploadVideoManger.getInstance(this).isUploading()) {
				return;
			}
			startService(new Intent(getApplicationContext(), UploadTrackService.class));
		}
	}

	/**
	 * Number of batch tracks answered or skipped, compared with tracks.size() and reset along with
	 * the list; it is incremented on the upload thread and in listener callbacks.
	 */
	private int finishedCount;

	private void registerStopReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_stop");
		registerReceiver(stopReceiver, filter);
	}

	private BroadcastReceiver stopReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			// Receive the broadcast of pause a sync task and stop it.
			if ("action_stop".equals(action)) {
				// The tag matches the one passed with every request in uploadTracks, so all sync
				// requests in flight are cancelled.
				OkHttpClientManager.getInstance().cancelTag("sync_service");
				Intent cancelIntent = new Intent();
				cancelIntent.setAction("action_sync_cancel");
				UploadTrackService.this.sendBroadcast(cancelIntent);
				UploadTrackService.this.stopSelf();
			}
		}
	};

	/**
	 * Copies the batch at construction, so later changes to the shared list do not alter what this
	 * run iterates.
	 */
	class UploadCallable implements Callable {
		private List<Track> pendingTracks = new ArrayList<Track>();

		public UploadCallable(List<Track> tracks) {
			pendingTracks.addAll(tracks);
		}

		@Override
		public Object call() throws Exception {
			return uploadTracks();
		}

		/**
		 * Returns false only when interrupted while waiting for a picture, and true otherwise,
		 * including when there is no secondary trip.
		 */
		public Boolean uploadTracks() {
			Trip secondaryTrip = tripCenter.getSecondaryTrip();
            if(secondaryTrip != null){
                int tripId = secondaryTrip.id;
                // The trip's server id is read with type 0 and given to tracks whose netTripId is
                // not set.
                long tripNetId = netIdDbManager.getNetId(tripId, 0);
                for (int i = 0; i < pendingTracks.size(); i++) {
                    Track pendingTrack = pendingTracks.get(i);
                    if (!pendingTrack.isVideo) {
                        boolean pictureGenerated = pendingTrack.dataReady;
                        int readTime = 0;
                        // false when waiting for the picture timed out
                        boolean readyToUpload = true;
                        // Polls every 2 seconds. From the sixth poll on (about 12 s) each poll
                        // also asks MakePhotoService to build the picture. After sixteen polls
                        // (about 32 s) it stops with readyToUpload false, and it breaks early if
                        // the track was deleted.
                        while (!pictureGenerated) {
                            try {
                                Thread.sleep(2 * 1000);
                                readTime++;
                                Logger.e("read_time:" + readTime);
                                if (readTime > 5) {
                                    Intent intent = new Intent();
                                    intent.setClass(getApplicationContext(), MakePhotoService.class);
                                    intent.setAction("task");
                                    intent.putExtra("sourcePath", pendingTrack.photoSource);
                                    intent.putExtra("sourceType", pendingTrack.sourceType);
                                    intent.putExtra("targetPath", pendingTrack.photo);
                                    startService(intent);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                return false;
                            }
                            Track t = tripCenter.getTrackById(pendingTrack.id);
                            if (t == null) {
                                break;
                            }
                            pictureGenerated = t.dataReady;
                            Logger.e("sync track  = " + pendingTrack.toString());
                            if (readTime > 15) {
                                readyToUpload = false;
                                break;
                            }
                        }
                        // A track deleted while waiting counts as finished, and no request is sent
                        // for it.
                        if (tripCenter.getTrackById(pendingTrack.id) == null) {
                            finishedCount++;
                            checkUploadComplete();
                            continue;
                        }
                        long netTrackId = pendingTrack.netTrackId;
                        // A netTrackId of 0 means the server id must be read from the id table,
                        // where -1 means no server copy exists.
                        if (netTrackId == 0) {
                            netTrackId = netIdDbManager.getNetId(pendingTrack.id, 1);
                        }
                        // When both earth coordinates equal 2000 and netPoi's lat and lng both
                        // differ from 2000, the poi position is copied into the mars fields.
                        if (pendingTrack.earthLatitude == 2000 && pendingTrack.earthLongitude == 2000 &&
                                pendingTrack.netPoi != null && pendingTrack.netPoi.lat != 2000 &&
                                pendingTrack.netPoi.lng != 2000) {
                            pendingTrack.marsLongitude = pendingTrack.netPoi.lng;
                            pendingTrack.marsLatitude = pendingTrack.netPoi.lat;
                        }

                        // Reverse geocoding runs only when both mars coordinates differ from 2000,
                        // and its region, address and city fill city, countryCode and province.
                        if (pendingTrack.marsLongitude != 2000 && pendingTrack.marsLatitude != 2000) {
                            Location reverseGeocoderResult = AMapLocationUtility.reverseGeocode(pendingTrack.marsLongitude, pendingTrack.marsLatitude, UploadTrackService.this);
                            pendingTrack.city = reverseGeocoderResult.region;
                            pendingTrack.countryCode = reverseGeocoderResult.address;
                            pendingTrack.province = reverseGeocoderResult.city;
                            pendingTrack.city = reverseGeocoderResult.region;
                            pendingTrack.countryCode = reverseGeocoderResult.address;
                            pendingTrack.province = reverseGeocoderResult.city;
                        }


                        if (pendingTrack.netTripId <= 0) {
                            pendingTrack.netTripId = tripNetId;
                        }
                        // The cover flag is set when the trip's cover path equals this track's
                        // photo; an empty cover never matches.
                        if (!"".equals(secondaryTrip.cover)
                                && secondaryTrip.cover.equals(pendingTrack.photo)) {
                            pendingTrack.cover = "1";
                        }
                        // When the data never became ready, a failed response with status -1 is
                        // fed to the listener on this thread, so the track is still broadcast and
                        // counted.
                        if (netTrackId == -1) {

                            // The track is not uploaded to website yet, Upload
                            // it.
                            if (readyToUpload) {
                                netTrackManager.addWaypoint(pendingTrack, i + baseRequestId, uploadListener, "sync_service");
                            } else {
                                uploadListener.onReturnValues("", i + baseRequestId, -1);
                            }
                        } else {
                            // The track is uploaded to website, update it.
                            pendingTrack.netTrackId = netTrackId;
                            if (readyToUpload) {
                                netTrackManager.editWaypoint(pendingTrack, i + 21000, uploadListener, "sync_service");
                            } else {
                                uploadListener.onReturnValues("", i + 21000, -1);
                            }
                        }
                    } else {
                        // A video needing its file uploaded is handed to UploadVideoManger and
                        // counted as finished at once, since its result does not pass through
                        // uploadListener.
                        if (pendingTrack.mVideoInfo.videoNeedUpload) {
                            if (pendingTrack.netTripId <= 0) {
                                pendingTrack.netTripId = tripNetId;
                            }
                            UploadVideoManger.getInstance(UploadTrackService.this).addTask(pendingTrack);
                            finishedCount++;
                            checkUploadComplete();

                        } else if (pendingTrack.needUpload && !pendingTrack.mVideoInfo.videoNeedUpload) {
                            if (pendingTrack.netTripId <= 0) {
                                pendingTrack.netTripId = tripNetId;
                            }
                            long netTrackId = 0;
                            if (netTrackId == 0) {
                                netTrackId = netIdDbManager.getNetId(pendingTrack.id, 1);
                            }

                            if (netTrackId == -1) {
                                if (pendingTrack.netTrackId > 0) {
                                    if (pendingTrack.netTripId <= 0) {
                                        pendingTrack.netTripId = secondaryTrip.netId;
                                    }
                                    netTrackManager.editWaypointWithVideo(pendingTrack, pendingTrack.mVideoInfo.videoId, i + 21000, uploadListener, "sync_service", false);
                                } else {
                                    netTrackManager.addWaypointWithVideo(pendingTrack, pendingTrack.mVideoInfo.videoId, i + baseRequestId, uploadListener, "sync_service");
                                }

                            } else {
                                pendingTrack.netTrackId = netTrackId;
                                if (pendingTrack.netTripId <= 0) {
                                    pendingTrack.netTripId = secondaryTrip.netId;
                                }
                                netTrackManager.editWaypointWithVideo(pendingTrack, pendingTrack.mVideoInfo.videoId, i + 21000, uploadListener, "sync_service", false);
                            }
                        }
                    }
                }
            }
			return true;
		}
	}
}
