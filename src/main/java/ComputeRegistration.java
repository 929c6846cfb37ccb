/*
 * Finds the small rotation and translation that carry one set of 2D spots (donor) onto another
 * (acceptor), then maps points either way with that result. The constructor keeps every
 * donor/acceptor pair whose offset lies within a box around the expected translation.
 * computeRotationAndTranslation scans rotation factors, coarse then fine, and for each factor
 * doHoughTransform clusters the per-pair offsets to find the translation with the most votes. The
 * rotation is linearized (x - a*y, a*x + y) about a fixed center. Its center effect lives in the
 * shared rotationCorrection fields, which must match the chosen rotation before registerPoint or
 * inverseRegisterPoint is called. setRotationAndTranslation can load a known result instead.
 */
import ij.IJ;

import java.text.DecimalFormat;
import java.util.Vector;

/**
 * Description: This class compiles two point clouds into one and calculates registration parameters
 *     by solving the maximum problem in 3D space (rotation, x, y).
 * The algorithm is a straightforward voting in a discrete 3D space.
 *
 */

public class ComputeRegistration {

   // this structure includes lists of pixels from both point clouds
   // we also have rotation center coordinates, dx and dy to be added
   int numOfDonors;
   int numOfAcceptors;
   int numOfDAPairs = 0;
   /**
    * Entry i of all four lists is one candidate pair; preparePairList appends to all four
    * together, so they always have equal length.
    */
   Vector<Double> donorX = null;    // these vector arrays
   Vector<Double> donorY = null;    //   contain the coordinates
   Vector<Double> acceptorX = null; //  of candidate donor/acceptor
   Vector<Double> acceptorY = null; // pairs
   double imageDiagonal;   // of donor region
   /**
    * The expected values only steer the search; the final values are what registerPoint and
    * inverseRegisterPoint apply.
    */
   double expectedRotation;
   double expectedDx;
   double expectedDy;
   double finalRotation;
   double finalDx;
   double finalDy;

   /**
    * Donor-space point the rotation turns about; fixed after construction.
    */
   private double rotationCenterX;
   private double rotationCenterY;
   // these points are used to find rotation component to be subtracted
   private double rotationCorrectionX;
   /**
    * Negated shift caused by rotating about the center rather than the origin; recomputed by
    * computeRotationCorrection for every alpha tried.
    */
   private double rotationCorrectionY;

   // acceptance boundaries:
   private double maxOffsetX = 10.0;
   private double maxOffsetY = 10.0;
   /**
    * Half-width of the rotation-factor range scanned around expectedRotation; the constructor
    * replaces it from psmParameters.
    */
   private double rotationUncertainty = 0.1;

   boolean logit = false;
   /**
    * Squared voting radius: an offset joins a bar when its squared distance to the bar mean is
    * below this value.
    */
   private double minDistSquare = 1.0;


   /**
    * The expected translation is the donor center minus the acceptor center, and the rotation
    * turns about the donor center; the search box and spot sigma come from psmParameters.
    */
   public ComputeRegistration(PsmRegion donorRegion, PsmRegion acceptorRegion, double expectedRot) {

      this(donorRegion.getTraceCoordinates(), acceptorRegion.getTraceCoordinates(), expectedRot,
           donorRegion.getRegionCenter()[0] - acceptorRegion.getRegionCenter()[0],
           donorRegion.getRegionCenter()[1] - acceptorRegion.getRegionCenter()[1],
           donorRegion.getRegionCenter()[0], donorRegion.getRegionCenter()[1], donorRegion.getDiagonal(),
           psmParameters.registrationUncertaintyX, psmParameters.registrationUncertaintyY, psmParameters.fixedSigmaVal);
      // The delegated constructor does not set the trace counts, so they are filled here from the
      // regions.
      numOfDonors = donorRegion.getNumOfTraces();
      numOfAcceptors = acceptorRegion.getNumOfTraces();

   } // ComputeRegistration constructor


   /**
    * registers the points donorSpots[0..1][i] onto acceptorSpots[0..1][j]
    * @param expectedDx expected donor minus acceptor position, likewise expectedDy
    * @param rotationCenterX center of the rotation, in the donor points, likewise rotationCenterY
    * @param imageDiagonal diagonal of the donor area, sets the rotation steps
    * @param maxOffsetX how far a pair may lie from the expected translation, likewise maxOffsetY
    * @param sigma spot sigma, half of it is the voting tolerance
    */
   public ComputeRegistration(double[][] donorSpots, double[][] acceptorSpots, double expectedRot,
                              double expectedDx, double expectedDy, double rotationCenterX, double rotationCenterY,
                              double imageDiagonal, double maxOffsetX, double maxOffsetY, double sigma) {

      expectedRotation = expectedRot;
      this.expectedDx = expectedDx;
      this.expectedDy = expectedDy;
      this.rotationCenterX = rotationCenterX;
      this.rotationCenterY = rotationCenterY;
      this.imageDiagonal = imageDiagonal;

      this.maxOffsetX = maxOffsetX;
      this.maxOffsetY = maxOffsetY;
      rotationUncertainty = psmParameters.registrationUncertaintyAlpha;
      logit = psmParameters.registrationLog;
      // Example: sigma 3 gives radius 1.5 and minDistSquare 2.25; any sigma under 2 is raised to
      // radius 1, so minDistSquare is never below 1.
      sigma = sigma / 2.0;
      if(sigma < 1.0) {
         sigma = 1.0;
      }
      minDistSquare = sigma*sigma;

      donorX = new Vector<Double>();
      donorY = new Vector<Double>();
      acceptorX = new Vector<Double>();
      acceptorY = new Vector<Double>();

      // Pairs are filtered once, with the expected translation only and no rotation, so a pair
      // that the rotation moves outside the box is dropped here.
      int numOfPairs = preparePairList ( donorSpots, acceptorSpots );
      myLog(" number of raw pairs = " + numOfPairs + "  expected dx/dy = " + expectedDx + ", " + expectedDy);

   }


   // registration holds rotation factor, dx and dy
   public void setRotationAndTranslation(double[] registration) {
      // Reads rotation factor, dx and dy, in that order, from the first three entries.
      finalRotation = registration[0];
      finalDx = registration[1];
      finalDy = registration[2];
      myLog(" registration is set: rotation =" + finalRotation + " dx/dy =" + finalDx + " " + finalDy);
      // Needed because registerPoint and inverseRegisterPoint read the correction fields, which
      // otherwise still hold the last alpha tried.
      computeRotationCorrection(finalRotation);

   } //setRotationAndTranslation


   /**
    * Returns false when no pair voted or when the best bar is under 1.5 times the runner-up; the
    * final values are set before that score check, so they hold even when it fails.
    */
   public boolean computeRotationAndTranslation() {

      IJ.showStatus(" finding the best rotation and translation...");
      double advance;
      DecimalFormat df = new DecimalFormat("#0.0000");

      double bestScore = 0.0;
      double alphaMax = 0.0;
      double dx = 0.0;
      double dy = 0.0;
      double[] houghResult = null;

      double alphaMinCoarse = expectedRotation - rotationUncertainty;
      double alphaMaxCoarse = expectedRotation + rotationUncertainty;
      // A step of 2*distance/diagonal turns a point half a diagonal from the center by about
      // distance pixels; with a diagonal of 600 the coarse step is 0.01 and the fine step about
      // 0.00167.
      double stepSize1 = computeStepSize(imageDiagonal, 3.0);
      // Used only for the progress display; the loop itself stops by comparing a with the upper
      // bound, so floating-point sums decide the last step.
      int numOfSteps = (int) (0.5 + (alphaMaxCoarse - alphaMinCoarse)/stepSize1);

      if(logit) {
         myLog(" finding rotation - coarse phase, step=" + stepSize1);
      }
      for ( double a = alphaMinCoarse; a <= alphaMaxCoarse; a += stepSize1) {
         advance = (a-alphaMinCoarse) / stepSize1;
         IJ.showProgress(advance / numOfSteps);
         IJ.showStatus(" finding rotation - coarse phase: " + (int) advance + "/" + numOfSteps);

         double[] houghResult_a = doHoughTransform(a, false);
         double score = houghResult_a[0];
         // The strict comparison keeps the earliest alpha on ties.
         if(score > bestScore) {
            bestScore = score;
            alphaMax = a;
            houghResult = houghResult_a;
         }
         if(logit) {
            myLog("alpha= " + a + " dx= " + df.format(houghResult_a[2]) + " dy= " +
                    df.format(houghResult_a[3]) + " score= " + score);
         }
      } // for alpha in coarse rotation mesh

      // The fine phase searches two coarse steps either side of the coarse winner; bestScore
      // carries over, so a fine angle replaces the winner only with a strictly higher score.
      alphaMinCoarse = alphaMax - stepSize1 * 2.0;
      alphaMaxCoarse = alphaMax + stepSize1 * 2.0;
      stepSize1 = computeStepSize(imageDiagonal, 0.5);
      numOfSteps = (int) (0.5 + (alphaMaxCoarse - alphaMinCoarse)/stepSize1);
      if(logit) {
         myLog(" finding rotation - fine phase, step=  " + stepSize1);
      }

      for ( double a = alphaMinCoarse; a <= alphaMaxCoarse; a += stepSize1) {
         advance = (a-alphaMinCoarse) / stepSize1;
         IJ.showProgress(advance / numOfSteps);
         IJ.showStatus(" finding rotation - fine phase: " + (int) advance + "/" + numOfSteps);
         double[] houghResult_a = doHoughTransform(a, false);
         double score = houghResult_a[0];
         if(score > bestScore) {
            bestScore = score;
            alphaMax = a;
            houghResult = houghResult_a;
         }
         if(logit) {
            myLog("alpha= " + a + " dx= " + df.format(houghResult_a[2]) + " dy= " +
                    df.format(houghResult_a[3]) + " score= " + score);
         }
      } // for alpha in fine rotation mesh
      // Still null only when every transform scored 0, which happens when no pair passed
      // preparePairList.
      if(houghResult == null) {
         myLog(" ERROR: Rotation finding unsuccessful ");
         return false;
      }
      // The last transform left the correction for the last alpha tried, so it is set again for
      // the winner.
      computeRotationCorrection(alphaMax);
      dx = houghResult[2];
      dy = houghResult[3];
      finalRotation = alphaMax;
      finalDx = dx;
      finalDy = dy;
      String rS = df.format(alphaMax);
      String xS = df.format(dx);
      String yS = df.format(dy);
      myLog(" Alignment: rotationFactor =" + rS + ", dx =" + xS + ", dy=" + yS);
      myLog(" Hough: bestScore:" + houghResult[0] + ", nextScore:" + houghResult[1]);

      // With best 30: a runner-up of 14 passes, 17 only warns (30 < 34 but not < 25.5), and 21
      // fails (30 < 31.5).
      if(houghResult[0] < houghResult[1] * 2.0) {
         if(houghResult[0] < houghResult[1] * 1.5) {
            myLog(" WARNING: UNRELIABLE HOUGH SCORE ");
            return false;
         }
         else {
            myLog(" Warning: suspicious Hough score ");
         }
      }

      return true;

   } // computeRotationAndTranslation




   /**
    * Pairs every donor with every acceptor whose offset, minus the expected translation, lies
    * within ±maxOffsetX and ±maxOffsetY, bounds included; one spot can appear in many pairs, and
    * the work grows as donors times acceptors.
    */
   private int preparePairList( double[][] donorCoordinates, double[][] acceptorCoordinates ) {
      IJ.showStatus(" compiling pairs...");
      SingletonSpotList.getInstance();
      double donX, donY, accX, accY, difx, dify;
      // These local counts shadow the fields of the same name and leave them unchanged.
      int numOfDonors = donorCoordinates[0].length;
      int numOfAcceptors = acceptorCoordinates[0].length;

      for (int i = 0; i < numOfDonors; i++) {
         donX = donorCoordinates[0][i];
         donY = donorCoordinates[1][i];
         for (int j = 0; j < numOfAcceptors; j++) {
            accX = acceptorCoordinates[0][j];
            accY = acceptorCoordinates[1][j];
            difx = donX - accX - expectedDx;
            if(difx > maxOffsetX) {
               continue;
            }
            if(difx < -maxOffsetX) {
               continue;
            }
            dify = donY - accY - expectedDy;
            if(dify > maxOffsetY) {
               continue;
            }
            if(dify < -maxOffsetY) {
               continue;
            }
            donorX.add(donX);
            donorY.add(donY);
            acceptorX.add(accX);
            acceptorY.add(accY);
         } // for j
      } // for i
      return donorX.size();
   } // preparePairList


   /**
    * Applies x - a*y, a*x + y (a rotation by atan(a) scaled by sqrt(1+a*a)), then subtracts the
    * center correction and the translation, giving the matching acceptor position.
    */
   public double[] registerPoint(double x, double y) {

      double xReg, yReg;
      xReg = x - finalRotation * y - rotationCorrectionX - finalDx;
      yReg = finalRotation * x + y - rotationCorrectionY - finalDy;
      double[] xy = new double[2];
      xy[0] = xReg;
      xy[1] = yReg;
      return xy;

   } // registerPoint


   /**
    * Exact inverse of registerPoint: adding back the correction and translation gives u and v, and
    * solving u = x - a*y, v = a*x + y yields x = (u + a*v)/(1+a*a) and y = (v - a*u)/(1+a*a).
    */
   public double[] inverseRegisterPoint(double x, double y) {

      double[] xyInv = new double[2];
      double den = 1.0 / (1.0 + finalRotation * finalRotation);
      xyInv[0] = den * (x + rotationCorrectionX + finalDx +
                finalRotation * (y + rotationCorrectionY + finalDy));
      xyInv[1] = den * ((y + rotationCorrectionY + finalDy) -
                finalRotation * (x + rotationCorrectionX + finalDx));
      return xyInv;

   }


   private double computeStepSize(double diagonal, double distance) {
      return 2.0 * distance / diagonal;
   } //computeStepSize()



   // the translation alone, by the same voting at the expected rotation
   public boolean computeTranslation() {
      // doHoughTransform also sets the rotation correction for this same angle, so registerPoint
      // matches finalRotation afterwards.
      double[] houghResult = doHoughTransform(expectedRotation, false);
      finalRotation = expectedRotation;
      finalDx = houghResult[2];
      finalDy = houghResult[3];
      myLog(" Translation: dx =" + finalDx + ", dy=" + finalDy);
      myLog(" Hough: bestScore:" + houghResult[0] + ", nextScore:" + houghResult[1]);
      // A best score below 1 means there were no pairs at all.
      if(houghResult[0] < 1.0 || houghResult[0] < houghResult[1] * 1.5) {
         myLog(" WARNING: UNRELIABLE HOUGH SCORE ");
         return false;
      }
      return true;
   } // computeTranslation()



   /**
    * Logs the pairs whose registered donor lands within the voting radius of its acceptor, as a
    * check of the current result.
    */
   private void printRegisteredPairs() {
      double[] xyReg = null;
      double errx, erry;
      IJ.log("printRegPairs " + donorX.size());
      for(int i = 0; i < donorX.size(); i++) {
         xyReg = registerPoint(donorX.get(i), donorY.get(i));
         double accX = acceptorX.get(i);
         double accY = acceptorY.get(i);
         errx = accX - xyReg[0];
         erry = accY - xyReg[1];
         if(errx * errx + erry * erry < minDistSquare) {
            IJ.log( "" + accX + "," + accY + "," + xyReg[0] + "," + xyReg[1]);
         }
      }
   }


   /**
    * Each pair's offset joins every bar whose running mean is within the voting radius; if no bar
    * is that close, the offset starts a new bar.
    */
   private double[] doHoughTransform(double alpha, boolean plotOn) {

      // returns bestScore,nextScore,dx,dy: best and next best hits for Hough dx, dy
      // after image rotation by angle alpha, image spot donorX[i], donorY[i]
      // minus correction term has some dx, dy from acceptorX, acceptorY

      double[] result = {0.0, 0.0, 0.0, 0.0};
      int bestScore = 0;
      int nextScore = 0;  // for error analysis
      double bestX = 0.0;
      double bestY = 0.0;
      // Caps the number of bars; on overflow the pair loop stops and the remaining pairs are not
      // counted.
      int maxMatchVec = 10000;


      double[] matchAverageX = new double[maxMatchVec];
      double[] matchAverageY = new double[maxMatchVec];
      int[] matchScore = new int[maxMatchVec];
      int matchVecIndex = 0;
      double dx, dy;      // differences

      // Overwrites the shared correction fields, so callers must set them again once the scan over
      // angles is done.
      computeRotationCorrection(alpha);

      int numOfPairs = donorX.size();

      for (int i = 0; i < numOfPairs; i++) {
         dx = donorX.get(i) - alpha * donorY.get(i) - rotationCorrectionX - acceptorX.get(i);
         dy = alpha * donorX.get(i) + donorY.get(i) - rotationCorrectionY - acceptorY.get(i);
         double smallestDifference = 1.0E100;
         for (int j = 0; j < matchVecIndex; j++) {
            // Bars store sums, so the mean is the sum divided by the count; an offset near two
            // bars adds to both, so the counts together can exceed the number of pairs.
            double mdx = dx - matchAverageX[j] / matchScore[j];
            double mdy = dy - matchAverageY[j] / matchScore[j];
            double dist2 = mdx * mdx + mdy * mdy;
            if (dist2 < minDistSquare) {
               matchAverageX[j] += dx;
               matchAverageY[j] += dy;
               matchScore[j]++;
               if(dist2 < smallestDifference) {
                  smallestDifference = dist2;
               }
            }
         } //for j through accumulators

         // smallestDifference keeps its start value unless some bar was close.
         if(smallestDifference >= minDistSquare) {
            // a new histogram bar
            if (matchVecIndex >= maxMatchVec) {
               myLog(" WARNING: MatchVecIndex overflow ");
               break;
            }
            matchAverageX[matchVecIndex] = dx;
            matchAverageY[matchVecIndex] = dy;
            matchScore[matchVecIndex] = 1;
            matchVecIndex++;
         } // if no close bar

      } // for i through pairs


      for (int i = 0; i < matchVecIndex; i++) {
         // The strict comparison keeps the first bar on ties.
         if (bestScore < matchScore[i]) {
            bestScore = matchScore[i];
            bestX = matchAverageX[i] / matchScore[i];
            bestY = matchAverageY[i] / matchScore[i];
         }
      }
      double sdx, sdy;
      // compute nextScore only from bars far enough from the best one
      double minimumDistance = minDistSquare * 4.0;
      for (int i = 0; i < matchVecIndex; i++) {
         sdx = bestX - matchAverageX[i] / matchScore[i];
         sdy = bestY - matchAverageY[i] / matchScore[i];
         if(sdx * sdx + sdy * sdy > minimumDistance) {
            if (nextScore < matchScore[i]) {
               nextScore = matchScore[i];
            }
         }
      }

      result[0] = bestScore;
      result[1] = nextScore;
      result[2] = bestX;
      result[3] = bestY;
      return result;

   } // doHoughTransform()



   private void computeRotationCorrection(double alpha) {

      // Rotating about (cx, cy) equals rotating about the origin and then shifting by (cy*alpha,
      // -cx*alpha); these fields hold the negated shift. Example: center (100, 50) with alpha 0.01
      // gives a correction of (-0.5, 1.0).
      rotationCorrectionX = -rotationCenterY * alpha;
      rotationCorrectionY = rotationCenterX * alpha;

   } //computeRotationCorrection


   /**
    * Sends every message to the zLog singleton.
    */
   private void myLog(String msg) {
      zLog.getInstance().log(msg);
   }


} // ComputeRegistration
