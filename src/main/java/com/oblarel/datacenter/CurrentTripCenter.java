/*
 * Keeps a single process-wide cache of the local user's active trip and routes trip, track, hotel,
 * flight, POI and id-pair storage through four database managers. getCurrentTrip reloads the
 * type-0 trip and getSecondaryTrip the type-1 trip, and both write their result into the shared
 * currentTrip field. Whichever of them ran last decides which trip the methods that read
 * currentTrip without reloading act on. Several update methods pull the trip's startTime back when
 * an edited track, hotel or flight is earlier, then persist the trip through updateTrip. stopTrip
 * and finishTrip tear down a trip and its related rows.
 */
package com.oblarel.datacenter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.oblarel.bean.Flight;
import com.oblarel.bean.Hotel;
import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.database.JourneyDBManager;
import com.oblarel.database.NetIdDBManager;
import com.oblarel.database.TrackDBManager;
import com.oblarel.database.TripDBManager;
import com.oblarel.net.bean.NetPoi;
import com.oblarel.service.StrackService;
import com.oblarel.utility.AMapLocationUtility;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CurrentTripCenter {
	private Context context;
	/**
	 * Cached trip, null until a load finds one; replaced by getCurrentTrip, getSecondaryTrip,
	 * insertTrip and successful updateTrip calls, and cleared by stopTrip.
	 */
	private Trip currentTrip = null;
	private TripDBManager tripDBManager;
	private TrackDBManager trackDBManager;
    private NetIdDBManager netIdDBManager;
    private JourneyDBManager journeyDBManager;
	
	private static CurrentTripCenter instance;
	
	/**
	 * The first call builds the instance with the given context and loads the current trip at
	 * once; later calls ignore their context argument and return the same instance.
	 */
	public synchronized static CurrentTripCenter getInstance(Context context) {
		if (null == instance) {
			instance = new CurrentTripCenter(context);
            instance.getCurrentTrip();
		}
		return instance;
	}
	
	private CurrentTripCenter(Context context) {
		tripDBManager = new TripDBManager(context);
		trackDBManager = new TrackDBManager(context);
        netIdDBManager = new NetIdDBManager(context);
        journeyDBManager = new JourneyDBManager(context);
		this.context = context;
	}
	
	/**
	 * With no local user (id -1) nothing is queried and the previous cache, possibly null, is
	 * returned unchanged; otherwise the cache is overwritten with whatever the type-0 lookup
	 * returns.
	 */
	public Trip getCurrentTrip() {
		int userId = UserCenter.getInstance(context).getLocalUserId();
		if (-1 != userId) {
            Logger.e("getCurrent trip begin = " + currentTrip);
			currentTrip = tripDBManager.getTrip(userId, 0);
            Logger.e("getCurrent trip end = " + currentTrip);
		}
		
		return currentTrip;
	}

    public Trip getSecondaryTrip() {
        int userId = UserCenter.getInstance(context).getLocalUserId();
        if (-1 != userId) {
            Logger.e("getCurrent trip begin = " + currentTrip);
            // This overwrites the same currentTrip field used for the primary trip, so later calls
            // such as getTracks work on the secondary trip until getCurrentTrip runs again.
            currentTrip = tripDBManager.getTrip(userId, 1);
            Logger.e("getCurrent trip end = " + currentTrip);
        }

        return currentTrip;
    }
	
	/**
	 * Only a positive id from the insert makes the given object the cached trip; a failed insert
	 * leaves the cache as it was.
	 */
	public long insertTrip(Trip trip) {
		long id = tripDBManager.insertTrip(trip);
		if (id > 0) {
			currentTrip = trip;
		}
		return id;
	}

	/**
	 * After a successful insert the trip start moves back to the track's time when the track is
	 * earlier, e.g. a start of 5000 and a track time of 4200 give a start of 4200; a later track
	 * leaves it alone.
	 */
	public long addTrack(Track track) {
		long trackId = trackDBManager.insertTrack(track);
		if (trackId > 0) {
			Trip trip = getCurrentTrip();
			if (null != trip) {
				if (trip.startTime > track.time) {
					trip.startTime = track.time;
					updateTrip(trip);
				}
			}
		}
		return trackId;
	}

    public long insertTrack(Track track) {
        return trackDBManager.insertTrack(track);
    }

    public int insertTracks(List<Track> tracks) {
        return trackDBManager.insertTracks(tracks);
    }

    public long insertFlight(Flight flight) {
       return journeyDBManager.insertFlight(flight);
    }
	
	public long insertHotel(Hotel hotel) {
		return journeyDBManager.insertHotel(hotel);
	}

	public Hotel queryHotel(Hotel mHotel) {
		return journeyDBManager.findHotel(mHotel);
	}
	
	public boolean updateHotel(Hotel hotel) {
		int count = journeyDBManager.updateHotel(hotel);
		if (1 == count) {
			Trip trip = getCurrentTrip();
			Logger.e("trip.startTime = " + trip.startTime);
			Logger.e("hotel.checkInDate = " + hotel.checkInDate);
			// The start moves only when Utility.isSameDay reports different days and the check-in
			// is earlier; an earlier check-in that it counts as the same day leaves the start
			// unchanged.
			if (!Utility.isSameDay(trip.startTime, hotel.checkInDate)) {
				if (trip.startTime > hotel.checkInDate) {
					trip.startTime = hotel.checkInDate;
					updateTrip(trip);
				}
			}
			return true;
		}
		return false;
	}

    /**
     * Same adjustment as updateHotel, but against the secondary trip, which getSecondaryTrip also
     * makes the cached trip.
     */
    public boolean updateHotelEnd(Hotel hotel) {
        int count = journeyDBManager.updateHotel(hotel);
        if (1 == count) {
            Trip trip = getSecondaryTrip();
            if (!Utility.isSameDay(trip.startTime, hotel.checkInDate)) {
                if (trip.startTime > hotel.checkInDate) {
                    trip.startTime = hotel.checkInDate;
                    updateTrip(trip);
                }
            }
            return true;
        }
        return false;
    }
	
	public boolean insertTrackBatch(List<Track> tracks) {
        return trackDBManager.insertTrackBatch(tracks) >= 1;
	}
	
	public boolean updateTracks(List<Track> tracks) {
		int n = trackDBManager.updateTracks(tracks);
		// True only when every track in the list was updated, e.g. 3 of 4 rows gives false.
		return n == tracks.size();
	}

	public boolean updateTrack(Track track) {
		int n = trackDBManager.updateTrack(track);
		if (1 == n) {
			Trip trip = getCurrentTrip();
            if(null != trip) {
                Logger.e("trip.startTime = " + trip.startTime);
                Logger.e("track.time = " + track.time);
                if (trip.startTime > track.time) {
                    trip.startTime = track.time;
                    updateTrip(trip);
                }
            }
			return true;
		}
		return false;
	}

    public boolean deleteTrack(Track track) {
        int n = trackDBManager.updateTrackByIdAndNetTrip(track);
        return 1 == n;
    }

    public boolean updateTrackFlag(Track track) {
        int n = trackDBManager.updateTrackByNetTrackId(track);
        return 1 == n;
    }

    public boolean updateUploadStateByNetTrack(Track track, long tripId) {
        int n = trackDBManager.updateUploadStateByNetTrack(track, tripId);
        return 1 == n;
    }
	
	/**
	 * Like updateTrack but against the secondary trip; it also returns false when no secondary
	 * trip exists, even though the track row was updated.
	 */
	public boolean updateTripStartTime(Track track) {
		int n = trackDBManager.updateTrack(track);
		if (1 == n) {
			Trip trip = getSecondaryTrip();
			if (null != trip) {
				Logger.e("trip.startTime = " + trip.startTime);
				Logger.e("track.time = " + track.time);
				if (trip.startTime > track.time) {
					trip.startTime = track.time;
					updateTrip(trip);
				}
				return true;
			}
		}
		return false;
	}
	
	public boolean setDataReadyByPhoto(String photo, boolean dataReady) {
		int n = trackDBManager.setDataReadyByPhoto(photo, dataReady);
		return 1 == n;
	}

	/**
	 * The cache takes the passed trip only when exactly one row changed, which is how the
	 * startTime adjustments above reach currentTrip.
	 */
	public boolean updateTrip(Trip trip) {
		int n = tripDBManager.updateTrip(trip);
		if (1 == n) {
			currentTrip = trip;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Falls back to a load only when nothing is cached, so an existing cache, primary or
	 * secondary, is used as is; with no trip at all an empty list comes back.
	 */
	public List<Track> getTracks() {
		if (null == currentTrip) {
			currentTrip = getCurrentTrip();
		}
        if (null == currentTrip) {
            return new ArrayList<Track>();
        }
		return trackDBManager.getTracksByTrip(currentTrip.id);
	}

    public Track getLastTrack() {
        List<Track> lst = getTracks();
        int size = lst.size();
        if (null == lst || 0 == size) {
            return null;
        }
        return lst.get(size - 1);
    }

    /**
     * Linear scan keeping the smallest absolute time difference; strict < keeps the earlier entry
     * on ties, e.g. times 100 and 300 against 200 both differ by 100 and the one at 100 wins. With
     * no tracks it returns null.
     */
    public Track getNearestTrack(long time) {
        Track track = null;
        List<Track> lst = getTracks();
        int size = lst.size();
        if (null != lst && 0 != size) {
            long diff = Math.abs(lst.get(0).time - time);
            track = lst.get(0);
            for (int i = 1; i < size; i++) {
                long tmp = Math.abs(lst.get(i).time - time);
                if (tmp < diff) {
                    track = lst.get(i);
                    diff = tmp;
                }
            }
        }
        return track;
    }

    public Track getNearestTrackWithinLimit(long time) {
        Track track = getNearestTrack(time);
        // Discards the nearest match when it lies more than 600000 away in track.time units.
        if(null != track && Math.abs(track.time - time) > 600000) {
            track = null;
        }
        return track;
    }

    public List<Track> getMainTracks() {
        if (null == currentTrip) {
            currentTrip = getCurrentTrip();
        }
        if (null == currentTrip) {
            return new ArrayList<Track>();
        }
        return trackDBManager.getTracksByTypeAndTrip(1, currentTrip.id);
    }

    public List<Track> getOtherTracksByNetTripType(int id, long netId) {
        return trackDBManager.getOtherTracksByNetTripType(id, netId);
    }
	
	public List<Track> getTracksByTripId(int id) {
		return trackDBManager.getTracksByTypeAndTrip(1, id);
	}
	
	public Track getTrackById(int id) {
		return trackDBManager.getTrackById(id);
	}
	
	public Track getTrackByTime(long time) {
		return trackDBManager.getTrackByNetTrackId(time);
	}

    public Track getTrackByEditId(int localId) {
        return trackDBManager.getTrackByEditId(localId);
    }
	
	public boolean removeTrack(Track track) {

		int n = trackDBManager.deleteTrackById(track.id);
		if (1 == n) {
			if(track.isVideo) {
				if(null != track.mVideoInfo && !TextUtils.isEmpty(track.mVideoInfo.videoId)) {
				}
			}
			if (null == currentTrip) {
				currentTrip = getCurrentTrip();
			}

			// Deleting the track whose photo is the trip cover clears the cover and saves the
			// trip.
			if ((null != currentTrip) && track.photo.equals(currentTrip.cover)) {
				currentTrip.cover = "";
				updateTrip(currentTrip);
			}
			return true;
		}
		return false;
	}

    public void deleteTrackById(int id) {
        trackDBManager.deleteTrackById(id);
    }

    public void deleteTrackByEditId(int editId) {
        trackDBManager.deleteTrackByEditId(editId);
    }

    public void deleteOtherTracksByNetTrip(int tripId, long netId) {
        trackDBManager.deleteOtherTracksByNetTrip(tripId, netId);
    }
	
	public synchronized boolean stopTrip() {
		if (null != currentTrip) {
            int tripId = currentTrip.id;
			int n = tripDBManager.deleteTrip(tripId);
			if (1 == n) {
                // The net id must be read before deleteIdPair removes the pair, because it is then
                // used to delete the tracks stored under the network trip.
                long id = netIdDBManager.getNetId(tripId, 0);
                netIdDBManager.deleteIdPair(tripId, 0);
                trackDBManager.deleteTracksByTrip(tripId);
                trackDBManager.deleteTracksByNetTrip(id);
                Log.e("====nidnid", String.valueOf(id));
				journeyDBManager.deleteHotelsByTripId(tripId);
				journeyDBManager.deleteFlightsByTripId(tripId);
                trackDBManager.deletePois();
				tripDBManager.deleteTrip(tripId);
                // The cache is cleared only after the trip's rows are gone, and the tracking
                // service is then started with mode 0.
                currentTrip = null;
				Intent mIntent = new Intent();
                mIntent.setClass(context, StrackService.class);
                mIntent.putExtra("mode", 0);
                context.startService(mIntent);
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Tears down the secondary trip; unlike stopTrip it calls deleteUploadedTracksByTrip rather
	 * than removing tracks by trip and net id, limits POI removal to this trip, leaves currentTrip
	 * holding the loaded trip, and starts no service.
	 */
	public boolean finishTrip() {
        Trip trip = getSecondaryTrip();
		if (null != trip) {
			int n = tripDBManager.deleteTrip(trip.id);
			if (1 == n) {
                netIdDBManager.deleteIdPair(trip.id, 0);
                trackDBManager.deleteUploadedTracksByTrip(trip.id);
				if (trip.endTime > 0) {
				}
				journeyDBManager.deleteHotelsByTripId(trip.id);
				journeyDBManager.deleteFlightsByTripId(trip.id);
                trackDBManager.deletePoisByTrip(trip.id);
				tripDBManager.deleteTrip(trip.id);
				return true;
			}
		}
		return false;
	}
	
	public boolean updateTripStatus(boolean pending) {
		if (null == currentTrip) {
			currentTrip = getCurrentTrip();
		}
		if (null == currentTrip) {
			return false;
		}
		// Returns true when any row changed; setNeedUploadByTrip reports that as 1.
		int n = trackDBManager.setNeedUploadByTrip(currentTrip.id, pending);
		return 1 == n ? true : false;
	}
	
	public boolean updateFlight(Flight flight) {
		int count = journeyDBManager.updateFlight(flight);
		if (1 == count) {
			Trip trip = getCurrentTrip();
			// With no current trip the flight update still counts as success, since there is no
			// start time to adjust.
			if (null == trip) {
				return true;
			}
			Logger.e("trip.startTime = " + trip.startTime);
			Logger.e("Flight.flightTime = " + flight.flightTime);
			if (trip.startTime > flight.flightTime) {
				trip.startTime = flight.flightTime;
				updateTrip(trip);
			}
			return true;
		}
		return false;
	}

    public boolean updateFlightEnd(Flight flight) {
        int count = journeyDBManager.updateFlight(flight);
        if (1 == count) {
            Trip trip = getSecondaryTrip();
            if (trip.startTime > flight.flightTime) {
                trip.startTime = flight.flightTime;
                updateTrip(trip);
            }
            return true;
        }
        return false;
    }

	public void updateTripFlight(Flight flight) {
		journeyDBManager.updateFlightByFlightId(flight);
	}

	/**
	 * Reads the cached trip without loading it, so currentTrip must be set before the call.
	 */
	public String getTripPhoto() {
		return trackDBManager.getTripCoverPhoto(currentTrip.id);
	}

	public List<Track> getTripTracks() {
		if (null == currentTrip) {
			currentTrip = getCurrentTrip();
		}
		if (null == trackDBManager) {
			trackDBManager = new TrackDBManager(context);
		}
		return trackDBManager.getTracksByUploadState(currentTrip.id, true);
	}

	public List<Track> getTrackListOfTrip(int tripId) {
		if (null == trackDBManager) {
			trackDBManager = new TrackDBManager(context);
		}
		return trackDBManager.getTracksByUploadState(tripId, true);
	}

    public List<Track> getOtherTracksByNetTrip(int tripId, long netId) {
        if (null == trackDBManager) {
            trackDBManager = new TrackDBManager(context);
        }
        return trackDBManager.getOtherTracksByNetTrip(tripId, netId, true);
    }

	/**
	 * Returns null, not an empty list, when no trip can be loaded; getCurrentTrip stores its
	 * result in the cache itself, so the bare call is enough.
	 */
	public List<Track> getUnsyncedTracks() {
        if(null == currentTrip) {
            getCurrentTrip();
        }
        if(null == currentTrip) {
            return null;
        }
		return trackDBManager.getTracksByUploadStateAndType(currentTrip.id, true);
	}

	public List<Track> getNotReadyTracks() {
		List<Track> tracks = new ArrayList<Track>();
		if(null == currentTrip) {
			Logger.e("notready trip is null");
            getCurrentTrip();
		}
		if(null != currentTrip) {
            Logger.e("notready trip.id = " + currentTrip.id);
			tracks = trackDBManager.getTracksNotReadyByTrip(currentTrip.id);
            Logger.e("notready tracks.size = " + tracks.size());
		}
		return tracks;
	}

    public List<Track> getNotReadyTracksOfSecondary() {
        List<Track> tracks = new ArrayList<Track>();
        Trip trip = getSecondaryTrip();
        if (null != trip) {
            Logger.e("notready trip.id = " + trip.id);
            tracks = trackDBManager.getTracksNotReadyByTrip(trip.id);
            Logger.e("notready tracks.size = " + tracks.size());
        }
        return tracks;
    }

	/**
	 * With no trip the result is the immutable list from Collections.emptyList, so callers must
	 * not add to it.
	 */
	public List<Track> getPendingTracks() {
		if(null == currentTrip) {
			Logger.e("notready trip is null");
            getCurrentTrip();
		}
        if(null == currentTrip) {
            return Collections.emptyList();
        }
        return trackDBManager.getTracksWithPhotoByTrip(currentTrip.id);
	}

    public List<Track> getTracksWithPhotoBySourceType(int id, int sourceType) {
        return trackDBManager.getTracksWithPhotoBySourceType(id, sourceType);
    }

    //获取currentTrip中未同步条目的数量
	public int getTrackCount() {
		// A trip flagged needUpload with 3 unuploaded tracks, 5 photo tracks to upload, 2 flights
		// and 1 hotel gives 1 + 3 + 1 + 2 + 1 = 8, since photo tracks add one item however many
		// there are. Reads currentTrip without reloading, so the result is 0 when nothing is
		// cached.
		int unsyncedCount = 0;

        if (null != currentTrip) {
            int tripId = currentTrip.id;

            if (currentTrip.needUpload) {
                unsyncedCount += 1;
            }

            unsyncedCount = unsyncedCount + trackDBManager.countUnuploadedTracks(tripId);

            int trackPhotocount = trackDBManager.countPhotoTracksToUpload(tripId);
            if (trackPhotocount > 0) {
                ++unsyncedCount;
            }
            unsyncedCount = unsyncedCount
                    + journeyDBManager.countFlightsToUpload(tripId)
                    + journeyDBManager.countHotelsToUpload(tripId);
        }

		return unsyncedCount;
	}

    //获取未上传的视频数量
    public int getTrackCountOfCurrentTrip() {
        if(currentTrip != null) {
            return trackDBManager.countUploadableVideos(currentTrip.id);
        } else {
            return 0;
        }
    }

    /**
     * Sums the count looked up by local trip id and the count looked up by network trip id.
     */
    public int countTracksByTrip(int tripId, long netId) {
        return trackDBManager.countUnuploadedTracks(tripId) + trackDBManager.countUnuploadedTracksByNetTrip(netId);
    }

    public int countTrackItems(int tripId, long netId) {
        return trackDBManager.countUploadableItems(tripId) + trackDBManager.countUploadableTracksByNetTrip(netId);
    }

    public List<Flight> getFlightsOfTrip() {
        if (null == currentTrip) {
            currentTrip = getCurrentTrip();
        }
        // The cache is reloaded only when empty and then dereferenced, so these two methods need a
        // loadable trip.
        return journeyDBManager.getFlightsByTripId(currentTrip.id);
    }

    public List<Hotel> getHotelsOfTrip() {
        if (null == currentTrip) {
            currentTrip = getCurrentTrip();
        }
        return journeyDBManager.getHotelsByTripId(currentTrip.id);
    }

	/**
	 * The POI stored under hotel.poiId is deleted too, but only when exactly one hotel row went
	 * away.
	 */
	public boolean deleteHotel(Hotel hotel) {
		int n = journeyDBManager.deleteHotel(hotel.id);
		if (1 == n) {
			trackDBManager.deletePoiById(hotel.poiId);
			return true;
		}
		return false;
	}

    public boolean deleteFlight(Flight flight) {
        int n = journeyDBManager.deleteFlight(flight.id);
        return 1 == n;
    }

    public long insertPoi(NetPoi poi) {
        return trackDBManager.insertPoi(poi);
    }

    /**
     * Computes each POI's distance from (lat, lng), then insertion-sorts the POIs and distances as
     * parallel lists, nearest first; strict > keeps equal distances in stored order. E.g.
     * distances 5, 2, 9 come out as 2, 5, 9.
     */
    public List<NetPoi> getNearbyPois(int id, double lat, double lng) {
        List<NetPoi> lst = trackDBManager.getPoisByCategory(id);
        List<NetPoi> sortedLst = new ArrayList<NetPoi>();
        List<Double> distances = new ArrayList<Double>();

        for(NetPoi poi : lst) {
            distances.add(AMapLocationUtility.distanceBetween(lat, lng, poi.lat, poi.lng));
            sortedLst.add(poi);
        }

        int n = distances.size();
        for(int i = 1; i < n; i++) {
            double key = distances.get(i);
            NetPoi value = sortedLst.get(i);
            int j = i;
            while (j > 0 && distances.get(j - 1) > key) {
                distances.set(j, distances.get(j - 1));
                sortedLst.set(j, sortedLst.get(j - 1));
                j--;
            }
            distances.set(j, key);
            sortedLst.set(j, value);
        }
        return sortedLst;
    }

    public List<NetPoi> getPoisByTrip(int id, String limit) {
        return trackDBManager.getPoisByTrip(id, limit);
    }

    public boolean updatePoi(NetPoi poi) {
        int ret = trackDBManager.updatePoi(poi);
        return 1 == ret;
    }

    public NetPoi getPoi(long poiId) {
        return trackDBManager.getPoiById(poiId);
    }

    public List<Track> getTracksByPoiId(long poiId) {
        return trackDBManager.getTracksByPoiId(poiId);
    }

    public int insertIdPair(long localId, long netId, int type) {
        return netIdDBManager.insertIdPair(localId, netId, type);
    }
}
