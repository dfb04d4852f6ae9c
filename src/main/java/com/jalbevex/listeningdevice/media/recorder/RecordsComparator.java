/*
 * Orders MicRecords newest first by their getDate value.
 */
package com.jalbevex.listeningdevice.media.recorder;

import com.jalbevex.listeningdevice.models.audio.MicRecord;

import java.util.Comparator;

public class RecordsComparator implements Comparator<MicRecord> {

    @Override
    public int compare(MicRecord left, MicRecord right) {
        // извлекаем данные из записи
        long leftTime = left.getDate();
        long rightTime = right.getDate();

        // Larger dates sort first: with dates 100 and 200 the result is 1, so 200 comes before
        // 100. Comparing instead of subtracting avoids long-to-int overflow.
        if (leftTime < rightTime) {
            return 1;
        } else if (leftTime > rightTime) {
            return -1;
        } else {
            return 0;
        }
    }
}
