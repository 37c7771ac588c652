/*
 * Runs one timed measurement cycle on a worker thread and turns the collected samples into radon
 * and thoron activities. It toggles the source power and sleeps through three fixed waits while
 * setting the shared phase, filling and measuring flags. It then fits the samples by least squares
 * as a weighted sum of two binned decay responses, one per decay chain. The two fitted amplitudes
 * become activities, which are rounded, stored in MeasurementState, logged and handed to a
 * ThoronSimulation coroutine. An interrupt during any wait returns at once, skipping the fit and
 * the final power and phase reset.
 */
package app.dose;

import android.util.Log;

import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;

public final class MeasurementRunner implements Runnable {
        public void run() {
            // Every source power change, including the final restore, goes through this shared
            // controller.
            MeasurementState.MeasurementController controller = MeasurementState.controller;

            // Switch the source pin off for 5 s, then back on
            controller.setSourcePower(false);
            // phase is not set before this first wait, so for these 5 s it keeps whatever value
            // the caller gave it.
            try {
                Thread.sleep(5000);
            } catch (Exception ignored) {
                return;
            }
            controller.setSourcePower(true);

            // Phase 3 - waiting 90 s for cell filling
            MeasurementState.filling = true;
            MeasurementState.phase = 3;
            try {
                Thread.sleep(90000);
            } catch (Exception ignored) {
                return;
            }
            controller.setSourcePower(false);
            MeasurementState.measuring = true;

            // Phase 4 - waiting 5 minutes for measurement
            MeasurementState.phase = 4;
            try {
                Thread.sleep(300000);
            } catch (Exception ignored) {
                return;
            }

            // Turn off measurements
            MeasurementState.measuring = false;
            MeasurementState.filling = false;

            // Read once, after both flags are cleared; this count sizes both response vectors and
            // y, so they agree with each other, while the later Counts log reads the live size
            // instead.
            int listSizeOrig = MeasurementState.samples.size();

            // Initialise decay chain and R matrix
            DecayChainSolver decaySolver = new DecayChainSolver(DecayChains.rn222DecayConstants,
                    DecayChains.rn222Types);
            DecayChainSolver decaySolver_220 = new DecayChainSolver(DecayChains.rn220DecayConstants,
                    DecayChains.rn220Types);

            //Prepare R matrix
            List<Double> R = decaySolver.binnedDecay(3, listSizeOrig, 90, CollectionsKt.listOf("a"));
            // Both vectors come from the same arguments, so each has one value per sample and can
            // sit as a row of rMatrix.
            List<Double> R_220 = decaySolver_220.binnedDecay(3, listSizeOrig, 90, CollectionsKt.listOf("a"));

            // Prepare Y_I matrix
            double[] y = new double[listSizeOrig];
            for (int i = 0; i < listSizeOrig; ++i) {
                y[i] = MeasurementState.samples.get(i);
            }

            //Solve equation
            double[][] yRow = {y};
            // Row 0 holds the Rn-222 chain and row 1 the Rn-220 chain; that order decides which
            // amplitude is which further down.
            double[][] rMatrix = {CollectionsKt.toDoubleArray(R), CollectionsKt.toDoubleArray(R_220)};
            double[][] yColumn = DecayChains.transpose(yRow);
            double[][] rTransposed = DecayChains.transpose(rMatrix);

            // With one row per chain, R times its transpose is a 2 by 2 matrix; its inverse times
            // R times y gives the least-squares amplitude pair.
            double[][] normalMatrix = DecayChains.multiply(rMatrix, rTransposed);

            // Invert the product by Gauss-Jordan elimination on [M | I]
            int size = normalMatrix.length;
            // An inverse exists only for a square matrix, so any ragged or non-square product is
            // rejected here.
            for (int row = 0; row < size; row++) {
                if (normalMatrix[row].length != size) {
                    throw new IllegalArgumentException("Not a square matrix");
                }
            }
            double[][] augmented = new double[size][];
            for (int row = 0; row < size; row++) {
                augmented[row] = new double[size * 2];
            }
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < size; col++) {
                    augmented[row][col] = normalMatrix[row][col];
                }
                // The right half starts as the identity, so once the left half has been reduced to
                // the identity, the right half holds the inverse.
                augmented[row][row + size] = 1.0;
            }
            int width = augmented[0].length;
            int pivotRow = 0;
            int pivotCol = 0;
            search:
            while (pivotRow < size && width > pivotCol) {
                do {
                    int candidate = pivotRow;
                    do {
                        if (augmented[candidate][pivotCol] != 0.0) {
                            double[] swap = augmented[candidate];
                            augmented[candidate] = augmented[pivotRow];
                            augmented[pivotRow] = swap;
                            if (augmented[pivotRow][pivotCol] != 0.0) {
                                double pivot = augmented[pivotRow][pivotCol];
                                for (int col = 0; col < width; col++) {
                                    augmented[pivotRow][col] /= pivot;
                                }
                            }
                            for (int row = 0; row < size; row++) {
                                if (row != pivotRow) {
                                    double factor = augmented[row][pivotCol];
                                    for (int col = 0; col < width; col++) {
                                        augmented[row][col] -= augmented[pivotRow][col] * factor;
                                    }
                                }
                            }
                            pivotCol++;
                            pivotRow++;
                            // Restart the outer loop with the next row and column instead of
                            // falling into the candidate increment.
                            continue search;
                        }
                    } while (size != ++candidate);
                } while (width != ++pivotCol);
                break;
            }
            // Copy out the right half; for a 2 by 2 input these are columns 2 and 3 of each
            // augmented row.
            double[][] normalInverse = new double[size][];
            for (int row = 0; row < size; row++) {
                normalInverse[row] = new double[size];
            }
            for (int row = 0; row < size; row++) {
                for (int col = size; col < size * 2; col++) {
                    normalInverse[row][col - size] = augmented[row][col];
                }
            }

            double[][] amplitudes = DecayChains.multiply(DecayChains.multiply(normalInverse, rMatrix), yColumn);

            double[][] amplitudeRow = DecayChains.transpose(amplitudes);
            // Transposing turns the 2 by 1 result into a single row: index 0 is the Rn-222
            // amplitude and index 1 the Rn-220 one, following the row order of rMatrix.
            double alpha222prep = amplitudeRow[0][0];
            double alpha220prep = amplitudeRow[0][1];
            double lambda222first = DecayChains.rn222DecayConstants.get(0);
            double lambda220first = DecayChains.rn220DecayConstants.get(0);

            // Activities in pCi/L and Bq/m3
            Double[] activityOutAlpha222 = {lambda222first * alpha222prep / 0.037 / .3, lambda222first * alpha222prep / 0.0003};
            List<Double> activity222 = CollectionsKt.listOf(activityOutAlpha222);
            Double[] activityOutAlpha220 = {lambda220first * alpha220prep / 0.037 / .3, lambda220first * alpha220prep / 0.0003};
            List<Double> activity220 = CollectionsKt.listOf(activityOutAlpha220);

            // Round the pCi/L value to three, then two, then one decimal
            String rounded = String.format(Locale.US, "%.3f", activity222.get(0));
            // Formatted in Locale.US, since parseDouble reads only a decimal point.
            rounded = String.format(Locale.US, "%.2f", Double.parseDouble(rounded));
            // Each step rounds the previous text, so a carry can ripple: 1.2496 becomes 1.250,
            // then 1.25, then 1.3, where a single %.1f step would give 1.2.
            rounded = String.format(Locale.US, "%.1f", Double.parseDouble(rounded));
            MeasurementState.rn222PCi = Double.parseDouble(rounded);
            // The Bq/m3 value is stored unrounded.
            MeasurementState.rn222Bq = activity222.get(1);

            rounded = String.format(Locale.US, "%.3f", activity220.get(0));
            rounded = String.format(Locale.US, "%.2f", Double.parseDouble(rounded));
            rounded = String.format(Locale.US, "%.1f", Double.parseDouble(rounded));
            MeasurementState.rn220PCi = Double.parseDouble(rounded);
            MeasurementState.rn220Bq = activity220.get(1);

            String logdata = "\n";
            logdata = logdata + DecayChains.formatEstimate(3, (listSizeOrig * 3), 222, alpha222prep, MeasurementState.rn222PCi, MeasurementState.rn222Bq) + "\n";
            String logdata220 = DecayChains.formatEstimate(3, (listSizeOrig * 3), 220, alpha220prep, MeasurementState.rn220PCi, MeasurementState.rn220Bq);

            String LOG_TAG = "ThoronData";
            Log.i(LOG_TAG, logdata);
            Log.i(LOG_TAG, logdata220);
            Log.i(LOG_TAG, "Counts = " + MeasurementState.samples.size());
            Log.i(LOG_TAG, "rn222pCiActivity = " + MeasurementState.rn222PCi);
            Log.i(LOG_TAG, "rn222BqActivity = " + MeasurementState.rn222Bq);
            Log.i(LOG_TAG, "rn220pCiActivity = " + MeasurementState.rn220PCi);
            Log.i(LOG_TAG, "rn220BqActivity = " + MeasurementState.rn220Bq);

            // Hand the fitted results to a background coroutine
            BuildersKt.launch(CoroutineScopeKt.CoroutineScope(DecayChains.dispatcher), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    new ThoronSimulation(alpha222prep, alpha220prep, null));

            // The coroutine runs on DecayChains.dispatcher and is not awaited, so this log, the
            // power restore and the phase reset can happen before it finishes.
            Log.i(LOG_TAG, MeasurementState.samples.toString());
            // These closing steps mirror what reset() does, and are reached only when every wait
            // has run to completion.
            MeasurementState.controller.setSourcePower(true);
            MeasurementState.phase = -1;
            MeasurementState.running = false;
        }

        /**
         * A single shared instance; run keeps no per-run fields, and all its state lives in
         * MeasurementState.
         */
        public static final MeasurementRunner instance = new MeasurementRunner();
    }
