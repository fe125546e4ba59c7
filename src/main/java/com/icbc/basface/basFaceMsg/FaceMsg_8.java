/*
 * Builds group 8 in two forms. The first handshake returns the key id from getPubKey joined with
 * the fetched config data. The second concatenates the compare result, splits its bytes into parts
 * of the configured length and encrypts the parts on a pool of worker threads. It then reports the
 * key id followed by every ciphertext through BASFaceMsg8CallBack, on a background thread.
 */
package com.icbc.basface.basFaceMsg;

import android.content.Context;

import com.icbc.basface.SPManager.BASSPUtils;
import com.icbc.basface.basCallback.BASFaceMsg8CallBack;
import com.icbc.basface.encrypt.BASHYHandleHSM;
import com.icbc.basface.logger.Logger;
import com.tencent.could.huiyansdk.entity.PrivateCompareResult;
import com.tencent.could.huiyansdk.entity.PrivateGetConfigResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 报文第8组：密钥id|F-BAS|慧眼数据。第一次拉手为慧眼SDK拉取到的配置；第二次拉手为加密后的刷脸结果
 * (sign|F-BAS-SUB|streamRiskData|F-BAS-SUB|liveData|F-BAS-SUB|extraInfo)，按加密长度分段(0为不分段)，
 * 以最大线程数并发加密，各段密文以"|F-BAS|"连接
 */
public class FaceMsg_8 {

    public String getFaceMsgF_8(Context context, PrivateGetConfigResult result) {
        // getPubKey returns a pair: index 0 is the key id and index 1 is the public key.
        String keyID = BASSPUtils.getInstance().getPubKey(context)[0];
        return keyID + "|F-BAS|" + result.configData;
    }

    public void getFaceMsgS_8(final Context context, PrivateCompareResult result, final BASFaceMsg8CallBack callBack) {
        final BASSPUtils basspUtils = BASSPUtils.getInstance();
        final String keyID = basspUtils.getPubKey(context)[0];
        final String pubKey = basspUtils.getPubKey(context)[1];
        final int flag = basspUtils.getNewEncFlag(context);
        // The separators keep the data non-empty, so partLen below is never zero.
        final byte[] data = (result.getSign() + "|F-BAS-SUB|" + result.getStreamRiskData() + "|F-BAS-SUB|" +
                result.getLiveData() + "|F-BAS-SUB|" + result.getExtraInfo()).getBytes();
        int appEncLen = basspUtils.getAppEncLen(context);
        final int partLen = appEncLen <= 0 ? data.length : appEncLen;
        // Ceiling division: 250 bytes with an encryption length of 100 give 3 parts of 100, 100
        // and 50 bytes. With a length of 0, the whole data is one part.
        final int partNum = (data.length + partLen - 1) / partLen;
        // Uses at least one thread and never more threads than parts.
        final int threadNum = Math.max(1, Math.min(basspUtils.getMaxThreadNum(context), partNum));
        Logger.LOGD("FaceMsg_8 加密长度= " + partLen + ", 分段数= " + partNum + ", 线程数= " + threadNum);

        new Thread(new Runnable() {
            @Override
            public void run() {
                ExecutorService pool = Executors.newFixedThreadPool(threadNum);
                try {
                    List<Callable<String[]>> tasks = new ArrayList<>();
                    for (int i = 0; i < partNum; i++) {
                        final byte[] part = Arrays.copyOfRange(data, i * partLen, Math.min(data.length, (i + 1) * partLen));
                        tasks.add(new Callable<String[]>() {
                            @Override
                            public String[] call() {
                                return new BASHYHandleHSM().encodeData(part, pubKey, flag);
                            }
                        });
                    }
                    StringBuilder msg = new StringBuilder(keyID);
                    // invokeAll waits for every task and returns the futures in task order, so the
                    // ciphertexts join in the original part order even though they were encrypted
                    // concurrently.
                    for (Future<String[]> future : pool.invokeAll(tasks)) {
                        String[] encRes = future.get();
                        // encodeData returns a status and a payload. The first status other than
                        // "1" stops the loop and is reported as is, and the pool is still shut
                        // down in finally.
                        if (!"1".equals(encRes[0])) {
                            callBack.onFail(encRes[0], encRes[1]);
                            return;
                        }
                        msg.append("|F-BAS|").append(encRes[1]);
                    }
                    callBack.onSuccess(msg.toString());
                } catch (Exception e) {
                    callBack.onFail("2005", "加密失败：" + e.getMessage());
                } finally {
                    pool.shutdown();
                }
            }
        }).start();
    }
}
