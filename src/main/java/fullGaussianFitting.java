/*
 * Refines a spot's centre, widths, amplitude and baseline by fitting a 2D Gaussian to a square
 * pixel window around it. fitFullGaussian fills the shared static buffers xData, yData and pixData
 * with either the whole window or a masked subset, and sets fitLen. doOptimization then scans one
 * parameter at a time with optimizeGaussian. Each scan scores 11 candidate values by the R2 that
 * fitABR2 returns and takes the peak that interpolateBuf interpolates. A peak on the edge of a
 * scan sets fittingFailed, which stops the sequence, and the stage reached is stored as fitType.
 */
import ij.IJ;

import java.util.Random;

public class fullGaussianFitting {
	
/**
 * Shared by every instance, so the constructor only rebuilds the filters when the side length or
 * the image width changes.
 */
static int integrationSideLen, imageWidth, dataLen, compLen;
/**
 * These hold the relative x, y and grey value of each fitted pixel, and fitABR2 reads only the
 * first fitLen entries.
 */
static double[] xData, yData, pixData;
int fitLen;
static boolean logit=false;


static double filterA[] = new double[5];
static double filterB[] = new double[5];
static double filterC[] = new double[5];
int sumGreys;
boolean fittingFailed=false;
Random gen = new Random();

public fullGaussianFitting(int integrationSideLen, int imageWidth){
	if (imageWidth!=fullGaussianFitting.imageWidth || fullGaussianFitting.integrationSideLen!=integrationSideLen) {
		fullGaussianFitting.imageWidth=imageWidth;
		fullGaussianFitting.integrationSideLen=integrationSideLen;
		ZPSmoother16.getFilter(filterA,filterB,filterC,5); // interpolation function to find max in gaussian func fitting
	}
}

public void fitFullGaussian(short[]pixels, SpotData data, int minAmplitude) {
	// Rounding splits the position into an integer pixel centre and a sub-pixel offset in [-0.5,
	// 0.5], which becomes the starting x/y guess.
	int cenX=Math.round(data.cX),cenY=Math.round(data.cY);
	double dX=data.cX-cenX,dY=data.cY-cenY;
	
	dataLen = integrationSideLen*integrationSideLen;
	xData = new double[dataLen];
	yData = new double[dataLen];
	pixData = new double[dataLen];
	
	if ( data.amplitude < 2*minAmplitude )
		fitLen = createFullFittingBuffers(integrationSideLen,pixels,cenX,cenY);
	else {
		fitLen = createFittingBuffers(integrationSideLen,pixels,cenX,cenY);
		// The mask is kept only if at least half the outer pixels survived. With side 7, dataLen
		// is 49, so a fitLen below 29 falls back to the full window, and so does a 0 from a
		// rejected mask.
		if (fitLen - 9 < (dataLen-9)/2) fitLen= createFullFittingBuffers(integrationSideLen,pixels,cenX,cenY); 
	}	
	

	double fixedSigmaVal = psmParameters.fixedSigmaVal;
	double[] fitPars = new double[4];
	fitPars[0]=dX; fitPars[1]=dY; fitPars[2]=fixedSigmaVal; fitPars[3]=fixedSigmaVal;

	// orgAmp records the amplitude at the starting guess, before any scan.
	double[] fitted=fitABR2(fitPars); data.orgAmp=(float)fitted[0];
	// fitPars is updated in place and keeps every stage's result up to the one that failed.
	int fittingResult=doOptimization(fitPars);
	fitted=fitABR2(fitPars);

	logit=false;
	
	data.amplitude=(float)fitted[0];
	data.baseline=(float)fitted[1];
	data.R2=(float)fitted[2];
	if (fittingResult>0) data.cX=cenX+(float)fitPars[0];
	if (fittingResult>1) data.cY=cenY+(float)fitPars[1];
	// A result of 2 or 3 leaves the sigmas at their starting value.
	if (fittingResult>2) {data.sigmaX=(float)fitPars[2]; data.sigmaY=(float)fitPars[3];}
	else  data.sigmaX=data.sigmaY=(float)fixedSigmaVal;
	data.fittingFraction=fitLen;
	data.sumGreys=sumGreys;
	data.fitType=""+fittingResult;
	// Codes 2 to 5 are stored as they are. 6 (the first sigmaY scan failing) becomes "5.5", and 7
	// (success or any failure in the refining pass) becomes "6".
	if (fittingResult==6) data.fitType="5.5";
	if (fittingResult==7) data.fitType="6";
}

private int doOptimization( double[] fitPars ) {
	fittingFailed=false;
	
	// Each scan holds the other parameters at their current values, so the order matters: position
	// with range 1, then a common sigma, then separate sigmas, then a narrower second pass.
	double bestXval = optimizeGaussian(fitPars,0,1); // variations about the current x-offset
	if (fittingFailed) return 2;
	fitPars[0] = bestXval;
	
	double bestYval = optimizeGaussian(fitPars,1,1); // variations about the current y-offset
	if (fittingFailed) return 3;
	fitPars[1] = bestYval;
	
	double bestSigVal = optimizeGaussian(fitPars,4,1.0); // common sigma for x and y
	if (fittingFailed) return 4;
	fitPars[3] = fitPars[2] = bestSigVal;
	
	double bestSigmaX = optimizeGaussian(fitPars,2,0.5);
	if (fittingFailed) return 5;
	fitPars[2] = bestSigmaX;
	double bestSigmaY = optimizeGaussian(fitPars,3,0.5);
	if (fittingFailed) return 6;
	fitPars[3] = bestSigmaY;
	
	bestXval = optimizeGaussian(fitPars,0,0.5); // refine x-offset
	if (fittingFailed) return 7;
	fitPars[0] = bestXval;
	
	bestYval = optimizeGaussian(fitPars,1,0.5); // refine y-offset
	if (fittingFailed) return 7;
	fitPars[1] = bestYval;
	
	bestSigmaX = optimizeGaussian(fitPars,2,0.5);
	if (fittingFailed) return 7;
	fitPars[2] = bestSigmaX;
	bestSigmaY = optimizeGaussian(fitPars,3,0.5);
	if (fittingFailed) return 7;
	fitPars[3] = bestSigmaY;
	return 7;
}



	
/**
 * Samples 11 evenly spaced values centred on the current one. For i = 4, both sigmas are taken
 * from fitPars[2]. Example: range 1 at x = 0.2 gives par0 = -0.3 and dPar = 0.1, so the samples
 * run from -0.3 to 0.7, and a peak index of 4.5 returns 0.15.
 */
private double optimizeGaussian( double[] fitPars, int i, double range) {
	
	double par0=0,dPar;
	int numBufs=11;
	double[][] fitParSet = new double[numBufs][4];
	dPar=range/(numBufs-1);
	switch (i) {
	case 0: par0=fitPars[0]-range/2; break;
	case 1: par0=fitPars[1]-range/2; break;
	case 2: par0=fitPars[2]-range/2; break;
	case 3: par0=fitPars[3]-range/2; break;
	case 4: par0=fitPars[2]-range/2; break;
	}
	for (int j=0;j<numBufs;j++) {
		for (int k=0;k<4;k++) fitParSet[j][k]=fitPars[k]; // fill 2nd array
		if (i==4) { fitParSet[j][2]=fitParSet[j][3]=par0+j*dPar;  }
		else      {  fitParSet[j][i]=par0+j*dPar; }
	}
	// find the parameter value that gives the highest R2 of the fit
	double[] fittingFractions=new double[numBufs];
	String str="",str2="res,";
	str=""+i+",";
	int fitParListHelper = i;
	// In the common-sigma scan both sigma columns are equal, so column 3 is logged.
	if (i>3) fitParListHelper=3;
	
	for (int j=0;j<numBufs;j++){
		double[] fitted=fitABR2(fitParSet[j]); 
		fittingFractions[j]=fitted[2];
		if (logit) str+=""+fitParSet[j][fitParListHelper]+",";
		if (logit) str2+=""+fitted[2]+",";
	}
	double bestX = interpolateBuf(fittingFractions);
	if (logit) IJ.log("bestX = ," +bestX);
	// bestX is a fractional sample index. A peak at either end gives 0 or 10 with fittingFailed
	// set, and the caller discards that value.
	double bestPar = par0+dPar*bestX;
	if (logit) IJ.log(str+","+bestPar);
	if (logit) IJ.log(str2);
	return bestPar;
}
	
	
/**
 * Assumes an odd size and a window lying wholly inside the image, since no bounds are checked. The
 * central 3x3 is always kept.
 */
private int createFittingBuffers( int size, short[]pixels, int cenX, int cenY) {
		
		int count=0,i,j,i5,j5,numOfOuter=0,ni,nj,px;
		float pVal;
		int[] xOuter = new int [dataLen];
		int[] yOuter = new int [dataLen];
		sumGreys = 0;
		for (j=cenY-size/2,j5=-size/2;j<=cenY+size/2;j++,j5++) {
			for (i=cenX-size/2,i5=-size/2;i<=cenX+size/2;i++,i5++) {
				// Masking with 0xffff reads the short as an unsigned 16-bit grey value.
				px = imageWidth*j+i;pVal=(0xffff &pixels[px]);
				sumGreys+=pVal;
				
				if (j5 >= -1 && j5 <= 1 && i5 >= -1 && i5 <= 1) {  // close to middle
					xData[count]=i5; yData[count]=j5; pixData[count]=pVal; count++;
				}
				else { // we are on outer edge
					// The comparison pixel lies two steps nearer the centre on each axis, clamped
					// at the centre row or column, so (3,1) is compared with (1,0) and (2,2) with
					// (0,0).
					nj=0; if (j5 > 1)nj=j5-2; if (j5 < -1)nj=j5+2;
					ni=0; if (i5 > 1)ni=i5-2; if (i5 < -1)ni=i5+2;
					if (pVal>(0xffff &pixels[imageWidth*(nj+cenY)+(cenX+ni)])){ // if the pixel closer to the centre is darker
						xOuter[numOfOuter]=i5; yOuter[numOfOuter]=j5;numOfOuter++;
					}
				}
				
			}
		}
		
		// The outer lists are filled in row-major order, which maskIsRandom relies on.
		if (maskIsRandom(xOuter,yOuter,numOfOuter)) return 0;
		for (i=0;i<numOfOuter;i++) { // the outer pixels brighter than their inner neighbour join the fit
			xData[count]=xOuter[i]; yData[count]=yOuter[i];
			pixData[count]=(0xffff &pixels[imageWidth*(cenY+yOuter[i])+cenX+xOuter[i]]); count++;
		}

		return count;
	}

	
	/**
	 * Labels the outer pixels into 8-connected clusters. It returns true when one label, including
	 * the ungrouped label 0, holds more than numOfOuter-2 or more than three quarters of them, so
	 * with 8 pixels it takes 7 or more.
	 */
	private boolean maskIsRandom(int[] xOuter, int[] yOuter, int numOfOuter) {
		
		if (numOfOuter < 2) return false; // already fine
		int nextS = 1;  // score to enter, used to sort into groups
		int[] scores = new int[numOfOuter];
		// Because the lists are row-major, a later pixel can only touch pixel j in the same row or
		// the next, so the scan stops past row y+1.
		for (int j=0;j<numOfOuter;j++) {for (int k=j+1;k<numOfOuter && yOuter[k]<=yOuter[j]+1;k++) {
			if (xOuter[k]>=xOuter[j]-1 && xOuter[k]<=xOuter[j]+1) { // neighbours
				
				int score = 0;
				if (scores[j]==0) {   // current pixel is not yet in a scoring group
					if (scores[k]==0) { // neighbour not in group
						score = nextS++;
						scores[k]=score;   // both are new. set new score
						scores[j]=score;
					
					}
					else {scores[j]=scores[k];} // neighbour already in group
					
				}
				else {if (scores[k]==0) scores[k]=scores[j]; // current in group, but neighbour not ...
				else {
					if (scores[j] != scores[k]) {
						// Merging relabels every member of the neighbour's group, which leaves its
						// old label empty.
						for (int l =0; l<numOfOuter; l++) {if (scores[l]==scores[k]) scores[l]=scores[j];} // both in diff groups. merge neighbour's group into current one
					}
				}
				}

			}
		}}
		int[] groupSize = new int[nextS];  // index 0 counts the ungrouped pixels
		for (int j=0;j<numOfOuter;j++) groupSize[scores[j]]++;
		int maxSize = 0;
		
		for (int j=0;j<nextS;j++) if (groupSize[j]>maxSize) maxSize = groupSize[j];
		
		if (maxSize>numOfOuter-2) return true;
		if (maxSize>numOfOuter*3/4) return true;
		
		return false;
	}

	
	/**
	 * Takes every window pixel, with coordinates relative to the centre.
	 */
	private int createFullFittingBuffers( int size, short[]pixels, int cenX, int cenY) {
			
			int count=0,i,j,px;
			float pVal;
			sumGreys = 0;
			for (j=cenY-size/2;j<=cenY+size/2;j++) {
				for (i=cenX-size/2;i<=cenX+size/2;i++) {
					px = imageWidth*j+i;pVal=(0xffff &pixels[px]);
					sumGreys+=pVal;
				
						xData[count]=i-cenX; yData[count]=j-cenY; pixData[count]=pVal; count++;
				}		
			}		
	
			return count;
		}
	

	
	/**
	 * Builds a unit-height Gaussian at each fitted pixel, where S2ix = 1/(2 sigmaX^2). Callers
	 * read the result as amplitude, baseline and R2 at indices 0, 1 and 2.
	 */
	private double[] fitABR2( double[] fitPars ) {
		//parameters: x0,y0 = fitPars[0],[1]; sigmaX,sigmaY = fitPars[2],[3]

		int i;
		double[] datSet = new double [fitLen];
		double S2ix = 1/(fitPars[2]*fitPars[2]*2);
		double S2iy = 1/(fitPars[3]*fitPars[3]*2);
		for (i=0;i<fitLen;i++) datSet[i]=Math.exp(-(xData[i]-fitPars[0])*(xData[i]-fitPars[0])*S2ix-(yData[i]-fitPars[1])*(yData[i]-fitPars[1])*S2iy);   
			
		ZMatrixUtilities zmu = new ZMatrixUtilities();
		return zmu.getABR2(datSet,pixData,fitLen);
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private double interpolateBuf(double[] buf) {
		
		// Takes the first maximum, then uses the 5-point filter outputs as the quadratic and
		// linear terms of a parabola, whose vertex lies at an offset of -B/(2A) from the peak.
		int buflen=buf.length;
		int j,bestI=-1;
		double maxY=-1;
		for (j=0;j<buflen;j++) if (buf[j]>maxY) {
			maxY = buf[j]; // find maximum in buf
			bestI=j;
		}
		if (bestI<0) {IJ.log("ERROR - bestI is negative in interpolateBuf");return (-1);}  // no value above -1 found
		// A maximum at either end means the optimum lies outside the scanned range.
		if (bestI==buflen-1 || bestI==0) { 
			fittingFailed = true;		
			return bestI; // fitting will be ignored
		}
		
		double filterOutput1=0, filterOutput2=0;
		// Only the indices 1 and buflen-2 can reach this test.
		if (bestI>buflen-3 || bestI < 2) return bestI;// not enough neighbours for the 5-point filter
		
		for (int i=0;i<5;i++)
			{ filterOutput1+=(filterA[i]*buf[bestI+i-2]);filterOutput2+=(filterB[i]*buf[bestI+i-2]); }

	// A maximum needs negative curvature. With outputs of -0.5 and 0.2, the offset is 0.2.
	if (filterOutput1>=0) {IJ.log("ERROR: should be a peak here");return bestI;} // we have a min!!
	double result = -filterOutput2/(2*filterOutput1);
	if (result> +1 || result< -1) {IJ.log("ERROR: parabola fitting unsuccessful "); return bestI;}  // peak found is too far off
	return bestI+result;

		}



/**
 * Computes a pooled-variance two-sample t statistic from sums and counts. xvar and yvar are sums
 * of squared deviations, so dividing by df pools them. The betai argument equals 1 when the means
 * match.
 */
private double getTprob(double xsum, double x2sum,double n1,double ysum, double y2sum, double n2) {

	specialFunctions spfu = new specialFunctions();  // to calculate probability, 1-spfu.betai( ... t)
	double xvar=x2sum-xsum*xsum/n1;
	double yvar=y2sum-ysum*ysum/n2;
	double df=n1+n2-2;

	double t=(xsum/n1-ysum/n2)/Math.sqrt((xvar+yvar)/df * (1/n1+1/n2));

	return spfu.betai(df/2,0.5,df/(df+t*t));
}
	
}
