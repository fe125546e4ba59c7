/*
 * Checks that call statistics recorded by the verify client reach Kafka when the client quits. The
 * test starts a VerifyHostStub, calls InitVerifyService.init against it and the broker, and times
 * three dynamic verify calls and quit() to fall in second 59 of a minute. It then uses
 * StatUploadTest.read to fetch two records from the topic: the per-minute detail line and the
 * pool's info message.
 */
package com.icbc.hsmv.crypto.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icbc.hsm.journal.KafkaInfo;
import com.icbc.hsm.stat.StatUploadTest;
import com.icbc.hsmv.standin.VerifyHostStub;

import java.util.Calendar;

import org.junit.Test;

/**
 * The verify client's statistics upload: InitVerifyService.init with the address of the Kafka broker that
 * .ci/kafka/kafka.sh starts (system property kafka.bootstrap), dynamic codes from the stand-in verify host,
 * and the records that quit() sends read back from the topic.
 */
public class VerifyStatUploadTest {

	/**
	 * Read once when the class loads; the same value is passed to init and later looked for in the
	 * info record.
	 */
	private static final String BROKER = System.getProperty("kafka.bootstrap");

	@Test
	public void statisticsOfCallsInSecond59ReachTheTopic() throws Exception {
		VerifyHostStub host = VerifyHostStub.start(0);
		try {
			// before init: the pool's runtime information goes out at the next minute or at quit()
			long since = System.currentTimeMillis();
			InitVerifyService.init("VerifyStatUploadTest", "127.0.0.1", host.getPort(), BROKER, "ICBC");
			// the calls and quit() in second 59, where the line of the minute must still go out
			Calendar now = Calendar.getInstance();
			// Sleeps until the next second 59: at 12.300 s it sleeps (119000 - 12000 - 300) %
			// 60000 = 46700 ms; at 59.500 s it sleeps 59500 ms, which lands on second 59 of the
			// following minute.
			Thread.sleep((119000 - now.get(Calendar.SECOND) * 1000 - now.get(Calendar.MILLISECOND)) % 60000);
			for (int i = 0; i < 3; i++)
				assertEquals("0000", Baghsm.dynamicVerifyCode(1, 6, "6222020200112233445")[0]);
			InitVerifyService.quit();

			// The first element is the detail line for the operation marker, the second the
			// message record; either is null when nothing matched.
			String[] read = StatUploadTest.read(since, "&DynamicVerify.generate|");
			String detail = read[0];
			String info = read[1];
			// APP_NAME#ip#minute#0<app entries>#1<connection entries>#2; the last of the 60 slots holds the 3 calls
			assertNotNull("no statistics line with the calls", detail);
			// The DynamicVerify.generate entry must hold a parenthesised group that starts with 3
			// and ends with "3 0", and it must end at the next & or #.
			assertTrue(detail, detail.matches(".*&DynamicVerify\\.generate\\|[^&#]*\\(3 [^)]* 3 0\\)[&#].*"));
			// Section 1 must hold at least one entry with a "|" in it.
			assertTrue(detail, detail.matches(".*#1&[^#]+\\|.*"));
			// the pool's runtime information, queued at init, names the broker
			assertNotNull("no message record after the calls", info);
			assertTrue(info, info.contains("monitor config: " + BROKER));
		} finally {
			// the other tests init without Kafka
			new KafkaInfo();
			// Runs even when an assertion fails, so the stub never outlives the test.
			host.close();
		}
	}
}
