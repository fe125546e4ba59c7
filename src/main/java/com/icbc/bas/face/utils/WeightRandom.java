/*
 * Picks one key at random with probability proportional to its weight. The weights are summed on
 * every call from the list reference held, so changes made to that list are seen by the next call.
 */
package com.icbc.bas.face.utils;

import android.util.Pair;

import java.util.List;
import java.util.Random;

/**
 * @description: 按权重随机取值，权重越大被取到的概率越大</br>
 */
public class WeightRandom<K> {

    private static final Random RANDOM = new Random();
    private final List<Pair<K, Double>> mWeights;

    public WeightRandom(List<Pair<K, Double>> weights) {
        this.mWeights = weights;
    }

    public K random() {
        double total = 0;
        for (Pair<K, Double> pair : mWeights) {
            total += pair.second;
        }
        // With weights A=1 and B=3 the total is 4; a point of 2.5 drops to 1.5 after A and to -1.5
        // after B, so B is returned.
        double point = RANDOM.nextDouble() * total;
        for (Pair<K, Double> pair : mWeights) {
            point -= pair.second;
            if (point < 0) {
                return pair.first;
            }
        }
        // Reached when no subtraction went below zero, for example through rounding or all-zero
        // weights. The list must not be empty, since its last entry is read here.
        return mWeights.get(mWeights.size() - 1).first;
    }
}
