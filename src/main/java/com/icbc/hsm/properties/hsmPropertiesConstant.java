/*
 * Holds a static, mutable list of default topics, seeded with one entry when the class loads.
 */
package com.icbc.hsm.properties;

import java.util.ArrayList;

/**
 * Defaults shared by HsmProperties and the Kafka producer.
 */
public class hsmPropertiesConstant {

	/** Kafka topics the statistics go to, until com.icbc.hsm.stat.Kafka_TOPIC_LIST sets others. */
	public static ArrayList<String> defaultTopicList = new ArrayList<String>();

	static {
		// The list is shared and mutable, so anything added to it later changes the default for
		// every reader.
		defaultTopicList.add("hsm_stat");
	}
}
