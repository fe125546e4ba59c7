package com.icbc.hsmv.crypto.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icbc.hsm.journal.KafkaInfo;
import com.icbc.hsm.journal.kafkaProducer;
import com.icbc.hsm.stat.StatUploadTest;
import com.icbc.hsmv.standin.VerifyHostStub;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.junit.Test;

/**
 * The verify client's statistics upload: InitVerifyService.init with the address of the Kafka broker that
 * .ci/kafka/kafka.sh starts (system property kafka.bootstrap), dynamic codes from the stand-in verify host,
 * and the records that quit() sends read back from the topic.
 */
public class VerifyStatUploadTest {

	private static final String BROKER = System.getProperty("kafka.bootstrap");

	@Test
	public void statisticsOfCallsInSecond59ReachTheTopic() throws Exception {
		VerifyHostStub host = VerifyHostStub.start(0);
		try {
			InitVerifyService.init("VerifyStatUploadTest", "127.0.0.1", host.getPort(), BROKER, "ICBC");
			// the calls and quit() in second 59, where the line of the minute must still go out
			Calendar now = Calendar.getInstance();
			Thread.sleep((119000 - now.get(Calendar.SECOND) * 1000 - now.get(Calendar.MILLISECOND)) % 60000);
			long since = System.currentTimeMillis();
			for (int i = 0; i < 3; i++)
				assertEquals("0000", Baghsm.dynamicVerifyCode(1, 6, "6222020200112233445")[0]);
			InitVerifyService.quit();

			String detail = null;
			String info = null;
			try (KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(StatUploadTest.consumerProperties())) {
				List<TopicPartition> partitions = new ArrayList<TopicPartition>();
				for (String topic : kafkaProducer.getInstance().getTopicList())
					for (PartitionInfo p : consumer.partitionsFor(topic))
						partitions.add(new TopicPartition(topic, p.partition()));
				consumer.assign(partitions);
				consumer.seekToBeginning(partitions);
				long deadline = System.currentTimeMillis() + 30000;
				while ((detail == null || info == null) && System.currentTimeMillis() < deadline) {
					for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500))) {
						// each record is "<send nanoTime>#<data>"
						String data = r.value().split("#", 2)[1];
						if (r.timestamp() >= since && data.contains("&DynamicVerify.generate|"))
							detail = data;
						if (r.timestamp() >= since && data.startsWith("INFO#") && data.contains("monitor config: "))
							info = data;
					}
				}
			}
			// APP_NAME#ip#minute#0<app entries>#1<connection entries>#2; the last of the 60 slots holds the 3 calls
			assertNotNull("no statistics line with the calls", detail);
			assertTrue(detail, detail.matches(".*&DynamicVerify\\.generate\\|[^&#]*\\(3 [^)]* 3 0\\)[&#].*"));
			assertTrue(detail, detail.matches(".*#1&[^#]+\\|.*"));
			// the pool's runtime information, queued at init, names the broker
			assertNotNull("no message record after the calls", info);
			assertTrue(info, info.contains("monitor config: " + BROKER));
		} finally {
			// the other tests init without Kafka
			new KafkaInfo();
			host.close();
		}
	}
}
