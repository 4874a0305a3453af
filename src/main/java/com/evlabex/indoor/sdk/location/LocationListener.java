package com.evlabex.indoor.sdk.location;

public interface LocationListener
{

	/** 定位成功。 */
	static final int LOCATE_SUCCESS = 0;

	/** 强制定位失败。 */
	static final int LOCATE_FORCE_FAILURE = -1;

	public final static int LOCATE_NETWORK_ERROR = 1;
	public final static int LOCATE_DEVICE_ERROR = 2;

	/** 其它未知原因导致的失败。 */
	static final int LOCATE_UNKNOWN_ERROR = -255;

	/**
	 * 定位回调。
	 *
	 * @param status 状态码
	 * @param result 定位结果，当前位置信息
	 */
	void onResult(int status, Location result);
}
