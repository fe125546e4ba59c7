/*
 * Checks once, at class load, whether the Kafka producer class can be loaded, and records Java
 * runtime properties in a shared message buffer. The static block runs getVersion; callers then
 * read the outcome through isKafkaAvailable and getRuntimeMessage, and main prints both.
 */
package com.icbc.hsm.journal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class kafkaRuntime {

	private static final double kafkaRequirement = 1.7;
	private static Logger logger = LoggerFactory.getLogger(kafkaRuntime.class);
	private static double javaVersion = 0.0;
	/**
	 * Never cleared, so each extra getVersion call appends the whole property list again.
	 */
	private static StringBuffer runtime_message = new StringBuffer(512);
	/**
	 * Stays false until the class-load check succeeds and is set back to false on any failure.
	 */
	private static boolean kafkaAvailable = false;


	static {
		getVersion();
	}

	/**
	 * 运行环境消息
	 */
	public static String getRuntimeMessage() {
		return runtime_message.toString();
	}

	/**
	 * 收集运行环境信息，并检查kafka包是否可以加载
	 */
	public static void getVersion() {

		try {
			runtime_message.append("java.version : [ ").append(System.getProperty("java.version")).append(" ] \n");
			runtime_message.append("java.vendor  : [ ").append(System.getProperty("java.vendor")).append(" ] \n");
			runtime_message.append("java.specification.version  : [ ").append(System.getProperty("java.specification.version")).append(" ] \n");
			runtime_message.append("java.specification.vendor  : [ ").append(System.getProperty("java.specification.vendor")).append(" ] \n");
			runtime_message.append("java.vm.version  : [ ").append(System.getProperty("java.vm.version")).append(" ] \n");
			runtime_message.append("java.vm.vendor  : [ ").append(System.getProperty("java.vm.vendor")).append(" ] \n");
			runtime_message.append("java.vm.specification.version  : [ ").append(System.getProperty("java.vm.specification.version")).append(" ] \n");
			runtime_message.append("java.vm.specification.vendor  : [ ").append(System.getProperty("java.vm.specification.vendor")).append(" ] \n");

			// 取主版本号和第一个子版本号
			String jdkVersion = System.getProperty("java.version");
			// Keeps the text up to the second dot: "1.8.0_292" gives 1.8 and "11.0.2" gives 11.0.
			// For "17", both indexOf calls return -1, substring(0,-1) throws, the catch appends
			// the message and javaVersion stays 0.0.
			javaVersion = Double.parseDouble(jdkVersion.substring(0, jdkVersion.indexOf(".", jdkVersion.indexOf(".") + 1)));
		} catch (Exception e) {
			runtime_message.append(e.getMessage()).append("\n");
		}

		try {
			// 是否可以加载kafka的相关class
			kafkaRuntime.class.getClassLoader().loadClass("org.apache.kafka.clients.producer.KafkaProducer");
			kafkaAvailable = true;
			logger.debug(runtime_message.toString());

		} catch (ClassNotFoundException cnfe) {
			kafkaAvailable = false;
			runtime_message.append("org.apache.kafka.clients.producer.KafkaProducer not found! \n");
			logger.warn(runtime_message.toString());
		} catch ( UnsupportedClassVersionError ucve){
			kafkaAvailable = false;
			runtime_message.append("java runtime environment not support! [org.apache.kafka.clients.producer.KafkaProducer] \n");
			runtime_message.append(ucve.getMessage());
			logger.error(runtime_message.toString());
		}
		catch (Exception e) {
			kafkaAvailable = false;
			runtime_message.append("kafkaRuntime check error! \n");
			runtime_message.append(e.getMessage());
			logger.error(runtime_message.toString());
		}

	}

	public static boolean isKafkaAvailable() {
		return kafkaAvailable;
	}

	public static void main(String[] args) {
		printVersion();
		System.out.println(kafkaRuntime.isKafkaAvailable());
	}

	public static void printVersion() {
		System.out.println(runtime_message.toString());
	}

}
