/*
 * Tests LXHrvAPI with synthetic minutes of heartbeat intervals that use 1-based arrays with slot 0
 * unused. Each case runs an analysis and then reads the results from the same instance. The tests
 * check band separation and stress, the refusal of series with too many abrupt jumps, in-place
 * correction of an ectopic pair, the histogram layout, and that calling the two steps separately
 * matches the whole analysis. They also check an FFT round trip and the boundaries of the level
 * tables.
 */
package com.example.user.lxhrvapi;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class LXHrvAPITest {

    // one minute of intervals around 800 ms, modulated at 0.25 Hz (HF band) and 0.1 Hz (LF band); HBI[0] unused
    static int[] minute(double hfAmp, double lfAmp) {
        int[] hbi = new int[100];
        int n = 0;
        // t grows by each interval just written, so the loop ends once the intervals sum to at
        // least 60000 ms. At about 800 ms per interval that takes roughly 75 intervals, which fits
        // in 100 slots.
        for (double t = 0; t < 60000; t += hbi[n]) {
            n++;
            hbi[n] = (int) Math.round(800 + hfAmp * Math.sin(2 * Math.PI * 0.25 * t / 1000)
                                           + lfAmp * Math.sin(2 * Math.PI * 0.1 * t / 1000));
        }
        // The array is trimmed to n + 1, so hbi.length - 1 is the interval count.
        return Arrays.copyOf(hbi, n + 1);
    }

    static float[] analyse(LXHrvAPI api, int[] hbi) {
        // Every analysed series must be accepted, with state 1.
        assertEquals(1, api.HRV_Analysis_for_One_Min(hbi, hbi.length - 1));
        float[] result = new float[15];
        api.GetHrvResult(result);
        return result;
    }

    @Test
    public void oneMinuteAnalysisSeparatesHfFromLf() {
        int[] hbi = minute(50, 10);
        float[] r = analyse(new LXHrvAPI(), hbi);
        // An HF amplitude five times the LF amplitude gives more HF power than LF power, an LF
        // ratio below 50 and LF ratio level 0.
        assertTrue(r[3] > r[4]);
        assertTrue(r[5] < 50);
        assertTrue(r[2] >= r[3]);
        assertEquals(hbi.length, r[7], 0);           // MaxNum_HBI + 1 beats in the minute
        assertEquals(0, r[11], 0);                   // LF ratio level
        assertTrue(r[14] >= 1 && r[14] < 50);

        r = analyse(new LXHrvAPI(), minute(10, 50));
        assertTrue(r[4] > r[3]);
        assertTrue(r[5] > 50);
        // With the amplitudes swapped, LF dominates, so the LF ratio reaches the top level, 4, and
        // stress rises above 50.
        assertEquals(4, r[11], 0);
        assertTrue(r[14] > 50 && r[14] <= 99);
    }

    @Test
    public void tooManyAbruptJumpsAreRefused() {
        int[] five = minute(50, 10);
        for (int i = 0; i < 5; i++) {             // each short-long pair makes two jumps over 35 %
            five[8 + 10 * i] = 450;
            five[9 + 10 * i] = 1100;
        }
        // The sixth short-long pair adds more jumps. The default limit accepts five pairs but
        // refuses six, and Set_Fault_HBI_Ref(6) raises the limit so that six pairs pass.
        int[] six = five.clone();
        six[58] = 450;
        six[59] = 1100;
        LXHrvAPI api = new LXHrvAPI();
        assertEquals(1, api.HRV_Analysis_for_One_Min(five, five.length - 1));
        assertEquals(-1, api.HRV_Analysis_for_One_Min(six, six.length - 1));
        api.Set_Fault_HBI_Ref(6);
        assertEquals(1, api.HRV_Analysis_for_One_Min(six, six.length - 1));
    }

    @Test
    public void ectopicPairIsPulledTowardTheAverage() {
        int[] hbi = minute(50, 10);
        hbi[30] = 450;
        hbi[31] = 1100;
        int[] untouched = hbi.clone();
        analyse(new LXHrvAPI(), hbi);
        // The analysis writes the corrected values back into the caller's array, pulling 450 and
        // 1100 to within 60 ms of 800.
        assertTrue(Math.abs(hbi[30] - 800) < 60 && Math.abs(hbi[31] - 800) < 60);

        LXHrvAPI api = new LXHrvAPI();
        // With a correction weight of 0, the array comes back unchanged.
        api.Set_Fault_HBI_CorrectWeight(0);
        int[] same = untouched.clone();
        analyse(api, same);
        assertArrayEquals(untouched, same);
    }

    @Test
    public void histogramHasBinCentresAndSmoothedCounts() {
        int[] hbi = minute(50, 10);
        LXHrvAPI api = new LXHrvAPI();
        analyse(api, hbi);
        float[] x = new float[226], y = new float[226];
        api.GetHistogram(x, y);
        int total = 0;
        for (int i = 1; i <= 225; i++) {
            // Bin centres are 196 + 8 * i ms: bin 1 is 204 and bin 225 is 1996.
            assertEquals(196 + 8 * i, x[i], 0);
            if (y[i] > 0) assertTrue(x[i] > 700 && x[i] < 900);
            total += y[i];
        }
        // The smoothed counts sum to no more than the number of intervals.
        assertTrue(total > 0 && total <= hbi.length - 1);
    }

    @Test
    public void stepsCalledDirectlyGiveTheSameResults() {
        int[] hbi = minute(50, 10);
        LXHrvAPI whole = new LXHrvAPI(), steps = new LXHrvAPI();
        // A clone is passed because the analysis may rewrite the array in place.
        float[] expected = analyse(whole, hbi.clone());
        // Running the frequency step and then the histogram step on one instance gives the same
        // fourteen results as the whole analysis.
        steps.HRV_FrequencyAnalysis(hbi, hbi.length - 1, 60);
        steps.Histo_HRVIndex(hbi, hbi.length - 1);
        float[] actual = new float[15];
        steps.GetHrvResult(actual);
        assertArrayEquals(expected, actual, 0);
    }

    @Test
    public void fftPutsACosineInItsOwnBinAndInverts() {
        int n = 64, k = 5;
        float[] re = new float[n + 1], im = new float[n + 1];
        for (int i = 1; i <= n; i++) {       // cosine with its sine as imaginary part: one bin, k + 1
            re[i] = (float) Math.cos(2 * Math.PI * k * (i - 1) / n);
            im[i] = (float) Math.sin(2 * Math.PI * k * (i - 1) / n);
        }
        float[] originalRe = re.clone(), originalIm = im.clone();
        LXHrvAPI api = new LXHrvAPI();
        // A positive n gives the forward transform and a negative n the inverse. The inverse is
        // unscaled, so values are divided by n to compare.
        api.fft(re, im, n);
        for (int i = 1; i <= n; i++) assertEquals(i == k + 1 ? n : 0, Math.hypot(re[i], im[i]), 0.05);
        api.fft(re, im, -n);
        for (int i = 1; i <= n; i++) {
            assertEquals(originalRe[i], re[i] / n, 1e-3);
            assertEquals(originalIm[i], im[i] / n, 1e-3);
        }
    }

    @Test
    public void levelBoundariesAndStressClamp() {
        LXHrvAPI api = new LXHrvAPI();
        float[] r = new float[15];
        int[] flat = new int[100];
        Arrays.fill(flat, 800);
        // Each pair is {interval count, BPM level}. The levels change at 55, 64, 82 and 90.
        int[][] bpmLevels = {{54, 0}, {55, 1}, {63, 1}, {64, 2}, {81, 2}, {82, 3}, {89, 3}, {90, 4}};
        for (int[] c : bpmLevels) {
            api.Histo_HRVIndex(flat, c[0]);
            api.GetHrvResult(r);
            assertEquals("intervals " + c[0], c[1], r[13], 0);
        }
        // nine intervals in each of m adjacent 8 ms bins {m, HRV index, level}: 1-2-3-2-1 smoothing gives 100 * m from m = 5
        int[][] indexLevels = {{1, 300, 0}, {2, 360, 1}, {6, 600, 1}, {7, 700, 2}, {11, 1100, 2}, {12, 1200, 3}, {14, 1400, 3}, {15, 1500, 4}};
        for (int[] c : indexLevels) {
            int[] hbi = new int[9 * c[0] + 1];
            // Integer division puts nine equal values in each 8 ms bin. For m = 2, that is nine
            // values of 604 followed by nine values of 612.
            for (int i = 1; i < hbi.length; i++) hbi[i] = 604 + 8 * ((i - 1) / 9);
            api.Histo_HRVIndex(hbi, hbi.length - 1);
            api.GetHrvResult(r);
            // The HRV index is reported as the index divided by 100.
            assertEquals(c[1] / 100f, r[6], 1e-4);
            assertEquals("bins " + c[0], c[2], r[12], 0);
        }
        // Stress is clamped at both ends, to 1 for a strongly HF-dominant minute and to 99 for a
        // purely LF minute.
        assertEquals(1, analyse(new LXHrvAPI(), minute(100, 1))[14], 0);
        assertEquals(99, analyse(new LXHrvAPI(), minute(0, 80))[14], 0);
    }
}
