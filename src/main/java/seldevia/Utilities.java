/*
 * Finds and repairs short bursts of bad samples in a circular integer buffer by linear prediction.
 * analyzeData copies a stretch around a suspected span into the shared data array. thresholdData
 * fits a Burg predictor to the clean flank and narrows the span to where prediction residuals
 * exceed a scaled sigma. repairData refits predictors on both flanks, and constructRepair predicts
 * across the gap from each side and cross-fades the two estimates. All of these share static work
 * arrays, so calls must not overlap, and setBufferData must run first.
 */
package seldevia;

/**Click detection and repair helpers based on linear prediction.*/
public final class Utilities {
    /**Precomputes the weighting table used for the line-spectral coefficients.*/
    public Utilities() {
        // Fills weta from 0.5 at i=0 rising toward 1 (about 0.931 at i=99); repairData reads this
        // static table at index gap length - 1, so an instance must be built before any repair.
        for (int i = 0; i < MAX_REPAIR; i++)
            weta[i] = 1.0 - 0.5 * Math.exp(-0.02 * i);
        } /* Utilities */

    /**
     * Bounds the predictor order repairData picks; MAX_PRED also caps analyzeData's order and
     * sizes the coefficient arrays.
     */
    private static int MIN_PRED = 40;
    private static int MAX_PRED = 512;
    public static final int MIN_SAMPLE = 256;
    /**
     * 256 + 2*512 = 1280, the longest flank (2*order + 256) either path can request, which sizes
     * wk1 and wk2.
     */
    public static final int MAX_SAMPLE = MIN_SAMPLE + 2 * MAX_PRED;
    public static final int MAX_REPAIR = 2048;
    /**
     * 2048 + 2*1280 = 4608 holds the longest gap plus a full flank on each side.
     */
    public static final int MAX_REPAIR_DATA = MAX_REPAIR + 2 * MAX_SAMPLE;

    private static int tmpinfo[] = new int[2], bufferLength, bufferMask;
    private static double fwdSigma, bckSigma;
    private static double fwdCoeffs[] = new double[MAX_PRED], bckCoeffs[] = new double[MAX_PRED], tmpCoeffs[] = new double[MAX_PRED], data[] = new double[MAX_REPAIR_DATA], fwdData[] = new double[MAX_REPAIR_DATA], bckData[] = new double[MAX_REPAIR_DATA], wk1[] = new double[MAX_SAMPLE],
    wk2[] = new double[MAX_SAMPLE], weta[] = new double[MAX_REPAIR];

    /**
     * Positions are wrapped with "& bufferMask", which acts as modulo, negatives included, only
     * when bLength is a power of two and bMask is bLength - 1.
     */
    public static void setBufferData(int bLength, int bMask) {
        bufferLength = bLength;
        bufferMask = bMask;
    } /* setBufferData */

	/* Fourth-order recursive low-pass step: filter[0..4] hold inputs, filter[5..9] hold outputs. */
    public static int filterStep(int input, int filter[])  { 
        double result;
        // The input history shifts so filter[0] is newest, and the output history shifts before
        // the new output lands in filter[5], so the feedback taps use the four previous outputs.
        filter[4] = filter[3];
        filter[3] = filter[2];
        filter[2] = filter[1];
        filter[1] = filter[0];
        filter[0] = input;
        filter[9] = filter[8];
        filter[8] = filter[7];
        filter[7] = filter[6];
        filter[6] = filter[5];
        // The feed-forward taps sum to 16*0.03224554 = 0.51592864, and 1 minus the feedback taps
        // is 0.51593044, so a constant input settles to almost exactly the same output.
        result =
            .03224554 * (filter[0] + 4 * filter[1] + 6 * filter[2] + 4 * filter[3] + filter[4])
            +   1.265912 * filter[6] + -1.203878 * filter[7] + .5405908 * filter[8] + -.11855344 * filter[9];
        // Rounds half away from zero (2.5 to 3, -2.5 to -3); the stored value is fed back on the
        // next call.
        if (result >= 0.0)
            filter[5] = (int) (result +.5);
        else
            filter[5] = (int) (result -.5); 
        return (filter[5]);
    }  /* filterStep */


    /**
     * On return, buffer positions info[0]..info[1]-1 are the span to replace, possibly empty, and
     * fixedData holds its new values.
     */
    public static void analyzeData(int[] sampleArray, int filterBegin, int filterEnd, int minCoeffs, int minWindow,
                                   double sigmaMult, int info[], int fixedData[]) {
        int step, j, mCoeffs, mSample, nCoeffs, nSamples, offset, window;
        boolean isOK;
        double sigma;

        isOK = true;
        // For example, a span of 30 with minWindow 10 and minCoeffs 40 gives window 10, mCoeffs
        // 40, mSample 336 and nCoeffs 50.
        window = Math.min(Math.max((filterEnd - filterBegin) / 3, minWindow), 3 * minWindow);
        mCoeffs = Math.min(Math.max(filterEnd - filterBegin, minCoeffs), MAX_PRED);
        mSample = 2 * mCoeffs + MIN_SAMPLE;
        offset = mSample;
        nCoeffs = filterEnd - filterBegin + 2 * window;
        nSamples = offset + nCoeffs;
        // data[0] is buffer position filterBegin - mSample - window, so data[mSample] is
        // filterBegin - window; the copy holds 2*mSample + nCoeffs samples (722 in the example): a
        // left flank, the padded span and a right flank.
        step = (filterBegin - mSample - window + bufferLength) & bufferMask;
        /* Transfer data to a temp array of contiguous data. */
        for (j = 0; j < nSamples + mSample; j++) {
            data[j] = sampleArray[step++];
            step &= bufferMask;
        }
        /* Thresholds the data. */
        thresholdData(offset, nCoeffs, mCoeffs, mSample, minWindow, sigmaMult, tmpinfo, filterEnd - filterBegin);
        /* Returns element indices that point to the samples to be replaced. */
        info[0] = filterBegin - window + tmpinfo[0] - offset;
        info[1] = filterEnd + window + tmpinfo[1] - nCoeffs - offset;
        info[2] = 0;
        if (info[1] > info[0]) { /* Repair space exists. */
        	// repairData refills data and the coefficient arrays, so it must follow thresholdData;
        	// its sigma comes back unscaled.
        	sigma = sigmaMult * repairData(sampleArray, info, fixedData);
            step = info[0] & bufferMask;
            /* Check if fitted values are consistent with thresholded data. */
            for (j = 0; j < info[1] - info[0]; j++) {
                if (Math.abs(sampleArray[step++] - fixedData[j]) > sigma) {
                    isOK = false;
                }
                step &= bufferMask;
            }
            if (isOK) { /* No repair needed: drop this span. */
                info[1] = info[0];
            }
        }
    } /* analyzeData */

    private static void thresholdData(int nSample, int nCoeffs, int mCoeffs, int mSample, int window,
                                      double sigmaMult, int info[], int nBad) {
        int expand, j, k, limit;
        double temp;

        // Margin added around detected edges: 1 below 4 bad samples, 2 below 19, 3 below 40,
        // otherwise 4.
        expand = 4;
        if (nBad < 4)
            expand = 1;
        else if (nBad < 19)
            expand = 2;
        else if (nBad < 40)
            expand = 3;
        /* Calculate forward LPC coefficients and error sigma from good samples. */
        fwdSigma = sigmaMult
                * Math.sqrt(generateExcitation(data, nSample - mSample, mSample, mCoeffs, wk1, wk2, fwdCoeffs));
        burgCoeff(mCoeffs, fwdCoeffs);
        /* Test for suspicious leading edge. */
        info[0] = nSample - expand;
        info[1] = nSample + nCoeffs + expand;
        for (k = info[0]; k < info[1]; k++) {
            temp = data[k + expand];
            for (j = 0; j < mCoeffs; j++) {
                temp -= fwdCoeffs[j] * data[k + expand - j - 1];
            }
            if (Math.abs(temp) > fwdSigma) {
                break;
            }
            info[0]++;
        }
        if (info[1] > info[0]) {
            /* Test for suspicious trailing edge. */
            limit = info[0] + expand;
            for (k = limit; k < info[1]; k++) {
                temp = data[k];
                for (j = 0; j < mCoeffs; j++) {
                    temp -= fwdCoeffs[j] * data[k - 1 - j];
                }
                if (Math.abs(temp) < fwdSigma) {
                    break;
                }
                limit++;
            }
            // The right flank starts at nSample + nCoeffs; spans of 10 or fewer reuse the forward
            // model.
            if (nBad > 10) {
                /*
                 * Calculate backward LPC coefficients and error sigma from data to the
                 * right.
                 */
                bckSigma = sigmaMult
                        * Math.sqrt(generateExcitation(data, nCoeffs + nSample, mSample, mCoeffs, wk1, wk2, bckCoeffs));
                burgCoeff(mCoeffs, bckCoeffs);
            } else {
                bckSigma = fwdSigma;
                for (j = 0; j < mCoeffs; j++)
                    bckCoeffs[j] = fwdCoeffs[j];
            }
            if (info[1] > limit) {
                // Each step tests data[k - expand] against a prediction from the mCoeffs samples
                // after it, so info[1] ends expand samples past the last outlier seen from the
                // right, but not below limit.
                for (k = info[1]; k > limit; k--) {
                    temp = data[k - expand];
                    for (j = 0; j < mCoeffs; j++) {
                        temp -= bckCoeffs[j] * data[k - expand + 1 + j];
                    }
                    if (Math.abs(temp) > bckSigma) {
                        break;
                    }
                    info[1]--;
                }
            }
        }
    } /* thresholdData */

    /**
     * Returns the larger unscaled flank sigma; an empty span returns 0 with nothing written, and a
     * single sample becomes the truncated average of its two neighbours, also returning 0.
     */
    public static double repairData(int sampleData[], int info[], int repairData[]) {
        int fwdShift, bckShift, filterSize, limit, egress, ingress, step, step1, j;

        egress = info[0];
        ingress = info[1];
        // For example, a gap of 30 gives order 60 and flanks of 376, with the gap at
        // data[376..405].
        filterSize = Math.min(Math.max(2 * (ingress - egress), MIN_PRED), MAX_PRED);
        limit = 2 * filterSize + MIN_SAMPLE;
        fwdShift = limit;
        bckShift = fwdShift + ingress - egress;
        if (bckShift == fwdShift)
            return (0.0); /* Null set. */
        else if (bckShift == fwdShift + 1) {
            step = (egress - 1) & bufferMask;
            step1 = (ingress) & bufferMask;
            repairData[0] = (sampleData[step] + sampleData[step1]) / 2;
            return (0.0);
        } else {
            step = (egress - limit + bufferLength) & bufferMask;
            /* Transfer the gap and the samples on both sides to contiguous data. */
            for (j = 0; j < 2 * limit + bckShift - fwdShift; j++) {
                data[j] = sampleData[step++];
                step &= bufferMask;
            }
            /*
             * Find LPC coefficients for the data on the left. wk1[] and wk2[] are used for
             * storing forward and backward residuals.
             */
            fwdSigma = Math
                    .sqrt(generateExcitation(data, 0, limit, filterSize - 1, wk1, wk2, tmpCoeffs));
            // The Burg fit has order filterSize - 1; lspCoeff extends it by one order using
            // weta[gap - 1], about 0.51 for a 2-sample gap.
            lspCoeff(filterSize, weta[bckShift - fwdShift - 1], fwdCoeffs);
            /* Find LPC coefficients for the data on the right. */
            if (bckShift - fwdShift - 1 > 10) {
                bckSigma = Math.sqrt(generateExcitation(data, bckShift, limit, filterSize - 1, wk1, wk2, tmpCoeffs));
                lspCoeff(filterSize, weta[bckShift - fwdShift - 1], bckCoeffs);
            } else {
                bckSigma = fwdSigma;
                for (j = 0; j < filterSize; j++)
                    bckCoeffs[j] = fwdCoeffs[j];
            }
            constructRepair(fwdShift, bckShift, filterSize, repairData);
            return Math.max(fwdSigma, bckSigma);
        }
    } /* repairData */

    private static void constructRepair(int egress, int ingress, int filterSize, int fixedData[]) {
        int prev, i, j, k, out = 0;
        double interpolation, weight1, weight2, span, residual, prediction;
        /* Scale factor for the deviation limit; grows with the gap length. */
        double sf = (double) (ingress - egress) / 125;
        sf = (1.0 + sf * sf);

        /* Copy the filterSize samples before the gap and the gap itself into fwdData. */
        prev = egress - filterSize;
        for (j = 0; j < filterSize + ingress - egress; j++)
            fwdData[j] = data[prev + j];
        // Forward prediction across the gap.
        for (j = egress; j < ingress; j++) {
            prediction = 0.0;
            k = j - prev - 1;
            for (i = 0; i < filterSize; i++) {
                prediction += fwdCoeffs[i] * fwdData[k--];
            }
            // Damp large deviations from the prediction.
            residual = fwdData[j - prev] - prediction;
            // With x = sf*residual/sigma, the kept share of the residual is 1/(1+x^8): half at
            // x=1, 1/257 at x=2, so small deviations keep the original and large ones fall back to
            // the prediction.
            interpolation = sf * residual / fwdSigma;
            interpolation *= interpolation;
            interpolation *= interpolation;
            fwdData[j - prev] = prediction + residual / (1.0 + interpolation * interpolation);
        }
        // Backward prediction: bckData holds the gap and the samples after it in reverse order.
        prev = ingress + filterSize - 1;
        for (j = 0; j < filterSize + ingress - egress; j++)
            bckData[j] = data[prev--];

        prev = ingress + filterSize;
        for (j = ingress; j > egress; j--) {
            prediction = 0.0;
            k = prev - j - 1;
            for (i = 0; i < filterSize; i++) {
                prediction += bckCoeffs[i] * bckData[k--];
            }
            // Damp large deviations from the prediction.
            residual = bckData[prev - j] - prediction;
            interpolation = sf * residual / bckSigma;
            interpolation *= interpolation;
            interpolation *= interpolation;
            bckData[prev - j] = prediction + residual / (1.0 + interpolation * interpolation);
        }
        span = ingress - egress + 1;
        // Cross-fade at the center.
        j = filterSize;
        i = ingress - egress + filterSize - 1;
        for (k = egress; k < ingress; k++) {
            // Quadratic cross-fade weights
            interpolation = (k - egress + 1) / span;
            if (interpolation < 0.5) {
                weight1 = 1.0 - 2.0 * interpolation * interpolation;
                weight2 = 1.0 - weight1;
            } else {
                interpolation = 1.0 - interpolation;
                weight2 = 1.0 - 2.0 * interpolation * interpolation;
                weight1 = 1.0 - weight2;
            }
            prediction = weight1 * fwdData[j++] + weight2 * bckData[i--];
            if (prediction >= 0.0)
                fixedData[out++] = (int) (prediction + .5);
            else
                fixedData[out++] = (int) (prediction - .5);
        }
    } /* constructRepair */

    private static void lspCoeff(int m, double eta, double cof[]) {
        // Converts the m-1 reflection coefficients to taps, then makes one further step-up with
        // reflection coefficient -eta, giving order m; m must be at least 1.
        burgCoeff(m - 1, tmpCoeffs);
        for (int i = 0; i < m - 1; i++) {
            cof[i] = tmpCoeffs[i] + (eta * tmpCoeffs[m - i - 2]);
        }
        cof[m - 1] = -eta;
    } /* lspCoeff */

    public static void burgCoeff(int m, double cof[]) {
        int k, i, j, n;
        double wkm[] = new double[m];

        // Step-up recursion: at order k each tap j loses cof[k] times old tap k-1-j, which wkm
        // preserves while cof is overwritten; for k=1, cof[0] becomes cof[0] - cof[1]*cof[0].
        for (k = 1; k < m; k++) {
            for (i = 0; i < k + 1; i++)
                wkm[i] = cof[i];
            j = 0;
            n = k - 1;
            while (j < k)
                cof[j++] -= cof[k] * wkm[n--];
        }
    } /* burgCoeff */

    /**
     * Burg's method: fits n reflection coefficients into cof from wdata[now..now+m-1] and returns
     * the remaining error power; wfwd and wbck need room for m values.
     */
    public static double generateExcitation(double wdata[], int now, int m, int n, double wfwd[], double wbck[],
                                            double cof[]) {
        int i, j, k;
        double denom, pm, pneum, wt1, wt2;

        pm = 0.0;
        j = 1;
        i = now + 1;
        wt2 = wdata[now];
        // pm is the sum of squares of the first m-1 samples, divided by m; wbck[k] holds sample k
        // and wfwd[k+1] sample k+1, pairing neighbours.
        for (k = 0; k < m - 1; k++) {
            wt1 = wt2;
            wt2 = wdata[i++];
            pm += wt1 * wt1;
            wbck[k] = wt1;
            wfwd[j++] = wt2;
        }
        pm /= m;
        for (i = 0; i < n; i++) {
            pneum = 0.0;
            denom = 0.0;
            j = i + 1;
            for (k = 0; k < m - i - 1; k++) {
                wt1 = wbck[k];
                wt2 = wfwd[j++];
                pneum += wt1 * wt2;
                denom += wt1 * wt1 + wt2 * wt2;
            }
            // Since 2|Σbf| ≤ Σ(b²+f²), |cof[i]| ≤ 1 whenever denom is nonzero, so pm never goes
            // negative and the caller's sqrt stays real.
            cof[i] = 2.0 * pneum / denom;
            pm *= 1.0 - cof[i] * cof[i];
            j = i + 1;
            // Both residuals update from their old values; each order has one fewer pair.
            for (k = 0; k < m - i - 1; k++) {
                wt1 = wbck[k];
                wt2 = wfwd[j];
                wbck[k] = wt1 - cof[i] * wt2;
                wfwd[j++] = wt2 - cof[i] * wt1;
            }
        }
        return (pm);
    } /* generateExcitation */

} /* Utilities Class */
