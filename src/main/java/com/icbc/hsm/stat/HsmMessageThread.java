/*
 * Runnable that passes either one message or a list of messages to the shared kafkaProducer. It
 * uploads only when kafkaRuntime reports Kafka available and KafkaInfo has an address; otherwise
 * it logs at debug level and drops the data. Each constructor sets one of the two fields, and run
 * checks each field on its own.
 */
package com.icbc.hsm.stat;

import com.icbc.hsm.journal.KafkaInfo;
import com.icbc.hsm.journal.kafkaProducer;
import com.icbc.hsm.journal.kafkaRuntime;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HSM 发送kafka消息
 *
 */
public class HsmMessageThread implements Runnable {
	
	private Logger logger = LoggerFactory.getLogger(HsmMessageThread.class);
	private ArrayList<String> messageList = null;
	private String record = null;
	
	/**
	 * HSM线程构造方法(单条消息)
	 * @param record
	 */
	public HsmMessageThread(String record) {
		this.record = record;
	}

	/**
	 * HSM线程构造方法
	 * @param messageList
	 */
	public HsmMessageThread(ArrayList<String> messageList) {
		this.messageList = messageList ;
	}

	/**
	 *  判断kafka是否可用，HSM发送kafka消息 
	 */
	@Override
	public void run() {
		// A null or empty list is skipped without checking availability.
		if(messageList!=null && messageList.size() >0){
			boolean isKafkaAvailable=kafkaRuntime.isKafkaAvailable();
			if (isKafkaAvailable && KafkaInfo.getkfkIpPort() != null){
			    //存入kafka
			    kafkaProducer.getInstance().upload(messageList);
			}else{
			    logger.debug("kafka run environment is not available");
			}
		}
		
		// Availability is checked again here, separately from the list case above.
		if(record != null){
			boolean isKafkaAvailable=kafkaRuntime.isKafkaAvailable();
			if (isKafkaAvailable && KafkaInfo.getkfkIpPort() != null){
				kafkaProducer.getInstance().upload(record);
			}else{
			    logger.debug("kafka run environment is not available");
			}
		}
	}

}
