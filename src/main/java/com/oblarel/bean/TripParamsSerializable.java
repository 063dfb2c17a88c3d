package com.oblarel.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A story save that has not reached the server, kept in the local cache so it can be retried:
 * the trip (as JSON), the spot list to send, the cover's upload key and the photos to upload
 * once the story is saved.
 */
public class TripParamsSerializable implements Serializable {
    public String tripJson;
    public String spotList;
    public String coverPhotoKey;
    public ArrayList<UploadSpotParams> images = new ArrayList<UploadSpotParams>();
}
