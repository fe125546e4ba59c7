/*
 * Sends text lines to Kafka through one shared producer whose settings live in static fields.
 * Callers set the broker address, topics and tuning values, then call init, which copies them into
 * the properties and builds the producer; later setter calls do not change a producer that is
 * already built. Each upload waits a random delay, prefixes the line with a nanosecond timestamp,
 * sends it to a random topic and flushes.
 */
package com.icbc.hsm.journal;

import com.icbc.hsm.properties.hsmPropertiesConstant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class kafkaProducer implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by every caller; filled by initProperties and read only when init builds the
	 * producer.
	 */
	private static Properties props = new Properties();

	private static String kfkIpPort;

	private static String ack = "all";
	private static String batchSize = "37888";
	private static String lingerMS = "0";
	private static String compressionType = "gzip";

	private static ArrayList<String> topicList =  new ArrayList<String>();

	private static KafkaProducer<String, String> producer = null;

	private Logger logger = LoggerFactory.getLogger(kafkaProducer.class);

	static {
		// Points at the default list object itself, not a copy; the setTopicList methods later
		// replace this reference.
		topicList = hsmPropertiesConstant.defaultTopicList;
	}

	private kafkaProducer() {
	}

	public static final kafkaProducer getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * The holder class is initialised on the first getInstance call, so the single instance is
	 * created lazily and only once, under the JVM's class-initialisation locking.
	 */
	private static class InstanceHolder {
		private static final kafkaProducer INSTANCE = new kafkaProducer();
	}

	private static String getRandomTopic() {
		int size = topicList.size();
		// Math.random is in [0,1), so for three topics the product lies in [0,3) and truncates to
		// 0, 1 or 2; an empty list makes get throw.
		int index = (int) (Math.random() * size);
		return topicList.get(index);
	}


	private static void initProperties() {

		// Read only here, so setKfkIpPort must be called before init for the address to take
		// effect.
		props.put("bootstrap.servers", kfkIpPort);
		props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		props.put("value.serializer","org.apache.kafka.common.serialization.StringSerializer");

		props.put("acks", ack);	// kfk 消息发送响应机制
		props.put("batch.size", batchSize);
		props.put("linger.ms", lingerMS);
		props.put("compression.type",compressionType);
		props.put("retries", 100);

		// 以下两个配置为kafka安全机制
		props.put("security.protocol", "SASL_PLAINTEXT");
		props.put("sasl.mechanism", "SCRAM-SHA-512");

		props.put("sasl.jaas.config", "org.apache.kafka.common.security.scram.ScramLoginModule required username=\"<USERNAME>\" password=\"<PASSWORD>\";");

	}

	private static ArrayList<String> parseTopicList(String topicString){
		ArrayList<String>  lists = new ArrayList<String>();
		// No trimming is done: "a, b" gives "a" and " b"; trailing empty parts are dropped by
		// split.
		String[] ss = topicString.split(",");
		for(int i = 0; i < ss.length; i++){
			lists.add(ss[i]);
		}
		return lists;
	}

	public ArrayList<String> getTopicList() {
		return topicList;
	}

	public void init() {
		// Builds the producer only once; a second call keeps the first producer and the settings
		// it was built with.
		if(producer == null){
			initProperties();
			producer = new KafkaProducer<String, String>(props);
		}
	}

	protected void sendToKafka(String data) {
		// 随机休眠，错开发送时间
		int sleepTime = (new Random()).nextInt(2000);
		try{
			Thread.sleep(sleepTime);
		}catch(InterruptedException ie){
			logger.error("KAFKA send thread random sleep exception [{}]",sleepTime);
		}

		StringBuilder sb = new StringBuilder(4096);
		// Example: data "x" becomes "<nanoTime>#x", such as "812345#x".
		sb.append(System.nanoTime()).append("#").append(data);


		if(logger.isDebugEnabled())
			logger.debug("sendToKafka record [{}]", sb.toString());

		try {
			// Kept inside try/finally so the 50 ms pause below runs even when sending throws, for
			// example when init was never called and producer is still null.
			String topic = getRandomTopic();
			// 第二个参数 key 可以为null
			final ProducerRecord<String, String> record = new ProducerRecord<String, String>(topic,null, sb.toString());

			// 发送
			producer.send(record, new Callback() {

				@Override
				public void onCompletion(RecordMetadata metadata, Exception exception) {
					// A send failure reported here is only logged; it does not make upload return
					// false.
					if (exception != null) {
						logger.error("send record to kafka error: ", exception);
						return;
					}
					if (logger.isDebugEnabled())
						logger.debug("topic = [{}] , partition = [{}] , offset = [{}] , key = [{}] , time = [{}] ", new Object[]{metadata.topic() , metadata.partition(), metadata.offset(), metadata.serializedKeySize(), metadata.timestamp()});

				}
			});
			// Waits until the broker has the record, so a program that ends after shutdown loses none.
			producer.flush();
		} finally {
			try{
				Thread.sleep(50);
			}catch(InterruptedException ie){

				logger.info("send data to kafka error [{}],maybe because kafka producer has not init completely",ie);

			}

		}

	}


	protected void setAck(String ack) {
		kafkaProducer.ack = ack;
	}

	protected void setBatchSize(String batchSize) {
		kafkaProducer.batchSize = batchSize;
	}

	public void setKfkIpPort(String ipPort) {
		kafkaProducer.kfkIpPort = ipPort;
	}

	protected void setLingerMS(String lingerMS) {
		kafkaProducer.lingerMS = lingerMS;
	}

	public void setTopicList(String topicString) {
		topicList = parseTopicList(topicString);
	}

	/**
	 * Stores the caller's list itself, so later edits to that list change which topics are chosen.
	 */
	public void setTopicList(ArrayList<String> lists) {
		topicList = lists;
	}

	public boolean upload(String line) {

		try{
			// Any exception thrown while sending, including one from a null producer before init,
			// is logged and turns into false.
			sendToKafka(line);
		}catch(Exception e){
			logger.info("send data to kafka host failed,maybe because kafka producer init not completely yet ");
			return false;
		}
		return true;
	}

	public boolean upload(ArrayList<String> datas) {
		// Every line is attempted; returns false if any line failed.
		boolean allSent = true;
		for(String str : datas){
			if(!this.upload(str)){
				allSent = false;
			}
		}
		return allSent;
	}

}
