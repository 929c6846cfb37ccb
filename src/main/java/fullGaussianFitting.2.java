import ij.IJ;

import java.util.Random;

// perform full gaussian fitting to peaks found by the peak fitter
public class fullGaussianFitting  {
	// fitting bounds - +/- (integrationSideLen - 1) /2
	static int integrationSideLen;
	static int imageWidth;


	static int dataLen;
	static int compLen;
	
	static double[] xData;
	static double[] yData;
	static double[] pixData;
	int fitLen;
	
	
	static boolean logit = false;
	
	// for calculating second derivatives
	static double[] filterA  = new double[5];
	static double[] filterB  = new double[5];
	static double[] filterC  = new double[5];
	
	int sumGreys;
	
	// set to true if the best value of a parameter search lies at the edge of the search range
	boolean fittingFailed = false;
	
	double tProbability;
	
	Random gen;
	
	public fullGaussianFitting(int isl, int width) {
		// don't recalculate static arrays if they are already set up
		if (width != imageWidth || integrationSideLen != isl) {
			imageWidth = width;
			integrationSideLen = isl;
			// The filter size 5 must match filterSize in interpolateBuf.
			ZPSmoother16.getFilter(filterA,filterB,filterC,5);
		}
		gen = new Random();
	}
	
	
	// routine which does the fitting
	public void fitFullGaussian(short[] pixelsTwoD, SpotData sp, int threshold) {
		// Fitting works in offsets from the rounded centre, so the start offsets lie within ±0.5.
		int posX = Math.round(sp.cX);
		int posY = Math.round(sp.cY);
		final double startX = sp.cX - posX;
		final double startY = sp.cY - posY;
		dataLen = integrationSideLen * integrationSideLen;
		xData = new double[dataLen];
		yData = new double[dataLen];
		pixData = new double[dataLen];
		// Peaks below twice the threshold always use every pixel in the window.
		if (sp.amplitude < 2 * threshold) {
			fitLen = createFullFittingBuffers(integrationSideLen, pixelsTwoD, posX, posY);
		} else {
			fitLen = createFittingBuffers(integrationSideLen, pixelsTwoD, posX, posY);
			// if this is mostly edge, use full fitting method instead
			if (fitLen - 9 < (dataLen - 9) / 2) {
				fitLen = createFullFittingBuffers(integrationSideLen, pixelsTwoD, posX, posY);
			}
		}
		
		double sigma = (double) psmParameters.fixedSigmaVal;

		
		double[] fittedParams = new double[4];
		fittedParams[0] = startX;		// cX
		fittedParams[1] = startY;		// cY
		fittedParams[3] = sigma;		// sigmaY
		fittedParams[2] = sigma;		// sigmaX

		int optLevel = doOptimization(fittedParams);
		

		// fitted parameter names
		//  0 - centerX
		//  1 - centerY
		//  2 - sigmaX
		//  3 - sigmaY
	
		// refit with the optimized values to get amplitude, baseline and R2
		double[] parVals = fitABR2(fittedParams);
		
		logit = false;
		sp.amplitude = (float) parVals[0];
		sp.baseline = (float) parVals[1];
		sp.R2 = (float) parVals[2];
		// A failed stage never writes its parameter, so fittedParams holds the last accepted
		// values.
		if (optLevel > 0)
			sp.cX = posX + (float) fittedParams[0];

		if (optLevel > 1)
			sp.cY = posY + (float) fittedParams[1];

		if (optLevel > 2) {
			sp.sigmaX = (float) fittedParams[2];
			sp.sigmaY = (float) fittedParams[3];
		} else
			sp.sigmaX = sp.sigmaY = (float) sigma;
		
		sp.fittingFraction = fitLen;
		sp.sumGreys = sumGreys;
		sp.fitType = ""+optLevel;
		// Levels 6 and 7 are reported as "5.5" and "6".
		if (optLevel == 6)
			sp.fitType = "5.5";
		if (optLevel == 7)
			sp.fitType = "6";
		
		sp.tProb = (float) tProbability;
	}
	

	// progressively optimize more paramaters
	private int doOptimization(double[] fittedParams) {
		// optimization level 1 - fit centre x
		fittingFailed = false;
		
		double bestX = optimizeGaussian(fittedParams, 0, 1);
		
		if (fittingFailed)
			return 2;
		fittedParams[0] = bestX;

		// optimization level 2 - fit centre y
		double bestY = optimizeGaussian(fittedParams, 1, 1);
		if (fittingFailed)
			return 3;
		fittedParams[1] = bestY;
		
		
		// optimization level 4 - refit X and Y sigmas individually
		// level 3 is fitting both of them together
		
		// optimization level 3 - fit just the sigmas to start with
		// set to a circular gaussian
		double bestS = optimizeGaussian(fittedParams, 4, 1);
		if (fittingFailed)
			return 4;
		fittedParams[2] = bestS;
		fittedParams[3] = bestS;
		// After the joint sigma fit, each sigma is refined over a narrower range of 0.5.
		bestX = optimizeGaussian(fittedParams, 2, 0.5);
		if (fittingFailed)
			return 5;
		fittedParams[2] = bestX;
		bestY = optimizeGaussian(fittedParams, 3, 0.5);
		if (fittingFailed)
			return 6;
		fittedParams[3] = bestY;
		
		// optimization level 5 - refit everything to see if we can get a better answer
		bestX = optimizeGaussian(fittedParams, 0, 0.5);
		if (fittingFailed)
			return 7;
		fittedParams[0] = bestX;
		bestY = optimizeGaussian(fittedParams, 1, 0.5);
		if (fittingFailed)
			return 7;
		fittedParams[1] = bestY;
		bestX = optimizeGaussian(fittedParams, 2, 0.5);
		if (fittingFailed)
			return 7;
		fittedParams[2] = bestX;
		bestY = optimizeGaussian(fittedParams, 3, 0.5);
		if (fittingFailed)
			return 7;
		fittedParams[3] = bestY;
		
		return 7;
	}
	
	
	
	// fit 11 curves, where a parameter changes by 'range' between one end and the other
	private double optimizeGaussian(double[] inpts, int parNumber, double range) {
		double[][] fittedParameters = new double[11][4];
		// for paramter 4, we vary sigma in both X and Y at the same time
		double startAt = 0;
		// The 11 samples span range in steps of range/10. For example, range 1 centred on c runs
		// from c-0.5 to c+0.5 in steps of 0.1.
		final double inc = range / 10.0;
		
		// find starting points
		switch (parNumber) {
		case 0:
			startAt = inpts[0] - range / 2;
			break;
		case 1:
			startAt = inpts[1] - range / 2;
			break;
		case 2:
			startAt = inpts[2] - range / 2;
			break;
		case 3:
			startAt = inpts[3] - range / 2;
			break;
		// The joint sigma sweep starts from sigmaX and sets both sigmas.
		case 4:
			startAt = inpts[2] - range / 2;
			break;
		}
		
		// build values
		for (int i = 0; i < 11; i++) {
			for (int j = 0; j < 4; j++)
				fittedParameters[i][j] = inpts[j];
			
			if (parNumber == 4)
				fittedParameters[i][2] = fittedParameters[i][3] = startAt + i * inc;
			else
				fittedParameters[i][parNumber] = startAt + i * inc;
		}
	
		// test values
		double[] sqErrs = new double[11];
		String s1 = "" + parNumber + ",";
		String s2 = "res,";
		int parameterToMonitor = parNumber;
		if (parNumber > 3)
			parameterToMonitor = 3;
		for (int i = 0; i < 11; i++) {
			// parVals[2] is the R2 of the fit
			double[] parVals = fitABR2(fittedParameters[i]);
			// This holds R2, not squared error, so the highest value is best.
			sqErrs[i] = parVals[2];
			if (logit) s1 += fittedParameters[i][parameterToMonitor] + ","; 
			if (logit) s2 += parVals[2] + ",";
		}
		
		// need to make sure we don't get peaks from skyward curvature at the edges
		double bestI = interpolateBuf(sqErrs);
		if (logit) IJ.log("bestX = ," + bestI);
		// This maps the fractional sample index back to a parameter value. For example, startAt =
		// -0.5, inc = 0.1 and bestI = 6.3 give 0.13.
		double bestX = startAt + bestI * inc;
		if (logit) IJ.log(s1 + "," + bestX);
		
		if (logit) IJ.log(s2);
		
		return bestX;
	}
	
	
	// creates minimal data buffers for peaks in mostly empty regions
	private int createFittingBuffers(int isl, short[] pixels, int posX, int posY) {
		int index = 0;
		int maskCount = 0;
		int[] mask_xData = new int[dataLen];	// for masks arrays, we just keep the top ones
		int[] mask_yData = new int[dataLen];
		
		sumGreys = 0;
		int halfSide = isl / 2;
		// keep the central 3x3 points and record edge points brighter than their inner neighbour
		for (int y = -halfSide; y <= halfSide; y++) {
			for (int x = -halfSide; x <= halfSide; x++) {

				// The mask reads the short as an unsigned 16-bit grey value.
				float px = (0x0000ffff) & pixels[(posX + x) + (posY + y) * imageWidth];
				sumGreys += px;
				// check if it's an edge
				if (y < -1 || y > 1 || x < -1 || x > 1) {
					int nx = 0;
					int ny = 0;
					if (x > 1)
						nx = x - 2;
					if (x < -1)
						nx = x + 2;
					if (y > 1)
						ny = y - 2;
					if (y < -1)
						ny = y + 2;
					// The window must lie inside the image because no bounds are checked here.
					float px2 = (0x0000ffff) & pixels[(posX + nx) + (posY + ny) * imageWidth];
					if (px > px2) {
						// keep this point
						mask_xData[maskCount] = x;
						mask_yData[maskCount] = y;
						maskCount++;
					}
				} else {
					// definitely keep this point
					xData[index] = x;
					yData[index] = y;
					pixData[index] = px;
					index++;
				}
			}
		}
		// check if edge is mostly random
		boolean isRandom = maskIsRandom(mask_xData, mask_yData, maskCount);
		// Returning 0 makes the caller fall back to the full window.
		if (isRandom) {
			// use full fitting alg instead
			return 0;
		}
		// the kept edge points join the central ones
		for (int i = 0; i < maskCount; i++) {
			xData[index] = mask_xData[i];
			yData[index] = mask_yData[i];
			pixData[index] = (0x0000ffff) & pixels[(posX + mask_xData[i]) + (posY + mask_yData[i]) * imageWidth];
			index++;
		}
		return index;
	}
	// check if edge is mostly random
	private boolean maskIsRandom(int[] mask_xData, int[] mask_yData, int maskCount) {
		int[] group;
		// Fewer than two kept edge points never count as random.
		if (maskCount < 2)
			return false;
		
		// how many groups
		int numGroups = 1;
		group = new int[maskCount];
		for (int counter = 0; counter < maskCount; counter++) {
			for (int q = counter + 1; q < maskCount; q++) {
				// add this entry to that group if it's x or y position is less than 2 off
				if (mask_yData[q] > mask_yData[counter] + 1)
					break;
				if (mask_xData[q] >= mask_xData[counter] - 1 && mask_xData[q] <= mask_xData[counter] + 1) {
					if (group[counter] == 0) {
						// test is satisfied, but no continuation yet
						if (group[q] == 0) {
							// neither set yet, so start new list
							group[q] = numGroups;
							group[counter] = numGroups;
							numGroups++;
						}
						else {
							// q already set, so counter will be as well
							group[counter] = group[q];
						}
					} else {
						// test is satisfied and currentNumberList is set from a previous q
						if (group[q] == 0) {
							// new value for q, so set it to currentNumber
							group[q] = group[counter];
						} else {
							// q already set, so check if it's different to counters
							if (group[counter] != group[q]) {
								// replace q's group number with counter's group number
								int oldGroup = group[q];
								for (int i = 0; i < maskCount; i++) {
									if (group[i] == oldGroup)
										group[i] = group[counter];
								}
							}
						}
					}
				}
			}
		}
		int[] groupTotals = new int[numGroups];
		for (int i = 0; i < maskCount; i++) {
			// Points never joined to a group stay in group 0 and are counted together there.
			groupTotals[group[i]]++;
		}
		int maxGroupNumber = 0;			// get biggest totals
		for (int i = 0; i < numGroups; i++)
			if (groupTotals[i] > maxGroupNumber) {
				maxGroupNumber = groupTotals[i];
			}
		// we become random when more than 75% of the edge points are in the same group
		if (maxGroupNumber > maskCount - 2) {
			return true;
		}
		if (maxGroupNumber > maskCount * 3 / 4) {
			return true;
		}
		return false;
	}
	
	
	// buiild buffers for full Gaussian curve fitting
	private int createFullFittingBuffers(int isl, short[] pixels, int posX, int posY) {
		int index = 0;
		sumGreys = 0;
		// put all these pixels into a single dimensional array
		int halfSide = isl / 2;
		for (int y = -halfSide; y <= halfSide; y++) {
			for (int x = -halfSide; x <= halfSide; x++) {
				float px = (0x0000ffff) & pixels[(posX + x) + (posY + y) * imageWidth];
				sumGreys += px;
				xData[index] = x;
				yData[index] = y;
				pixData[index] = px;
				index++;
			}
		}
		return index;
	}
	

	// optimize a and b of fitted curve for final time to get r for verificaiton
	private double[] fitABR2(double[] fittedParameters) {
		double[] fittingWeights  = new double[fitLen];
		
		// calculate the a[0] and a[1] parameters
		
		// sumX = sum(exp(-((r-r0)^2)/2*stdDevsq ))
		double rdc;
		double rs;
		double twoStdDevSqX = 2 * fittedParameters[2] * fittedParameters[2];
		double twoStdDevSqY = 2 * fittedParameters[3] * fittedParameters[3];
		// The reciprocal is taken once so the loop only multiplies. A zero sigma gives infinity.
		twoStdDevSqX = 1 / twoStdDevSqX;
		twoStdDevSqY = 1 / twoStdDevSqY;
		for (int i = 0; i < fitLen; i++) {
			rdc = (xData[i] - fittedParameters[0]);
			rs = -(rdc * rdc * twoStdDevSqX);
			rdc = (yData[i] - fittedParameters[1]);
			rs += -(rdc * rdc * twoStdDevSqY);
			
			// Each weight is a unit-amplitude Gaussian evaluated at a kept pixel.
			fittingWeights[i] = Math.exp(rs);
		}
		
		// now optimize a and b for last time 
		ZMatrixUtilities mu = new ZMatrixUtilities();
		// need to set 'fitlen' variable before calling getab
		double[] xx = mu.getABR2(fittingWeights, pixData, fitLen);
		
		return xx;
	}
	
	

	// returns interpolated buf position
	private double interpolateBuf(double[] buffer) {
		int length = buffer.length;
		
		// If no value exceeds -1 (including NaN), bestI stays -1.
		double bestV = -1;
		int bestI = -1;
		for (int i = 0; i < length; i++)
			if (buffer[i] > bestV) {
				bestV = buffer[i];
				bestI = i;
			}
		if (bestI == -1) {
			IJ.log("ERROR - bestI is negative in interpolateBuf");
			return -1;
		}
		// don't fit the corners...
		if (bestI == length - 1 || bestI == 0) {
			fittingFailed = true;
			return (double) bestI;
		}
				
		// Index 1 or length-2 cannot centre the 5-tap filter, so the whole-sample position is
		// returned.
		if (bestI > length - 3 || bestI < 2)
			return (double) bestI;

		
		double a = 0;
		double b = 0;
		int filterSize = 5;
		for (int k = 0; k < filterSize; k++) {
			a += filterA[k] * buffer[bestI + k - filterSize / 2];
			b += filterB[k] * buffer[bestI + k - filterSize / 2];
		}
		
		// a acts as the second derivative, which must be negative at a maximum.
		if (a >= 0) {
			// something has gone wrong
			IJ.log("ERROR: should be a peak here");
			return (double) bestI;
		}
			

		// check if this is a parabola
		b = -b / (2 * a);
		if (b > 1 || b < -1) {
			IJ.log("ERROR: parabola fitting unsuccessful ");
			return (double) bestI;
		}
			
		
		// if we get here, then we have a peak at bestI - interpolate
		return (double) bestI + b;
	}
	
	
	// two-sample t-test probability from sums, sums of squares and sample sizes
	private double getTprob(double sumA, double sumAA, double lenA, double sumB, double sumBB, double lenB) {
		specialFunctions sf = new specialFunctions();
		// This is the pooled sum of squared deviations of both samples.
		double ss = (sumAA - sumA * sumA / lenA) + (sumBB - sumB * sumB / lenB);
		double dof = (lenA + lenB - 2);
		double t = (sumA / lenA - sumB / lenB) / Math.sqrt(ss / dof * (1 / lenA + 1 / lenB));
		// This is the two-tailed Student t probability via the incomplete beta function.
		double prob = sf.betai((double) 0.5 * dof, (double) 0.5, (double) dof / (dof + t * t));
		
		return prob;
	}
}
