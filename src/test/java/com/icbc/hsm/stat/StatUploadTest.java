/*
 * Tests the statistics upload end to end. InitHsmService.init gets the StandinHsm port and the
 * broker, two HSM calls are made, and shutdown flushes the minute's statistics. read then collects
 * the records back from every topic kafkaProducer lists. A second test drives StatRecordGroup
 * directly, with timestamps that cross an hour. read and consumerProperties share BROKER, and read
 * is public static.
 */
package com.icbc.hsm.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.api.HsmOthers;
import com.icbc.hsm.crypto.application.InitHsmService;
import com.icbc.hsm.journal.KafkaInfo;
import com.icbc.hsm.journal.kafkaProducer;
import com.icbc.hsm.standin.StandinHsm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.Test;

/**
 * The statistics upload: InitHsmService.init with the address of the Kafka broker that .ci/kafka/kafka.sh
 * starts (system property kafka.bootstrap, set in project/pom.xml), HSM calls against the stand-in HSM,
 * and the records that the shutdown sends read back from the topic.
 */
public class StatUploadTest {

	/**
	 * Read once when the class loads. Both init and the consumer connect to this address.
	 */
	private static final String BROKER = System.getProperty("kafka.bootstrap");

	@Test
	public void statisticsOfTheCallsReachTheTopic() throws Exception {
		// the shutdown sends the statistics of the current minute: keep the calls and the shutdown in one minute
		int second = Calendar.getInstance().get(Calendar.SECOND);
		// Near the end of a minute the test waits until just past the next minute starts. At
		// second 50 it sleeps (61 - 50) * 1000 = 11000 ms, reaching second 1, which leaves most of
		// the minute for the calls and shutdown.
		if (second > 45)
			Thread.sleep((61 - second) * 1000L);
		// init receives hsm.getPort() rather than the 0 given to the constructor.
		StandinHsm hsm = new StandinHsm(0).start();
		try {
			InitHsmService.init("StatUploadTest", "127.0.0.1", hsm.getPort(), BROKER);
			// init sends the statistics held so far, after a random wait of up to 2 s: let that record pass
			Thread.sleep(2100);
			// Taken after the init record's wait. read drops records whose timestamp is earlier
			// than this, so the init-time statistics record cannot match.
			long since = System.currentTimeMillis();
			// The first element of each reply is the return code, and "0000" means success.
			assertEquals("0000", new HsmOthers().queryVersion()[0]);
			assertEquals("0000", new HsmDESAPIs().generateRandomData("0010")[0]);
			InitHsmService.shutdown();

			String[] read = read(since, "#2&");
			String detail = read[0];
			String info = read[1];
			// APP_NAME#ip#minute#0<app entries>#1<connection entries>#2<HSM command entries>
			assertNotNull("no statistics record after the calls", detail);
			// hsmPart runs from the first "#2&" to the end, which covers the HSM command entries.
			String hsmPart = detail.substring(detail.indexOf("#2&"));
			assertTrue(detail, hsmPart.contains("&HSM_VER|") && hsmPart.contains("&DES_RNG|"));
			// The connection section must be non-empty: "#1&", then at least one character that is
			// not '#', then a '|'.
			assertTrue(detail, detail.matches(".*#1&[^#]+\\|.*"));
			// a busy second of DES_RNG: (count max min avg avgSize passed failed), times in ms; every request
			// is 43 bytes (32 header, "DES_RNG", "0010")
			String rng = hsmPart.substring(hsmPart.indexOf("&DES_RNG|")).split("&")[1];
			// The groups are: 1 count, 2 max, 3 min, 4 avg, 5 avgSize, 6 passed, 7 failed. find
			// takes the first slot in the DES_RNG entry.
			Matcher slot = Pattern.compile("\\((\\d+) ([\\d.]+) ([\\d.]+) ([\\d.]+) (\\d+) (\\d+) (\\d+)\\)").matcher(rng);
			assertTrue(rng, slot.find());
			double max = Double.parseDouble(slot.group(2)), min = Double.parseDouble(slot.group(3));
			double avg = Double.parseDouble(slot.group(4));
			// min > 0 rules out a call whose time was recorded as zero. The ordering check ties
			// the three figures to one another.
			assertTrue(rng, min > 0 && min <= avg && avg <= max);
			// avgSize is compared as text, so a value such as "43.0" would fail.
			assertEquals(rng, "43", slot.group(5));
			// the pool's runtime information, queued at init, names the broker
			assertNotNull("no message record after the calls", info);
			assertTrue(info, info.contains("monitor config: " + BROKER));
		} finally {
			// the other tests init without Kafka
			new KafkaInfo();
			hsm.stop();
		}
	}

	/** The calls of the minute before the hour stay countable in the first minute of the hour. */
	@Test
	public void previousMinuteKeptOverTheHour() {
		// A group for HSM API statistics of the DES_RNG command, with no broker or thread
		// involved.
		StatRecordGroup group = new StatRecordGroup(StatService.TYPE_API_HSM.intValue(), "DES_RNG");
		Calendar at = Calendar.getInstance();
		at.set(2026, Calendar.JANUARY, 5, 9, 55, 10);
		// Six successful calls are inserted one minute apart, 09:55:10 through 10:00:10. Each has
		// the same duration and a size of 43, so every minute holds exactly one call.
		for (int i = 0; i < 6; i++) {
			group.insertPerformance(1000000L, 43, true, at.getTimeInMillis());
			at.add(Calendar.MINUTE, 1);
		}
		// 10:00:30: the statistics thread reads the minute 09:59
		at.add(Calendar.MINUTE, -1);
		at.set(Calendar.SECOND, 30);
		StatRecord previous = group.fetchStatRecord(at.getTimeInMillis());
		assertNotNull(previous);
		// One call was inserted at 09:59:10, so the fetched minute must count exactly one.
		assertEquals(1, previous.getAllTpsTest());
	}

	/**
	 * From the topics, the records sent since then: the last statistics line containing mark and the
	 * pool's INFO message ("monitor config: "), null where none came within 30 s.
	 */
	public static String[] read(long since, String mark) {
		String detail = null;
		String info = null;
		// try-with-resources closes the consumer even when the deadline passes or poll throws.
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(consumerProperties())) {
			List<TopicPartition> partitions = new ArrayList<TopicPartition>();
			// Partitions are assigned directly instead of joining a consumer group, so no group id
			// is needed and no committed offsets interfere.
			for (String topic : kafkaProducer.getInstance().getTopicList())
				for (PartitionInfo p : consumer.partitionsFor(topic))
					partitions.add(new TopicPartition(topic, p.partition()));
			consumer.assign(partitions);
			// Reading starts from the beginning, so records sent before the consumer connected are
			// still seen. The since filter then drops older runs.
			consumer.seekToBeginning(partitions);
			long deadline = System.currentTimeMillis() + 30000;
			// The loop stops when both records are found or after 30 s. A later record that
			// contains mark replaces detail, so the last one seen wins.
			while ((detail == null || info == null) && System.currentTimeMillis() < deadline) {
				for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500))) {
					if (r.timestamp() < since)
						continue;
					// each record is "<send nanoTime>#<data>"
					String data = r.value().split("#", 2)[1];
					if (data.contains(mark))
						detail = data;
					if (data.startsWith("INFO#") && data.contains("monitor config: "))
						info = data;
				}
			}
		}
		return new String[] {detail, info};
	}

	/**
	 * The consumer reads with String deserializers and logs in over SASL the same way the producer
	 * does.
	 */
	private static Properties consumerProperties() {
		Properties props = new Properties();
		props.put("bootstrap.servers", BROKER);
		props.put("key.deserializer", StringDeserializer.class.getName());
		props.put("value.deserializer", StringDeserializer.class.getName());
		// the login that kafkaProducer uses, and the broker's SCRAM user
		props.put("security.protocol", "SASL_PLAINTEXT");
		props.put("sasl.mechanism", "SCRAM-SHA-512");
		props.put("sasl.jaas.config", "org.apache.kafka.common.security.scram.ScramLoginModule required username=\"<USERNAME>\" password=\"<PASSWORD>\";");
		return props;
	}
}
