package com.evlabex.indoor.sdk.location;

public interface LocationListener {
	public final static int LOCATE_SUCCESS = 0;
	public final static int LOCATE_NETWORK_ERROR = 1;
	public final static int LOCATE_DEVICE_ERROR = 2;
	public final static int LOCATE_UNKNOWN_ERROR = 255;
	
	void onResult(int result, Location location);
}
