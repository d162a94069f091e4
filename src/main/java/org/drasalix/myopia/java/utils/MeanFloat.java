/*
 * Keeps a fixed-length sliding window of floats and returns their arithmetic mean; the constructor
 * fills the window with a start value, and each push adds the newest entry and drops the oldest,
 * so the size never changes.
 */
package org.drasalix.myopia.java.utils;

import java.util.ArrayList;
import java.util.List;

public class MeanFloat {
    private List<Float> list;

    public MeanFloat(int size, float initialValue) {
        list = new ArrayList<>();
        for (int i=0;i<size;i++) {
            list.add(initialValue);
        }
    }

    public void push(float new_element) {
        list.add(new_element);
        list.remove(0);
    }
    public float pushAndGet(float new_element) {
        list.add(new_element);
        list.remove(0);
        return get();
    }
    public float get() {
        float sum = 0;
        for (float v : list) {
            sum += v;
        }
        return sum / list.size();
    }
}
