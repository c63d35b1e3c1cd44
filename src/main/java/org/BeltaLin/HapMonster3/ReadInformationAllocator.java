/*
 * Runs loopy belief propagation to infer three kinds of variable: a four-state variable at each
 * position, and a two-state direction and a two-state ignore flag for each segment. Each factor
 * links one position to one segment under an allele type. propagate() sweeps the factors forward
 * and then backward over the positions. Each variable's belief is a log marginal equal to the sum
 * of its current incoming log messages. After each pair of sweeps, direction beliefs exchange
 * messages along conflict edges built in the constructor, which push segments with opposite allele
 * types at a shared position toward opposite directions. Callers construct the object, call
 * propagate(), then read the live log marginal arrays through the getters.
 */
package org.BeltaLin.HapMonster3;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import org.ElveVan.Functions;

public class ReadInformationAllocator {
    /**
     * Unnormalized log beliefs indexed by position (4 entries) or by segment (2 entries); each
     * holds the sum of the log messages currently received, so a message must be subtracted before
     * it is replaced.
     */
    private double[][] logMarginalsOfG;
    private double[][] logMarginalsOfD;
    private double[][] logMarginalsOfI;

    /**
     * mapGtoF[g] lists the factor IDs at position g; mapFtoS[f] is {segment ID, allele type 0 or
     * 1}.
     */
    private int[][] mapGtoF;
    private int[][] mapFtoS;
    /**
     * Factor-to-variable messages indexed by factor ID, kept in the probability domain and
     * normalized to sum to 1.
     */
    private double[][] messagesToG;
    private double[][] messagesToI;
    private double[][] messagesToD;

    /**
     * Conflict messages in the log domain, indexed [segment][neighbour index] with neighbours in
     * ascending order; the From arrays alias the sending segment's To arrays, and the Old arrays
     * hold what has already been folded into logMarginalsOfD.
     */
    private double[][][] messagesFromDWithConfliction;
    private double[][][] messagesFromDWithConflictionOld;
    private double[][][] messagesToDWithConfliction;
    private double[][][] messagesToDWithConflictionOld;
    /**
     * Number of factors attached to each segment, used to split weakEpsilon across them.
     */
    private int[] degrees;

    /**
     * weakEpsilon is the total penalty spread over a segment's factors and strongEpsilon feeds the
     * potentials; veryStrongEpsilon keeps logs finite and sets how hard conflicting directions are
     * pushed apart.
     */
    private double weakEpsilon = 1e-3;
    private double strongEpsilon = 1e-7;
    private double veryStrongEpsilon = 1e-10;
    
    /**
     * Pairs every segment seen with allele type 0 at a position with every segment seen with type
     * 1 there, in both directions; e.g. factors (segment 4, type 0), (2, type 1) and (7, type 1)
     * at one position give edges 4–2 and 4–7. Segments with no edge get zero-length arrays, so
     * later loops skip them.
     */
    private void constructConflicts(int[][] mapGtoF, int[][] mapFtoS, int span) {
        PriorityQueue<Integer>[] conflicts = new PriorityQueue[span];
        List<Integer> segments0 = new ArrayList<>();
        List<Integer> segments1 = new ArrayList<>();

        // A null queue means no conflicts yet; add creates it on first use.
        for (int i = 0; i < span; ++i) {
            conflicts[i] = null;
        }
        for (int g = 0; g < mapGtoF.length; ++g) {
            segments0.clear();
            segments1.clear();
            for (int f : mapGtoF[g]) {
                int[] tuple = mapFtoS[f];
                if (tuple[1] == 0) {
                    segments0.add(tuple[0]);
                } else {
                    segments1.add(tuple[0]);
                }
            }
            for (int s0 : segments0) {
                for (int s1 : segments1) {
                    add(s0, s1, conflicts);
                    add(s1, s0, conflicts);
                }
            }
        }

        this.messagesToDWithConfliction = new double[span][][];
        this.messagesFromDWithConfliction = new double[span][][];
        this.messagesToDWithConflictionOld = new double[span][][];
        this.messagesFromDWithConflictionOld = new double[span][][];

        int[] counts = new int[span];

        for (int i = 0; i < span; ++i) {
            counts[i] = 0;
            if (conflicts[i] == null) {
                this.messagesToDWithConfliction[i] = new double[0][];
                this.messagesFromDWithConfliction[i] = new double[0][];
                this.messagesToDWithConflictionOld[i] = new double[0][];
                this.messagesFromDWithConflictionOld[i] = new double[0][];
            } else {
                int j;
                int length = conflicts[i].size();
                this.messagesToDWithConfliction[i] = new double[length][];
                this.messagesFromDWithConfliction[i] = new double[length][];
                this.messagesToDWithConflictionOld[i] = new double[length][];
                this.messagesFromDWithConflictionOld[i] = new double[length][];

                // A log message of 0 is the identity, so conflict messages leave the marginals
                // unchanged until the first send.
                for (j = 0; j < length; ++j) {
                    this.messagesToDWithConfliction[i][j] = new double[] {0, 0};
                    this.messagesToDWithConflictionOld[i][j] = new double[] {0, 0};
                }
            }
        }

        // the message sent from segment i to segment k is shared as the message k receives from i,
        // both in the ascending order of the neighbours
        for (int i = 0; i < span; ++i) {
            // Because edges are symmetric, counts[k] ends equal to the size of k's own neighbour
            // list, filling every From slot.
            int j = 0;
            while (conflicts[i] != null && !conflicts[i].isEmpty()) {
                int k = conflicts[i].poll();
                this.messagesFromDWithConfliction[k][counts[k]] = this.messagesToDWithConfliction[i][j];
                this.messagesFromDWithConflictionOld[k][counts[k]] = this.messagesToDWithConflictionOld[i][j];
                counts[k] ++;
                j ++;
            }
        }
    }
    /**
     * Adds t to s's neighbours once; the contains check drops repeat pairs from other shared
     * positions.
     */
    private void add(int s, int t, PriorityQueue<Integer>[] conflicts) {
        if (conflicts[s] == null) {
            conflicts[s] = new PriorityQueue<Integer>();
        }
        if (!conflicts[s].contains(t)) {
            conflicts[s].add(t);
        }
    }


    /**
     * Every segment ID in mapFtoS must be below span and every factor ID in mapGtoF below
     * mapFtoS.length; afterwards the state is ready for propagate().
     */
    public ReadInformationAllocator(int[][] mapGtoF, int[][] mapFtoS, int span) {
        this.mapGtoF = mapGtoF;
        this.mapFtoS = mapFtoS;

        initialize(mapGtoF.length, span, mapFtoS.length);
        degrees = new int[span];
        for (int i = 0; i < span; ++i) {
            degrees[i] = 0;
        }
        for (int[] sIDs : mapFtoS) {
            degrees[sIDs[0]] += 1;
        }

        constructConflicts(mapGtoF, mapFtoS, span);

    }
    /**
     * Marginals start at 0 and messages are uniform, so the first subtraction in propagate removes
     * the same amount from every entry of a variable.
     */
    private void initialize(int numPositions, int numSegments, int numFactors) {
        logMarginalsOfG = new double[numPositions][];
        for (int i = 0; i < numPositions; ++i) {
            logMarginalsOfG[i] = new double[] {0, 0, 0, 0};
        }
        logMarginalsOfD = new double[numSegments][];
        logMarginalsOfI = new double[numSegments][];
        for (int i = 0; i < numSegments; ++i) {
            logMarginalsOfD[i] = new double[] {0, 0};
            logMarginalsOfI[i] = new double[] {0, 0};
        }
        messagesToG = new double[numFactors][];
        messagesToD = new double[numFactors][];
        messagesToI = new double[numFactors][];
        for (int i = 0; i < numFactors; ++i) {
            messagesToG[i] = new double[] {0.25, 0.25, 0.25, 0.25};
            messagesToD[i] = new double[] {0.5, 0.5};
            messagesToI[i] = new double[] {0.5, 0.5};
        }
        setupPotentials();
    }
    /**
     * Potential over (g, d, i) after flipping g for allele type 1: g=0 lightly favours i=0 and
     * ignores d, while g=3 strongly favours i=1. g=1 prefers d=0 and g=2 prefers d=1; when d
     * matches that preference the potential lightly favours i=0, otherwise it strongly favours
     * i=1.
     */
    private class PotentialGDI {
        private double weakPotential(int i, double weakEpsilon) {
            return i == 0? 1 - weakEpsilon: weakEpsilon;
        }
        private double hardPotential(int i) {
            return i == 0? strongEpsilon: 1 - strongEpsilon;
        }
        private double[][] potentialGD = new double[][] {{0.5, 0.5},
                                                         {1 - strongEpsilon, strongEpsilon},
                                                         {strongEpsilon, 1 - strongEpsilon},
                                                         {0.5, 0.5}};
        /**
         * Example: allele type 1 with g=1 becomes g=2; with d=1 and i=0 the value is (1 -
         * strongEpsilon) times (1 - weakEpsilon).
         */
        private double getValue(int alleleType, int g, int d, int i, double weakEpsilon) {
            if (alleleType == 1) {
                g = 3 - g;  // reverse the index of A and B for B type alleles
            }
            double potential = potentialGD[g][d];
            switch (g) {
                case 0: return potential * weakPotential(i, weakEpsilon);
                case 3: return potential * hardPotential(i);
                case 1: return potential * (d == 0? weakPotential(i, weakEpsilon): hardPotential(i));
                case 2: return potential * (d == 0? hardPotential(i): weakPotential(i, weakEpsilon));
                default: return 0;
            }
        }
    }
    private PotentialGDI potentialGDI = null;
    private void setupPotentials() {
        potentialGDI = new PotentialGDI();
    }

    
    private void messageFromDandItoG(double weakEpsilon, int alleleType, double[] messageToD, double[] messageToI, double[] messageToG) {
        double norm = 0;
        for (int g = 0; g < 4; ++g) {
            double message = 0;
            for(int d = 0; d < 2; ++d) {
                for(int i = 0; i < 2; ++i) {
                    message += messageToD[d] * messageToI[i] * potentialGDI.getValue(alleleType, g, d, i, weakEpsilon);
                }
            }
            norm += message;
            messageToG[g] = message;
        }
        for (int g = 0; g < 4; ++g) {
            messageToG[g] /= norm;
        }
    }


    private void messageFromGandDtoI(double weakEpsilon, int alleleType, double[] messageToG, double[] messageToD, double[] messageToI) {
        double norm = 0;
        for (int i = 0; i < 2; ++i) {
            double message = 0;
            for (int g = 0; g < 4; ++g) {
                for (int d = 0; d < 2; ++d) {
                    message += messageToG[g] * messageToD[d] * potentialGDI.getValue(alleleType, g, d, i, weakEpsilon);
                }
            }
            norm += message;
            messageToI[i] = message;
        }
        for (int i = 0; i < 2; ++i) {
            messageToI[i] /= norm;
        }
    }

    private void messageFromGandItoD(double weakEpsilon, int alleleType, double[] messageToG, double[] messageToI, double[] messageToD) {
        double norm = 0;
        for (int d = 0; d < 2; ++d) {
            double message = 0;
            for(int g = 0; g < 4; ++g) {
                for (int i = 0; i < 2; ++i) {
                    message += messageToG[g] * messageToI[i] * potentialGDI.getValue(alleleType, g, d, i, weakEpsilon);
                }
            }
            norm += message;
            messageToD[d] = message;
        }
        for (int d = 0; d < 2; ++d) {
            messageToD[d] /= norm;
        }
    }

    /**
     * Runs a fixed 10 iterations with no convergence test; each iteration visits every factor
     * twice, with positions ascending then descending, then makes one conflict pass over all
     * segments.
     */
    public void propagate() {
        int numPositions = mapGtoF.length;
        for (int l = 0; l < 10; ++ l) {
            for (int gID = 0; gID < numPositions; ++ gID) {
                for (int fID: mapGtoF[gID]) {
                    int sID = mapFtoS[fID][0];
                    int alleleType = mapFtoS[fID][1];
                    propagate(gID, fID, sID, alleleType);
                }
            }
            for (int gID = numPositions - 1; gID >= 0; -- gID) {
                for (int fID: mapGtoF[gID]) {
                    int sID = mapFtoS[fID][0];
                    int alleleType = mapFtoS[fID][1];
                    propagate(gID, fID, sID, alleleType);
                }
            }
            propagateWithConflictions();
        }
    }

    private double[] tmpMessageToG = new double[4];
    private double[] tmpMessageToI = new double[2];
    private double[] tmpMessageToD = new double[2];

    /**
     * Removes the factor's old messages from the three log marginals to get cavity beliefs and
     * turns them into probabilities in the scratch arrays. It then computes the new messages and
     * adds them back, so the marginals stay equal to the sum of current messages.
     */
    private void propagate(int gID, int fID, int sID, int alleleType) {
        double[] logMarginalG = logMarginalsOfG[gID];
        double[] logMarginalD = logMarginalsOfD[sID];
        double[] logMarginalI = logMarginalsOfI[sID];
        double[] messageToG = messagesToG[fID];
        double[] messageToD = messagesToD[fID];
        double[] messageToI = messagesToI[fID];
        // Takes weakEpsilon to the power 1/degree, so the per-factor penalties of a segment
        // multiply back to weakEpsilon; degree 3 gives 0.1 per factor, and 0.1^3 = 1e-3.
        double weakEpsilon = Math.exp(Math.log(this.weakEpsilon) / degrees[sID]);
        for (int g = 0; g < 4; ++g) {
            // The same veryStrongEpsilon offset is used when adding back, so removing a message
            // exactly cancels its earlier addition.
            logMarginalG[g] -= Math.log(messageToG[g] + veryStrongEpsilon);
        }
        for (int d = 0; d < 2; ++d) {
            logMarginalD[d] -= Math.log(messageToD[d] + veryStrongEpsilon);
        }
        for (int i = 0; i < 2; ++i) {
            logMarginalI[i] -= Math.log(messageToI[i] + veryStrongEpsilon);
        }

        Functions.logToNorm(logMarginalG, tmpMessageToG);
        Functions.logToNorm(logMarginalD, tmpMessageToD);
        Functions.logToNorm(logMarginalI, tmpMessageToI);

        // Each new message reads only the scratch cavity arrays, so overwriting messageToG first
        // does not change the inputs for D and I.
        messageFromDandItoG(weakEpsilon, alleleType, tmpMessageToD, tmpMessageToI, messageToG);
        messageFromGandItoD(weakEpsilon, alleleType, tmpMessageToG, tmpMessageToI, messageToD);
        messageFromGandDtoI(weakEpsilon, alleleType, tmpMessageToG, tmpMessageToD, messageToI);

        for (int g = 0; g < 4; ++g) {
            logMarginalG[g] += Math.log(messageToG[g] + veryStrongEpsilon);
        }
        for (int d = 0; d < 2; ++d) {
            logMarginalD[d] += Math.log(messageToD[d] + veryStrongEpsilon);
        }
        for (int i = 0; i < 2; ++i) {
            logMarginalI[i] += Math.log(messageToI[i] + veryStrongEpsilon);
        }

    }

    /**
     * Each segment sends then receives in ascending order, so it gets this round's messages from
     * lower-indexed neighbours and the previous round's from higher-indexed ones.
     */
    private void propagateWithConflictions() {
        int length = logMarginalsOfD.length;
        for (int sID = 0; sID < length; ++sID) {
            sendMessages(sID);
            receiveMessages(sID);
        }
    }
    /**
     * Each cavity leaves out that neighbour's already-applied message. The message sent back is
     * the cavity nearly swapped, in log form: a cavity of (0.9, 0.1) sends about (log 0.1, log
     * 0.9), pushing the neighbour toward the other direction. tmpMessageToD is reused as scratch.
     */
    private void sendMessages(int sID) {
        double[] logMarginalD = logMarginalsOfD[sID];
        int length = messagesToDWithConfliction[sID].length;
        double[][] messagesToDWithConfliction = this.messagesToDWithConfliction[sID];
        double[][] messagesFromDWithConflictionOld = this.messagesFromDWithConflictionOld[sID];

        for (int i = 0; i < length; ++i) {
            Functions.logToNorm(logMarginalD[0] - messagesFromDWithConflictionOld[i][0], logMarginalD[1] - messagesFromDWithConflictionOld[i][1], tmpMessageToD);
            messagesToDWithConfliction[i][0] = Math.log(tmpMessageToD[0] * veryStrongEpsilon + tmpMessageToD[1] * (1 - veryStrongEpsilon));
            messagesToDWithConfliction[i][1] = Math.log(tmpMessageToD[1] * veryStrongEpsilon + tmpMessageToD[0] * (1 - veryStrongEpsilon));
        }
    }

    /**
     * Adds only the change between the current and already-applied incoming message, then records
     * it as applied, so logMarginalD holds each neighbour's latest message exactly once. The
     * outgoing list length works here because the edges are symmetric.
     */
    private void receiveMessages(int sID) {
        double[] logMarginalD = logMarginalsOfD[sID];
        int length = messagesToDWithConfliction[sID].length;
        double[][] messagesFromDWithConfliction = this.messagesFromDWithConfliction[sID];
        double[][] messagesFromDWithConflictionOld = this.messagesFromDWithConflictionOld[sID];
        for (int i = 0; i < length; ++i) {
            logMarginalD[0] += messagesFromDWithConfliction[i][0] - messagesFromDWithConflictionOld[i][0];
            logMarginalD[1] += messagesFromDWithConfliction[i][1] - messagesFromDWithConflictionOld[i][1];
            messagesFromDWithConflictionOld[i][0] = messagesFromDWithConfliction[i][0];
            messagesFromDWithConflictionOld[i][1] = messagesFromDWithConfliction[i][1];
        }
    }

    /**
     * The getters return the internal arrays, not copies, so a caller's writes change the state
     * propagate() uses; values are unnormalized log scores.
     */
    public double[] getLogMarginalOfIgnore(int segmentID) {
        return logMarginalsOfI[segmentID];
    }
    public double[] getLogMarginalOfDirection(int segmentID) {
        return logMarginalsOfD[segmentID];
    }
    public double[] getLogMarginalOfG(int i) {
        return logMarginalsOfG[i];
    }
}
