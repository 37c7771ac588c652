/*
 * Runs a fixed numerical simulation of two decay chains from the starting particle counts and
 * stores the results in MeasurementState static fields. invoke builds a fresh copy through create
 * and calls invokeSuspend directly. The body never suspends, so it runs to completion on the
 * calling thread. invokeSuspend steps the Rn222 chains, then the Rn220 chains, each as a per-step
 * chain plus a chain stepped every fifth iteration. It derives fast and slow activities and turns
 * them into the fractions rawRn222 and rawRn220 that ThoronDisplayUpdater shows, then sets
 * MeasurementState.active.
 */
package app.dose;

import android.util.Log;

import app.export.DetectorSettings;
import app.dose.MeasurementState.MeasurementController;
import app.dose.MeasurementState.Coefficients;

import java.util.List;

import kotlin.Unit;
import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

@DebugMetadata(c = "nu.obtalix.RadonSniffer.data.ThoronData$Companion$test2$1", f = "ThoronData.kt", l = {}, m = "invokeSuspend")
public final class ThoronSimulation extends SuspendLambda implements Function2<Object, Object, Object> {
    // Arity 2 matches Function2. The two starting counts are kept so that create can build a new
    // instance carrying the same inputs.
    public ThoronSimulation(double initialRn222, double initialRn220, Continuation completion) {
        super(2, completion);
        this.initialRn222 = initialRn222;
        this.initialRn220 = initialRn220;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        ThoronSimulation simulation = new ThoronSimulation(this.initialRn222, this.initialRn220, completion);
        simulation.scope = (CoroutineScope) value;
        return (Continuation<Unit>) (Continuation) simulation;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Fresh objects discard any values left by an earlier run. Every later step mutates these
        // shared objects in place.
        MeasurementState.rn222Coeffs = new Coefficients();
        MeasurementState.rn220Coeffs = new Coefficients();
        Log.i("ThoronData", new StringBuilder("Thoron Log - Particles Rn222: ").append(this.initialRn222).append(" Rn220: ").append(this.initialRn220).toString());
        // ratio between the 15 s and the 3 s sampling interval
        double intervalRatio = 5;
        List<Double> rn222Constants = DecayChains.rn222DecayConstants;
        // Only the first decay constant of each chain is used here, which is ln 2 divided by the
        // first half-life.
        double rn222Constant = rn222Constants.get(0).doubleValue();
        double rn222Particles = this.initialRn222;
        double rn220Particles = this.initialRn220;
        List<Double> rn220Constants = DecayChains.rn220DecayConstants;
        double rn220Constant = rn220Constants.get(0).doubleValue();
        Log.i("ThoronData", "Thoron Log - DecayConstants Rn222: " + rn222Constants + "[0] Rn220: " + rn220Constants + "[0]");
        Log.i("ThoronData", "Thoron Log - Activities Rn222: " + (rn222Particles * rn222Constant) + " Rn220: " + (rn220Particles * rn220Constant));
        // Expected decays in one 3 s interval are count × decay constant × 3. For example, 1000
        // particles at a constant of 0.001 gives 3.0.
        double rn222Cp3s = rn222Particles * rn222Constant * 3.0;
        double rn220Cp3s = rn220Particles * rn220Constant * 3.0;
        Log.i("ThoronData", "Thoron Log - CP3S Rn222: " + rn222Cp3s + " Rn220: " + rn220Cp3s);
        MeasurementState.rn222Coeffs.delta = rn222Cp3s;
        // The coarse chain starts from the Rn222 count scaled by intervalRatio, so it holds five
        // intervals' worth. Its logged values are divided back by intervalRatio so they compare
        // directly with the fine chain.
        MeasurementState.rn220Coeffs.delta = rn222Cp3s * intervalRatio;
        // First phase: 30 fine steps, with the coarse chain stepped only at i = 0, 5, 10, 15, 20
        // and 25, six times. Each stage follows the one before it by x += (source − x) × k, so
        // alpha trails delta, beta trails alpha and gamma trails beta. For example, alpha 0, delta
        // 100 and k 0.01118 give alpha 1.118.
        for (int i = 0; i < 30; i++) {
            Coefficients coefficients = MeasurementState.rn222Coeffs;
            double delta = coefficients.delta;
            coefficients.alpha = (delta - coefficients.alpha) * 0.01118 + coefficients.alpha;
            coefficients.beta = (coefficients.alpha - coefficients.beta) * 0.001293 + coefficients.beta;
            coefficients.gamma = (coefficients.beta - coefficients.gamma) * 0.001759 + coefficients.gamma;
            // delta is multiplied by 1 − 6.33358169e-06 each step, and only after the cascade
            // above has read the old value.
            coefficients.delta = -delta * 6.33358169e-06 + delta;
            if (i % 5 == 0) {
                Coefficients sparseCoefficients = MeasurementState.rn220Coeffs;
                double sparseDelta = sparseCoefficients.delta;
                // The coarse rates are about five times the fine ones (0.01118 × 5 ≈ 0.05589), and
                // the delta fraction is exactly five times. Six coarse steps therefore roughly
                // stand in for thirty fine ones.
                sparseCoefficients.alpha = (sparseDelta - sparseCoefficients.alpha) * 0.05589 + sparseCoefficients.alpha;
                sparseCoefficients.beta = (sparseCoefficients.alpha - sparseCoefficients.beta) * 0.00647 + sparseCoefficients.beta;
                sparseCoefficients.gamma = (sparseCoefficients.beta - sparseCoefficients.gamma) * 0.0088 + sparseCoefficients.gamma;
                sparseCoefficients.delta = -sparseDelta * 3.166790845e-05 + sparseDelta;
                Log.i("ThoronData", new StringBuilder("Radon15-0: ").append(MeasurementState.rn220Coeffs.delta / intervalRatio).append(" RaA: ").append(MeasurementState.rn220Coeffs.alpha / intervalRatio).append(" RaB: ").append(MeasurementState.rn220Coeffs.beta / intervalRatio).append(" RaC: ").append(MeasurementState.rn220Coeffs.gamma / intervalRatio).toString());
            }
        }
        // Only alpha, beta and gamma are cleared. delta keeps its decayed value and feeds the
        // later phases.
        Coefficients rn222Reset = MeasurementState.rn222Coeffs;
        rn222Reset.alpha = 0.0d;
        rn222Reset.beta = 0.0d;
        rn222Reset.gamma = 0.0d;
        Coefficients rn220Reset = MeasurementState.rn220Coeffs;
        rn220Reset.alpha = 0.0d;
        rn220Reset.beta = 0.0d;
        rn220Reset.gamma = 0.0d;
        Log.i("ThoronData", new StringBuilder("Thoron Log - after first 90 Rn222: ").append(MeasurementState.rn222Coeffs.delta).toString());
        DetectorSettings settings = DetectorSettings.INSTANCE;
        // The fast activity is the decayed fine delta scaled by intervalRatio and by the detector
        // conversion factor from DetectorSettings.
        MeasurementState.rn222Fast = MeasurementState.rn222Coeffs.delta * intervalRatio * settings.detectorConversionRaw;
        // The log lines below print this value as the pCi figure and rn222Fast as the Bq figure. 1
        // pCi/L is 37 Bq/m³.
        MeasurementState.rn220Fast = MeasurementState.rn222Fast / 37;
        // Second phase: delta is held fixed while the three stages keep following it, so they rise
        // toward the current delta with no decay.
        for (int i = 0; i < 30; i++) {
            Coefficients coefficients = MeasurementState.rn222Coeffs;
            coefficients.alpha = (coefficients.delta - coefficients.alpha) * 0.01118 + coefficients.alpha;
            coefficients.beta = (coefficients.alpha - coefficients.beta) * 0.001293 + coefficients.beta;
            coefficients.gamma = (coefficients.beta - coefficients.gamma) * 0.001759 + coefficients.gamma;
            if (i % 5 == 0) {
                Coefficients sparseCoefficients = MeasurementState.rn220Coeffs;
                sparseCoefficients.alpha = (sparseCoefficients.delta - sparseCoefficients.alpha) * 0.05589 + sparseCoefficients.alpha;
                sparseCoefficients.beta = (sparseCoefficients.alpha - sparseCoefficients.beta) * 0.00647 + sparseCoefficients.beta;
                sparseCoefficients.gamma = (sparseCoefficients.beta - sparseCoefficients.gamma) * 0.0088 + sparseCoefficients.gamma;
                Log.i("ThoronData", new StringBuilder("Radon15-1: ").append(MeasurementState.rn220Coeffs.delta / intervalRatio).append(" RaA: ").append(MeasurementState.rn220Coeffs.alpha / intervalRatio).append(" RaB: ").append(MeasurementState.rn220Coeffs.beta / intervalRatio).append(" RaC: ").append(MeasurementState.rn220Coeffs.gamma / intervalRatio).toString());
            }
        }
        StringBuilder rn222Summary = new StringBuilder("Thoron Log - after second 90 Rn222: ");
        rn222Summary.append(MeasurementState.rn222Coeffs.delta);
        rn222Summary.append(" RaA: ");
        rn222Summary.append(MeasurementState.rn222Coeffs.alpha);
        rn222Summary.append(" RaB: ");
        rn222Summary.append(MeasurementState.rn222Coeffs.beta);
        rn222Summary.append(" RaC: ");
        rn222Summary.append(MeasurementState.rn222Coeffs.gamma);
        Log.i("ThoronData", rn222Summary.toString());
        // Third phase: 100 more steps with delta decaying again. The coarse chain steps 20 times,
        // at every fifth i.
        for (int i = 0; i < 100; i++) {
            Coefficients coefficients = MeasurementState.rn222Coeffs;
            double delta = coefficients.delta;
            coefficients.alpha = (delta - coefficients.alpha) * 0.01118 + coefficients.alpha;
            coefficients.beta = (coefficients.alpha - coefficients.beta) * 0.001293 + coefficients.beta;
            coefficients.gamma = (coefficients.beta - coefficients.gamma) * 0.001759 + coefficients.gamma;
            coefficients.delta = -delta * 6.33358169e-06 + delta;
            if (i % 5 == 0) {
                Coefficients sparseCoefficients = MeasurementState.rn220Coeffs;
                double sparseDelta = sparseCoefficients.delta;
                sparseCoefficients.alpha = (sparseDelta - sparseCoefficients.alpha) * 0.05589 + sparseCoefficients.alpha;
                sparseCoefficients.beta = (sparseCoefficients.alpha - sparseCoefficients.beta) * 0.00647 + sparseCoefficients.beta;
                sparseCoefficients.gamma = (sparseCoefficients.beta - sparseCoefficients.gamma) * 0.0088 + sparseCoefficients.gamma;
                sparseCoefficients.delta = -sparseDelta * 3.166790845e-05 + sparseDelta;
                Log.i("ThoronData", new StringBuilder("Radon15-2: ").append(MeasurementState.rn220Coeffs.delta / intervalRatio).append(" RaA: ").append(MeasurementState.rn220Coeffs.alpha / intervalRatio).append(" RaB: ").append(MeasurementState.rn220Coeffs.beta / intervalRatio).append(" RaC: ").append(MeasurementState.rn220Coeffs.gamma / intervalRatio).toString());
            }
        }
        StringBuilder rn222FinalSummary = new StringBuilder("Thoron Log - after 390 Rn222: ");
        rn222FinalSummary.append(MeasurementState.rn222Coeffs.delta);
        rn222FinalSummary.append(" RaA: ");
        rn222FinalSummary.append(MeasurementState.rn222Coeffs.alpha);
        rn222FinalSummary.append(" RaB: ");
        rn222FinalSummary.append(MeasurementState.rn222Coeffs.beta);
        rn222FinalSummary.append(" RaC: ");
        rn222FinalSummary.append(MeasurementState.rn222Coeffs.gamma);
        Log.i("ThoronData", rn222FinalSummary.toString());
        MeasurementController controller = MeasurementState.controller;
        // The code that follows reads MeasurementState.leftCoeffs and rightCoeffs, so it depends
        // on these setters storing the new objects there.
        controller.setLeftCoeffs(new Coefficients());
        controller.setRightCoeffs(new Coefficients());
        // The Rn220 chains are seeded from rn220Cp3s: the fine chain on the left as is, and the
        // coarse chain on the right scaled by intervalRatio.
        MeasurementState.leftCoeffs.delta = rn220Cp3s;
        MeasurementState.rightCoeffs.delta = rn220Cp3s * intervalRatio;
        Log.i("ThoronData", "rn220CP3s " + rn220Cp3s);
        // Same three-phase pattern with the Rn220 rates, except that alpha is never updated: beta
        // follows delta directly, then gamma follows beta. The per-step delta fraction of
        // 0.03740002773 makes delta fall much faster than on the Rn222 chain. The right-side rates
        // are exactly five times the left ones.
        for (int i = 0; i < 30; i++) {
            Coefficients coefficients = MeasurementState.leftCoeffs;
            double delta = coefficients.delta;
            coefficients.beta = (delta - coefficients.beta) * 5.42878431e-05 + coefficients.beta;
            coefficients.gamma = (coefficients.beta - coefficients.gamma) * 0.000572375872 + coefficients.gamma;
            coefficients.delta = -delta * 0.03740002773 + delta;
            if (i % 5 == 0) {
                Coefficients sparseCoefficients = MeasurementState.rightCoeffs;
                double sparseDelta = sparseCoefficients.delta;
                sparseCoefficients.beta = (sparseDelta - sparseCoefficients.beta) * 0.0002714392155 + sparseCoefficients.beta;
                sparseCoefficients.gamma = (sparseCoefficients.beta - sparseCoefficients.gamma) * 0.00286187936 + sparseCoefficients.gamma;
                sparseCoefficients.delta = -sparseDelta * 0.1870001387 + sparseDelta;
            }
        }
        // After this reset, alpha stays 0 on both Rn220 chains, which is what the later log lines
        // print for RaA.
        Coefficients leftReset = MeasurementState.leftCoeffs;
        leftReset.alpha = 0.0d;
        leftReset.beta = 0.0d;
        leftReset.gamma = 0.0d;
        Coefficients rightReset = MeasurementState.rightCoeffs;
        rightReset.alpha = 0.0d;
        rightReset.beta = 0.0d;
        rightReset.gamma = 0.0d;
        Log.i("ThoronData", new StringBuilder("Thoron Log - after first 90 Rn220: ").append(MeasurementState.leftCoeffs.delta).toString());
        // The slow activity comes from the decayed fine delta of the Rn220 chain, with the same
        // scaling as rn222Fast. rn220Slow is that value divided by 37 and is logged as the pCi
        // figure.
        MeasurementState.rn222Slow = MeasurementState.leftCoeffs.delta * intervalRatio * settings.detectorConversionRaw;
        MeasurementState.rn220Slow = MeasurementState.rn222Slow / 37;
        StringBuilder conversionMessage = new StringBuilder("Thoron Log - Conversion Factor = ");
        conversionMessage.append(settings.detectorConversionRaw);
        Log.i("ThoronData", conversionMessage.toString());
        StringBuilder rn222PciMessage = new StringBuilder("Thoron Log - rn222pCiActivityt90 = ");
        rn222PciMessage.append(MeasurementState.rn220Fast);
        Log.i("ThoronData", rn222PciMessage.toString());
        StringBuilder rn222BqMessage = new StringBuilder("Thoron Log - rn222BqActivityt90 = ");
        rn222BqMessage.append(MeasurementState.rn222Fast);
        Log.i("ThoronData", rn222BqMessage.toString());
        StringBuilder rn220PciMessage = new StringBuilder("Thoron Log - rn220pCiActivityt90 = ");
        rn220PciMessage.append(MeasurementState.rn220Slow);
        Log.i("ThoronData", rn220PciMessage.toString());
        StringBuilder rn220BqMessage = new StringBuilder("Thoron Log - rn220BqActivityt90 = ");
        rn220BqMessage.append(MeasurementState.rn222Slow);
        Log.i("ThoronData", rn220BqMessage.toString());
        // With a non-zero total, the two fractions sum to 1. For example, fast 3 and slow 1 give a
        // total of 4, so rawRn222 is 0.75 and rawRn220 is 0.25. A zero total sets both to 0
        // instead of dividing by zero, so neither stays at the -1 that ThoronDisplayUpdater treats
        // as empty.
        double total = MeasurementState.rn222Slow + MeasurementState.rn222Fast;
        if (total != 0.0d) {
            MeasurementState.rawRn222 = MeasurementState.rn222Fast / total;
            MeasurementState.rawRn220 = MeasurementState.rn222Slow / total;
        } else {
            MeasurementState.rawRn222 = 0.0d;
            MeasurementState.rawRn220 = 0.0d;
        }
        StringBuilder rn222RatioMessage = new StringBuilder("Thoron Log - rn222Ratio = ");
        rn222RatioMessage.append(MeasurementState.rawRn222);
        Log.i("ThoronData", rn222RatioMessage.toString());
        StringBuilder rn220RatioMessage = new StringBuilder("Thoron Log - rn220Ratio = ");
        rn220RatioMessage.append(MeasurementState.rawRn220);
        Log.i("ThoronData", rn220RatioMessage.toString());
        // Second Rn220 phase: delta is held fixed while beta and gamma follow it. These steps run
        // after the fractions are computed, so they change only the stored and logged
        // coefficients, not rawRn222 or rawRn220.
        for (int i = 0; i < 30; i++) {
            Coefficients coefficients = MeasurementState.leftCoeffs;
            coefficients.beta = (coefficients.delta - coefficients.beta) * 5.42878431e-05 + coefficients.beta;
            coefficients.gamma = (coefficients.beta - coefficients.gamma) * 0.000572375872 + coefficients.gamma;
            if (i % 5 == 0) {
                Coefficients sparseCoefficients = MeasurementState.rightCoeffs;
                sparseCoefficients.beta = (sparseCoefficients.delta - sparseCoefficients.beta) * 0.0002714392155 + sparseCoefficients.beta;
                sparseCoefficients.gamma = (sparseCoefficients.beta - sparseCoefficients.gamma) * 0.00286187936 + sparseCoefficients.gamma;
                Log.i("ThoronData", new StringBuilder("Thoron15: ").append(MeasurementState.rightCoeffs.delta / intervalRatio).append(" RaA: ").append(MeasurementState.rightCoeffs.alpha / intervalRatio).append(" RaB: ").append(MeasurementState.rightCoeffs.beta / intervalRatio).append(" RaC: ").append(MeasurementState.rightCoeffs.gamma / intervalRatio).toString());
            }
        }
        StringBuilder rn220Summary = new StringBuilder("Thoron Log - after second 90 Rn220: ");
        rn220Summary.append(MeasurementState.leftCoeffs.delta);
        rn220Summary.append(" RaA: ");
        rn220Summary.append(MeasurementState.leftCoeffs.alpha);
        rn220Summary.append(" RaB: ");
        rn220Summary.append(MeasurementState.leftCoeffs.beta);
        rn220Summary.append(" RaC: ");
        rn220Summary.append(MeasurementState.leftCoeffs.gamma);
        Log.i("ThoronData", rn220Summary.toString());
        // Third Rn220 phase: 100 steps with delta decaying. The fine chain is logged on every step
        // and the coarse chain on every fifth.
        for (int i = 0; i < 100; i++) {
            Coefficients coefficients = MeasurementState.leftCoeffs;
            double delta = coefficients.delta;
            coefficients.beta = (delta - coefficients.beta) * 5.42878431e-05 + coefficients.beta;
            coefficients.gamma = (coefficients.beta - coefficients.gamma) * 0.000572375872 + coefficients.gamma;
            coefficients.delta = -delta * 0.03740002773 + delta;
            StringBuilder thoronMessage = new StringBuilder("Thoron3-2: ");
            thoronMessage.append(MeasurementState.leftCoeffs.delta);
            thoronMessage.append("RaA: ");
            thoronMessage.append(MeasurementState.leftCoeffs.alpha);
            thoronMessage.append(" RaB: ");
            thoronMessage.append(MeasurementState.leftCoeffs.beta);
            thoronMessage.append(" RaC: ");
            thoronMessage.append(MeasurementState.leftCoeffs.gamma);
            Log.i("ThoronData", thoronMessage.toString());
            if (i % 5 == 0) {
                Coefficients sparseCoefficients = MeasurementState.rightCoeffs;
                double sparseDelta = sparseCoefficients.delta;
                sparseCoefficients.beta = (sparseDelta - sparseCoefficients.beta) * 0.0002714392155 + sparseCoefficients.beta;
                sparseCoefficients.gamma = (sparseCoefficients.beta - sparseCoefficients.gamma) * 0.00286187936 + sparseCoefficients.gamma;
                sparseCoefficients.delta = -sparseDelta * 0.1870001387 + sparseDelta;
                Log.i("ThoronData", new StringBuilder("Thoron15: ").append(MeasurementState.rightCoeffs.delta / intervalRatio).append(" RaA: ").append(MeasurementState.rightCoeffs.alpha / intervalRatio).append(" RaB: ").append(MeasurementState.rightCoeffs.beta / intervalRatio).append(" RaC: ").append(MeasurementState.rightCoeffs.gamma / intervalRatio).toString());
            }
        }
        StringBuilder rn220FinalSummary = new StringBuilder("Thoron Log - after second 390 Rn220: ");
        rn220FinalSummary.append(MeasurementState.leftCoeffs.delta);
        rn220FinalSummary.append(" RaA: ");
        rn220FinalSummary.append(MeasurementState.leftCoeffs.alpha);
        rn220FinalSummary.append(" RaB: ");
        rn220FinalSummary.append(MeasurementState.leftCoeffs.beta);
        rn220FinalSummary.append(" RaC: ");
        rn220FinalSummary.append(MeasurementState.leftCoeffs.gamma);
        Log.i("ThoronData", rn220FinalSummary.toString());
        // Set only at the end, after every other field this run writes.
        MeasurementState.active = true;
        return Unit.INSTANCE;
    }

    public CoroutineScope scope;
    // Starting particle counts for Rn222 and Rn220. Each is multiplied by the first decay constant
    // of its chain to get an activity.
    public final double initialRn222;
    public final double initialRn220;

    @Override
    public final Object invoke(Object value, Object completion) {
        ThoronSimulation simulation = (ThoronSimulation) (Object) create(value, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        simulation.invokeSuspend(unit);
        return unit;
    }
}
