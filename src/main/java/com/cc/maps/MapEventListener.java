/*
 * Callbacks for the end of a map load, a load error with its code, and status changes carrying a
 * code plus six long parameters.
 */
package com.cc.maps;

public interface MapEventListener {
	void onMapLoadFinished(int exhibitID, int floorID);

	void onMapLoadError(int exhibitID, int errorCode);

	void onMapStatusChange(int statusCode, long param01, long param02,
			long param03, long param04, long param05, long param06);
}
