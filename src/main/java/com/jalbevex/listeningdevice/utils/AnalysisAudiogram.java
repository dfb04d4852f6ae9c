/*
 * Grades hearing loss from a raw audiogram. The constructor subtracts the normal threshold for
 * each frequency and flips the result so that loss grows in magnitude. It then averages four
 * frequencies into a mean threshold (MAT) and maps that to a degree index from 0 to 6, which
 * selects the string-array entries and drives validation.
 */
package com.jalbevex.listeningdevice.utils;

import android.content.Context;

import com.jalbevex.listeningdevice.R;

public class AnalysisAudiogram {
    // Mean audiometry threshold per frequency of people
    // without hearing loss
    private static final double[] NORMAL_HT_FREQ_DB = {-64.8, -73.9, -79.95, -81.44, -85.54, -90.0,
            -89.93, -71.6};
    /**
     * Floor for the shifted values, and also the offset added back after subtraction, so a
     * threshold equal to normal lands exactly on it.
     */
    private static final double START_FREQ = -90.0;

    private double mMAT = 0.0;
    private int mDegree = 0;

    public AnalysisAudiogram(double[] rawAudiogram) {
        double[] audiogram = subNormalHTFreq(rawAudiogram);
        audiogram = flipUD(audiogram);
        mMAT = computeMAT(audiogram);
        mDegree = getDegree(mMAT);
    }

    /**
     * Index i reads NORMAL_HT_FREQ_DB[i], so the input must have at most 8 entries; thresholds
     * better than normal clamp to START_FREQ, meaning no negative loss.
     */
    private static double[] subNormalHTFreq(double[] rawAudiogram) {
        double[] audiogram = new double[rawAudiogram.length];

        for (int i = 0; i < audiogram.length; i++) {
            // For example, raw -60 at index 2 gives -60 + 79.95 - 90 = -70.05.
            audiogram[i] = rawAudiogram[i] - NORMAL_HT_FREQ_DB[i] + START_FREQ;
            if (audiogram[i] < START_FREQ) {
                audiogram[i] = START_FREQ;
            }
        }

        return audiogram;
    }

    private double[] flipUD(double[] rawAudiogram) {
        double[] flipAudiogram = new double[rawAudiogram.length];
        for (int i = 0; i < rawAudiogram.length; i++) {
            // Continuing the example, -90 - (-70.05) = -19.95; clamped entries become 0.
            flipAudiogram[i] = START_FREQ - rawAudiogram[i];
        }
        return flipAudiogram;
    }

    private double computeMAT(double[] audiogram) {
        int[] mind = {2, 3, 4, 6};
        // Only indices 2, 3, 4 and 6 are read, so the audiogram needs at least 7 entries.
        double mat = Math.abs(audiogram[mind[0]]) + Math.abs(audiogram[mind[1]])
                + Math.abs(audiogram[mind[2]]) + Math.abs(audiogram[mind[3]]);

        mat = Math.abs(mat / mind.length);

        return mat;
    }

    private int getDegree(double mat) {
        double[] degree = {15.0, 25.0, 40.0, 55.0, 70.0, 90.0, 300.0};
        int[] degreeHL = {0, 1, 2, 3, 4, 5, 6};
        int i;
        // first upper bound that contains the MAT
        for (i = 0; i < degree.length; i++) {
            // For example, MAT 19.95 passes 15.0 and stops at 25.0, giving degree 1; the index is
            // also the row used in both string arrays.
            if(mat <= degree[i]){
                break;
            }
        }

        return degreeHL[i];
    }

    public String getHLDegree(Context context){
        return context.getResources().getStringArray(R.array.degree_hearing_loss)[mDegree];
    }

    public String getHLDescription(Context context){
        return context.getResources().getStringArray(R.array.description_hearing_loss)[mDegree];
    }

    public boolean audiogramValidation(){
        // True only for degree 4 or above, that is, MAT over 55.
        if(mDegree > 3){
            return true;
        } else {
            return false;
        }
    }
}
