/*
 * Keys ChannelReading objects by channel name; reusing a name replaces the reading, and unknown
 * names return null.
 */
package com.selmeria.peiqiyi.model;

import java.util.HashMap;
import java.util.Map;

public class ReadingMap {
	
	private Map<String, ChannelReading> readings = new HashMap<String, ChannelReading>();
	
	public ChannelReading getReading(String channelName){
		return readings.get(channelName);
	}
	
	public void putReading(String channelName, ChannelReading data){
		readings.put(channelName, data);
	}

}
