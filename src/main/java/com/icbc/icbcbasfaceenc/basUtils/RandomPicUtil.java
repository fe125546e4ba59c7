/*
 * Produces a random order of image indices and splits Base64 image strings at a random boundary.
 * It is used through a lazily created shared instance.
 */
package com.icbc.icbcbasfaceenc.basUtils;

import java.lang.reflect.Array;
import java.util.Random;

public class RandomPicUtil {

    private static RandomPicUtil randomPicUtil = null;

    public static RandomPicUtil getInstance() {
        if(randomPicUtil == null) {
            synchronized (RandomPicUtil.class) {
                if(randomPicUtil == null) {
                    randomPicUtil = new RandomPicUtil();
                }
            }
        }
        return randomPicUtil;
    }

    public int[] getImageQue(int count) {
        //①初始化一个count+1个正整数数组
        int index[] = new int[count + 1], len = index.length;

        //②初始化数组元素值全部为-1
        int i = 0;
        while (i < len) {
            index[i] = -1;
            i++;
        }

        //②定义用于随机数生成器
        Random random = new Random();

        //③产生一个随机数x,从0到count-1的整数
        int x = 0, n, j;

        //④如果x已经重复，则重新产生一个x，直到x不同
        n = 0;
        while (n < len) {
            // nextInt(count) yields 0..count-1 and throws for count 0, so count itself is reached
            // only by stepping past a taken value.
            x = random.nextInt(count);
            j = 0;
            do {
                if (index[j] == x) {
                    // On a collision the value steps up by one, wrapping count to 0, and the scan
                    // restarts. For example, with count 3 and 0, 1, 2 taken, x=1 steps to 2 and
                    // then to 3, which is stored.
                    x = (x == count) ? 0 : ++x;
                    // restart the scan from the first element
                    j = -1;
                    continue;
                }

            } while (++j < len);

            index[n++] = x;
        }

        return index;
    }

    public String[][] subPicAndGetLen(int count, String[] allPics) {
        //第一维：count+1个Base64字符串，第二维：第一部分、第二部分及两部分的长度
        String[][] picsings = new String[count+1][4];
        Random random3 = new Random();
        for(int i=0; i<4; i++) {
            // start lies in 10000..19996 and is always a multiple of 4, which keeps both parts on
            // Base64 boundaries. For example, a draw of 100 gives 10400, so a 30000-character
            // string splits into 10400 and 19600 characters.
            int start = 10000+random3.nextInt(2500) * 4;
            if(start > allPics[i].length()) {
                start = allPics[i].length();
            }
            picsings[i][0] = allPics[i].substring(0, start);
            picsings[i][1] = allPics[i].substring(start);
            picsings[i][2] = "" + start;
            picsings[i][3] = "" + (allPics[i].length() - start);
        }
        return picsings;
    }
}
