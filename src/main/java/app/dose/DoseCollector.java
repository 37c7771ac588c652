/*
 * Turns detector pulse samples into radon and thoron decay-chain estimates, short and long moving
 * windows, and per-period totals, and writes live-graph points to the database. addSample is the
 * method that advances this state: it steps the chains every third element, writes the residual
 * radon value and the step's counts into the ring buffers, and closes a period at fifteen
 * elements. toJson, averageDose and windowDose read that state (toJson also sets lastAverage), and
 * reset clears it for a new session.
 */
package app.dose;

import android.util.Log;

import java.util.Arrays;
import java.util.Calendar;

import androidx.sqlite.db.SupportSQLiteStatement;

import app.export.ActiveSession;
import app.export.DetectorSettings;
import app.data.DataSetDao;
import app.data.DataSetStructDao;
import app.data.DataSetStruct;
import app.globals.AppGlobals;
import nu.obtalix.RadonSniffer.MainActivity;
import nu.obtalix.RadonSniffer.room.AppDatabase;

import org.json.JSONObject;

import androidx.room.RoomDatabase;
import kotlin.concurrent.ThreadsKt;

public class DoseCollector {

    /**
     * Shared settings singleton; units, conversion factors and feature flags are read from it each
     * time a method runs.
     */
    public DetectorSettings settings = DetectorSettings.INSTANCE;

    /**
     * Moving average for short measurements.
     */
    public double[] shortDoseRing = new double[5];

    /**
     * Moving average for long measurements.
     */
    public double[] longDoseRing = new double[100];

    /**
     * Window of raw count values for short measurements.
     */
    public double[] shortCountRing = new double[5];

    /**
     * Window of raw count values for long measurements.
     */
    public double[] longCountRing = new double[100];

    /**
     * ticks is only cleared in reset here; shortIndex and longIndex are the next slots written in
     * the short and long rings and wrap to 0 at the ring length.
     */
    public long ticks = 0;
    public int shortIndex = 0;
    public int longIndex = 0;

    public double lastAverage = 0;

    //Counts
    /**
     * Counts of the last sample.
     */
    public long comingCounts;

    /**
     * Total count in the current measurement session.
     */
    public long totalCounts;

    /**
     * Counts since last average.
     */
    public long pendingCounts = 0;

    /**
     * Counts since the last 15-element period.
     */
    public long windowCounts = 0;

    /**
     * Base counts the detector reported, which a check-in's counts are measured against.
     */
    public long count = 0;

    /**
     * Dose rate in the user's units, set on each low-power tick.
     */
    public double doseRate = 0;

    /**
     * Samples collected until next average
     */
    public int elementCount = 0;

    /**
     * Number of completed 15-element periods.
     */
    public double sampleCount = 0;

    public AppGlobals globals = AppGlobals.INSTANCE;

    /**
     * Radon chain measurements
     */
    public ChainState radonState = new ChainState();

    /**
     * Thoron chain measurements
     */
    public ChainState thoronState = new ChainState();

    /**
     * Thoron sanity accumulators: sumSquares holds the sum of pendingCounts over chain steps and
     * runningSum the sum of radon residuals; both clear whenever runningSum turns positive.
     */
    public double sumSquares = 0;
    public double runningSum = 0;

    /**
     * Per-period totals of the short dose sum and of windowCounts, divided by sampleCount in
     * windowDose cases 3 and 6.
     */
    public double accumulatedSum = 0;
    public double accumulatedCounts = 0;

    /**
     * Chain stages: alpha, beta and gamma are modeled daughter levels and radon is the residual;
     * for thoron only beta and gamma are stepped in addSample.
     */
    public class ChainState {
        public double alpha;
        public double beta;
        public double gamma;
        public double radon;
    }


    /**
     * Constructing the recorder opens the graph database, so creating a DoseCollector has that
     * side effect.
     */
    public GraphRecorder graph = new GraphRecorder();

    /**
     * Get a string of JSON data containing the counts, dose averages and chain values.
     * @return String in JSON format
     */
    public String toJson() {
        // JSON keys map windowDose codes as avg1=1, avg2=7, accumulatedAvg=3, avg10=4, avg20=8,
        // avg30=6.
        int unit = settings.units;

        double lastCount = windowDose(1);
        double average = windowDose(7);
        double accumulatedAverage = windowDose(3);
        double lastMinuteAverage = windowDose(4);
        double lastTenMinuteAverage = windowDose(8);
        double last60MinuteAverage = windowDose(6);

        double accCounts = this.totalCounts;
        double currentCounts = this.comingCounts;

        // lastAverage keeps the long dose window value from the latest call.
        lastAverage = average;

        String msg = "";

        JSONObject json = new JSONObject();

        try {
            // store avg and table values as JSON
            json.put("totalCounts", String.valueOf(accCounts));

            Log.i("CollectedData", "accCounts: " + accCounts);

            json.put("comingCounts", String.valueOf(currentCounts));

            // Dose values
            json.put("avg1", String.valueOf(lastCount));
            json.put("avg2", String.valueOf(average));
            json.put("accumulatedAvg", String.valueOf(accumulatedAverage));
            json.put("avg10", String.valueOf(lastMinuteAverage));
            json.put("avg20", String.valueOf(lastTenMinuteAverage));
            json.put("avg30", String.valueOf(last60MinuteAverage));

            // uSvDose repeats the short dose window value also sent as avg1.
            json.put("uSvDose", String.valueOf(lastCount));

            // Units with no UnitConverter entry fall back to two decimals.
            json.put("format", UnitConverter.units.containsKey(unit) ? UnitConverter.units.get(unit).label : "%.2f");

            json.put("BqmFormat", "%.0f");
            json.put("pCiFormat", "%.1f");

            // Radon and thoron chain values
            json.put("Rn", String.valueOf(radonState.radon));
            json.put("RaA", String.valueOf(radonState.alpha));
            json.put("RaB", String.valueOf(radonState.beta));
            json.put("RaC", String.valueOf(radonState.gamma));

            json.put("ThA", String.valueOf(thoronState.alpha));
            json.put("ThB", String.valueOf(thoronState.beta));
            json.put("ThC", String.valueOf(thoronState.gamma));

            msg = json.toString();

        } catch (Exception e) {
            Log.d("CollectedData", "Could not store values as JSON");
        }

        // Empty when any put failed, since msg is only set after every key is added.
        return msg;
    }

    /**
     * Add sample data to internal storage.
     *
     * @param counts Number of pulses.
     * @param samplePeriod Duration of the sample, rounded to a number of elements.
     */
    public void addSample(double counts, double samplePeriod) {
        // comingCounts keeps only the latest sample, truncated to a whole number, while
        // totalCounts keeps growing until reset.
        comingCounts = (long) counts;

        if (globals.trackSessionCounts)
            globals.sessionCounts += counts;

        totalCounts += counts;

        // With the thoron test on, every sample posts two UI updates to the main thread.
        if (settings.enableThoronTest) {
            MainActivity.instance.runOnUiThread(ThoronDisplayUpdater.instance);
            MainActivity.instance.runOnUiThread(new CountdownTicker(System.currentTimeMillis()));
        }

        // The period is rounded to whole elements and made at least 1, so a 0.4 sample still
        // counts as one element and writes one ring slot per ring.
        int rawTotal = (int) Math.round(samplePeriod);

        if (rawTotal == 0)
            rawTotal = 1;

        // A sample that reaches or passes a multiple of 3 steps the chains, and one that reaches or
        // passes 15 (say 14 plus 2 giving 16) closes the period.
        int samplesTaken = elementCount + rawTotal;

        elementCount = samplesTaken;
        pendingCounts += counts;
        windowCounts += counts;

        // Pending coefficients are added to the chain stages once; clearing the flag keeps the
        // next sample from adding them again.
        if(MeasurementState.active){
            radonState.alpha += MeasurementState.rn222Coeffs.alpha;
            radonState.beta += MeasurementState.rn222Coeffs.beta;
            radonState.gamma += MeasurementState.rn222Coeffs.gamma;
            thoronState.beta += MeasurementState.leftCoeffs.beta;
            thoronState.gamma += MeasurementState.leftCoeffs.gamma;

            MeasurementState.active = false;
        }


        // Integer division counts multiples of 3 passed: going from 14 to 16 gives 16/3=5 against
        // 14/3=4, so the chains step, and they step only once even if the sample spans several
        // multiples.
        if (samplesTaken / 3 > (samplesTaken - rawTotal) / 3) {
            // Step the radon and thoron decay chains every third element

           if(settings.enableThoronTest && MeasurementState.filling)
                radonState.alpha += 0.01118 * radonState.alpha;
            else
               radonState.alpha += (radonState.radon - radonState.alpha) * 0.01118;

            // Stages update in chain order, so beta moves toward the alpha just computed and gamma
            // toward the new beta, each by a fixed fraction of its gap per step.
            radonState.beta += (radonState.alpha - radonState.beta) * 0.001293;
            radonState.gamma += (radonState.beta - radonState.gamma) * 0.001759;

            // thoronState.alpha is not changed in this method, so the thoron stages follow
            // whatever value it holds.
            thoronState.beta += (thoronState.alpha - thoronState.beta) * 0.0000542878431;
            thoronState.gamma += (thoronState.beta - thoronState.gamma) * 0.000572375872;

            // The residual can be negative; for example 40 pending counts with alpha 12, radon
            // gamma 8 and thoron gamma 5 give 15.
            radonState.radon = pendingCounts - radonState.alpha - radonState.gamma - thoronState.gamma;

            Log.i("CollectedData", "TEST1237: " +
                    radonState.radon + "," + radonState.alpha + "," + radonState.beta + "," + radonState.gamma + "," +
                    thoronState.alpha + "," + thoronState.beta + "," + thoronState.gamma);

            // Example with threshold 10, sumSquares 100 and runningSum −25: the bound is −20,
            // error is −5, alpha drops by 5, thoron beta rises by about 0.024 and runningSum
            // returns to −20.
            if (settings.enableThoronSanity) {
                sumSquares += pendingCounts;
                runningSum += radonState.radon;

                if (runningSum > 0) {
                    runningSum = 0;
                    sumSquares = 0;
                }

                int threshold = settings.thoronSanityThreshold;

                //threshold = negative threshold specified by user as an optional setting
                //sumSquares = sum of sample counts
                if (runningSum < -1 * threshold - Math.sqrt(sumSquares)) {

                    //on a large negative reading with little noise, move the excess back into the chain
                    double error = runningSum + threshold + Math.sqrt(sumSquares);

                    //correct the beta channel with the excess
                    double errorCorrection = error * 0.004855799919499105;

                    // The correction comes after radon was computed, so it shapes the next step
                    // rather than the value stored in the rings below.
                    thoronState.beta -= errorCorrection;
                    radonState.alpha += error;
                    runningSum -= error;

                    sumSquares -= pendingCounts;
                }
            }

            // Each element the sample spans gets its own slot with the same values, so a
            // three-element sample fills three slots; dose and count rings share an index and stay
            // aligned.
            for (int i = 1; i <= rawTotal; i++) {
                shortDoseRing[shortIndex] = radonState.radon;
                shortCountRing[shortIndex] = pendingCounts;
                shortIndex++;

                if (shortIndex == shortDoseRing.length)
                    shortIndex = 0;
            }

            for (int i = 1; i <= rawTotal; i++) {
                longDoseRing[longIndex] = radonState.radon;
                longCountRing[longIndex] = pendingCounts;
                longIndex++;

                if (longIndex == longDoseRing.length)
                    longIndex = 0;
            }

            // The int cast truncates toward zero, so 2.7 is stored as 2 and −2.7 as −2.
            if(settings.enableThoronTest && MeasurementState.measuring) {
                MeasurementState.samples.add((int) radonState.radon);
                Log.d("@dev", "3s count added = " + radonState.radon);
            }

            // Counts from samples that step no chain stay pending and go into the next step's
            // residual.
            pendingCounts = 0;
        }

        // Both short sums are taken on every sample, not only at steps, and feed the graph values
        // and the log line.
        double shortSum = 0;

        for (double a : shortDoseRing) {
            shortSum += a;
        }

        double shortSumRaw = 0;

        for (double a : shortCountRing) {
            shortSumRaw += a;
        }

        // A period closes at 15 or more elements and elementCount returns to 0, so an excess such
        // as the 16th element is not carried into the next period.
        if ((elementCount >= 15)) {
            if (globals.connected || MainActivity.cancelEnabled) {
                GraphRecorder recorder = graph;
                double conversion = settings.detectorConversion;
                // With conversion 0.01 and shortSum 50, dumbValue is 0.01×20×50 = 10; smartValue
                // uses the short count sum and divides by 3.
                double dumbValue = conversion * 20.0 * shortSum;
                double smartValue = conversion * 20.0 * shortSumRaw / 3.0;

                if (recorder.settings.enableLiveGraph) {
                    Calendar calendar = Calendar.getInstance();
                    // Seconds since the epoch, narrowed to int.
                    int now = (int) (calendar.getTimeInMillis() / 1000);

                    recorder.dumbCount++;
                    recorder.dumbTotal += dumbValue;
                    recorder.smartTotal += smartValue;

                    Log.d("GraphData", "Test: Graph point Dumb " + recorder.dumbCount + " / " + recorder.graphPoints
                            + " - Counts " + recorder.dumbTotal);
                    Log.d("GraphData", "Test: Graph point Smart " + recorder.dumbCount + " / " + recorder.graphPoints
                            + " - Counts " + recorder.smartTotal);

                    // dumbTotal and smartTotal are summed and logged, but the point saved below
                    // carries only this period's dumbValue and smartValue.
                    if (recorder.dumbCount >= recorder.graphPoints) {
                        // Create the data set on the first point of the graph
                        if (!recorder.globals.graphCreated) {
                            String device = recorder.settings.detectorName;
                            int interval = recorder.graphPoints;
                            int dataSetId;

                            try {
                                RoomDatabase database = GraphRecorder.database;
                                // The new id is one past the id from getLatestDataSet; an empty
                                // result throws on get(0), so the first data set gets id 0.
                                dataSetId = ((AppDatabase) database).dataSetDao().getLatestDataSet().get(0).id + 1;
                            } catch (IndexOutOfBoundsException e) {
                                Log.i("GraphData", "Test:No DataSets found");
                                dataSetId = 0;
                            }

                            Log.i("GraphData", "Test: NEW DSID: " + dataSetId);

                            recorder.dataSet = new DataSetStruct(dataSetId, now, device, "Graph Name", interval);

                            RoomDatabase database = GraphRecorder.database;

                            DataSetDao dataSetDao = ((AppDatabase) database).dataSetDao();
                            DataSetStruct newDataSet = recorder.dataSet;

                            DataSetStructDao insertDao = (DataSetStructDao) dataSetDao;
                            // The insert runs in a transaction ended in finally, and it commits
                            // only if setTransactionSuccessful was reached.
                            insertDao.__db.assertNotSuspendingTransaction();
                            insertDao.__db.beginTransaction();
                            try {
                                insertDao.__insertionAdapterOfDataSetStruct.insert(newDataSet);
                                insertDao.__db.setTransactionSuccessful();
                            } finally {
                                insertDao.__db.endTransaction();
                            }

                            // Setting graphCreated after the insert keeps later points from
                            // creating another data set, and startTime anchors each point's
                            // timeDelta in seconds.
                            recorder.globals.graphCreated = true;
                            ActiveSession.startTime = now;
                        }

                        Log.i("GraphData", "Test: Adding dumb to graph " + String.valueOf(recorder.dumbTotal));
                        Log.i("GraphData", "Test: Adding smart to graph " + String.valueOf(recorder.smartTotal));

                        int timeDelta = now - ActiveSession.startTime;
                        AppGlobals globals = recorder.globals;
                        double latitude = globals.latitude;
                        double longitude = globals.longitude;

                        DataSetStruct dataSet = recorder.dataSet;
                        // The in-memory count is raised first, then written to the stored row
                        // below.
                        dataSet.valuesCount++;

                        RoomDatabase database = GraphRecorder.database;

                        DataSetDao dataSetDao = ((AppDatabase) database).dataSetDao();
                        DataSetStruct currentDataSet = recorder.dataSet;

                        int pointCount = currentDataSet.valuesCount;
                        int currentId = currentDataSet.id;

                        // Store the new point count of the data set
                        DataSetStructDao updateDao = (DataSetStructDao) dataSetDao;
                        updateDao.__db.assertNotSuspendingTransaction();
                        // The prepared update binds the new point count first and the data set id
                        // second; the statement is released in finally after the transaction ends.
                        SupportSQLiteStatement statement = updateDao.__preparedStmtOfUpgradeDataSetCount.acquire();
                        statement.bindLong(1, pointCount);
                        statement.bindLong(2, currentId);
                        updateDao.__db.beginTransaction();
                        try {
                            statement.executeUpdateDelete();
                            updateDao.__db.setTransactionSuccessful();
                        } finally {
                            updateDao.__db.endTransaction();
                            updateDao.__preparedStmtOfUpgradeDataSetCount.release(statement);
                        }

                        SaveEntryAction saveAction = new SaveEntryAction(recorder, smartValue, dumbValue, latitude,
                                longitude, timeDelta);
                        // kotlin.concurrent.thread starts the thread at once, non-daemon, with no
                        // class loader or name, and priority −1 keeps the default, so the point
                        // insert runs off the calling thread.
                        ThreadsKt.thread(true, false, null, null, -1, saveAction);
                    }
                }
            }

            Log.i("pointCompare", String.valueOf(settings.detectorConversion));


            // These totals let windowDose cases 3 and 6 average over every period closed since
            // reset.
            accumulatedSum += shortSum;
            accumulatedCounts += windowCounts;
            sampleCount++;

            windowCounts = 0;
            elementCount = 0;
        }

        String msg = "";

        msg += "Counts: " + String.valueOf(counts);

        msg += " Elements: " + String.valueOf(rawTotal);

        msg += " 15 sec Average: " + String.valueOf(radonState.radon);

        msg += " 5 min Average: " + String.valueOf(shortSum);

        Log.d("CollectedData", msg);

    }

    /**
     * Get the current moving average.
     * @param dataType Data to average.
     * @return Moving average scaled by the detector factor.
     */
    public double averageDose(int dataType) {
        // Only dataType 1 computes a value: the short dose ring mean, floored at 0, times
        // detectorFactor; a ring sum of 10 over 5 slots with factor 2 gives 4. Any other dataType
        // returns 0.
        double sum;
        double result = 0;

        if (dataType == 1) {
            sum = 0;

            for (int i = 0; i < shortDoseRing.length; i++) {
                sum += shortDoseRing[i];
            }

            result = sum / shortDoseRing.length;
        }

        if (result < 0)
            result = 0;

        return result * settings.detectorFactor;
    }

    /**
     * Calculate a windowed or accumulated dose value.
     * @param dataType Which window or average to calculate
     * @return The dose value, never negative
     */
    public double windowDose(int dataType) {
        // Codes: 1 is the short dose ring sum times conversionRaw, 7 the long dose ring sum times
        // conversion, 4 and 8 the short and long count sums scaled and divided by 3, and 3 and 6
        // per-period averages that are 0 before the first period. Unknown codes return 0.
        int i;
        double dl, dl_raw, dl_select, pitkadl, pitkadl_raw;

        dl = 0;
        dl_raw = 0;
        pitkadl = 0;
        pitkadl_raw = 0;

        switch (dataType) {
            case 8:
                for (i = 0; i <= longCountRing.length - 1; i++) {
                    pitkadl_raw = pitkadl_raw + longCountRing[i];
                }

                pitkadl = pitkadl_raw * settings.detectorConversion;
                dl = pitkadl / 3.0;
                break;
            case 3:
                if (sampleCount != 0)
                    dl_select = accumulatedSum * settings.detectorConversionRaw / sampleCount;
                else
                    dl_select = 0;

                dl = dl_select;
                break;
            case 4:
                for (i = 0; i <= shortCountRing.length - 1; i++) {
                    dl_raw = dl_raw + shortCountRing[i];
                }

                dl_select = dl_raw * settings.detectorConversionRaw;

                // Example: a short count sum of 30 with conversionRaw 0.1 gives 3, then 1 after
                // dividing by 3.
                dl = dl_select / 3.0;
                break;
            case 6:
                if (sampleCount != 0)
                    dl_select = accumulatedCounts * settings.detectorConversionRaw / sampleCount;
                else
                    dl_select = 0;

                dl = dl_select / 3.0;
                break;

            case 7:
                for (i = 0; i <= longDoseRing.length - 1; i++) {
                    pitkadl = pitkadl + longDoseRing[i];
                }

                dl = pitkadl * settings.detectorConversion;
                break;

            case 1:
                for (i = 0; i <= shortDoseRing.length - 1; i++) {
                    dl = dl + shortDoseRing[i];
                }

                dl_select = dl * settings.detectorConversionRaw;
                dl = dl_select;
                break;
        }

        if (dl < 0) // Do not return negative bkg-adjusted average.
            dl = 0;

        return dl;
    }

    /**
     * Ring indices, lastAverage, the thoron sanity sums, MeasurementState and graph state are left
     * as they are, so new samples keep writing at the old ring positions.
     */
    public void reset() {
        // Clear the collected samples, counts and chain values.
        Arrays.fill(shortDoseRing, 0);
        Arrays.fill(longDoseRing, 0);
        Arrays.fill(shortCountRing, 0);
        Arrays.fill(longCountRing, 0);
        ticks = 0;
        comingCounts = 0;
        totalCounts = 0;
        pendingCounts = 0;
        windowCounts = 0;
        elementCount = 0;
        sampleCount = 0;

        radonState.alpha = 0;
        radonState.beta = 0;
        radonState.gamma = 0;
        radonState.radon = 0;

        thoronState.alpha = 0;
        thoronState.beta = 0;
        thoronState.gamma = 0;
        thoronState.radon = 0;

        accumulatedSum = 0;
        accumulatedCounts = 0;
    }
}
