/*
 * Locates and measures one bright spot in a 16-bit image stored row by row in a short array.
 * fitGaussian checks that the window around a candidate pixel fits in the image. It then fits
 * parabolas to the logarithm of three-row and three-column sums to get a subpixel centre, and
 * rejects flat, distant or asymmetric peaks. Next it fits the amplitude and baseline of a Gaussian
 * of fixed or estimated width by least squares, and gethAvA fits separate x and y exponents. Image
 * size, sigma, window length and the three filters are set once by the constructor and shared by
 * every call.
 */
import ij.IJ;

public class GaussianFitter
{
	int imageWidth;
	int imageHeight;
	int imageSize;

	double sigma;

	int integrationSideLen;
	int integrationHalfSide;
	/**
	 * Each row is {dy, dx, dy*imageWidth+dx} for one window pixel, sorted by ascending squared
	 * distance from the centre.
	 */
	int[][] offsetsByRadius;

	/**
	 * Static, so it switches every instance between the fixed sigma and a width taken from the
	 * measured curvature.
	 */
	static boolean doComputeSigma=false;

	SigmaFinder sFinder;



	/**
	 * Weights from ZPSmoother16, combined with log intensities in fitGaussian into the quadratic,
	 * linear and constant terms of a parabola whose vertex gives the subpixel offset.
	 */
	double[] filterA;
	double[] filterB;
	double[] filterC;

	public GaussianFitter()
	{

	}

	/**
	 * image size from ImageParams, sigma and window from psmParameters;
	 * a given SigmaFinder gets every window that getAmplitudeAndBaseline fits
	 */
	public GaussianFitter(SigmaFinder sFinder)
	{
		this(psmParameters.fixedSigmaVal, psmParameters.integrationSideLen, ImageParams.imageWidth, ImageParams.imageHeight);
		this.sFinder=sFinder;
	}

	public GaussianFitter(double sigma,int integrationSideLen,int imageWidth,int imageHeight)
	{
		this.sigma=sigma;

		this.integrationSideLen=integrationSideLen;
		this.imageWidth=imageWidth;
		this.imageHeight=imageHeight;

		imageSize=this.imageHeight*this.imageWidth;
		integrationHalfSide=this.integrationSideLen/2;
		// Forces an odd length so the window centres on a pixel; a requested 6 gives half side 3
		// and length 7.
		this.integrationSideLen=integrationHalfSide*2+1;

		buildOffsetsByRadius();
		getFilters();
	}




	//	-------------------------------------------------------------------------


	private void getFilters()
	{
		filterA=new double[integrationSideLen];
		filterB=new double[integrationSideLen];
		filterC=new double[integrationSideLen];
		ZPSmoother16.getFilter(filterA, filterB, filterC, integrationSideLen);
	}


	//	-------------------------------------------------------------------------


	private void buildOffsetsByRadius()
	{
		int count=integrationSideLen * integrationSideLen;
		offsetsByRadius=new int[count][3];
		int[] r2=new int[count];
		int it=0;
		for(int ky=-integrationHalfSide;ky<=integrationHalfSide;ky++)
			for(int kx=-integrationHalfSide;kx<=integrationHalfSide;kx++)
			{
				offsetsByRadius[it][0]=ky;
				offsetsByRadius[it][1]=kx;
				offsetsByRadius[it][2]=ky*imageWidth+kx;
				r2[it]=ky*ky+kx*kx;
				it++;
			}
		// Exchange sort that moves all three columns together with r2, so rows stay matched and
		// the centre offset (radius 0) ends up first.
		for(int a=1;a<count;a++)
			for(int b=0;b<a;b++)
				if(r2[a]<r2[b])
				{
					int temp=r2[a];
					r2[a]=r2[b];
					r2[b]=temp;
					for(int u=0;u<3;u++)
					{
						int temp2=offsetsByRadius[a][u];
						offsetsByRadius[a][u]=offsetsByRadius[b][u];
						offsetsByRadius[b][u]=temp2;
					}
				}
	}

	//	-------------------------------------------------------------------------


	float[] fitGaussian(short[] data,int ix,int iy)
	{
		// Slot 5 holds the amplitude, so -1 there marks a rejected candidate; early returns leave
		// the other slots at zero.
		float[] results=new float[8];
		results[5]=-1;

		// The window must lie wholly inside the image, because the pixel indices below are not
		// bounds-checked.
		if( (iy < integrationHalfSide) || (iy >= imageHeight-integrationHalfSide) )
			return results;
		if( (ix < integrationHalfSide) || (ix >= imageWidth-integrationHalfSide) )
			return results;
	
		boolean debug=false;
		if(debug)IJ.log(" x="+ix+" y= "+iy);

		int start=iy-integrationHalfSide;
		int fin=start+integrationSideLen;
		int pos=start*imageWidth+ix-integrationHalfSide;
		int firstpos=pos,lastpos=pos+integrationSideLen;
		int min=1000000,max=0;
		double mean=0;
		int val;
		for(int y=start;y<fin;y++)
		{
			for(int x=firstpos;x<lastpos;x++)
			{
				// Masking reads each short as an unsigned value from 0 to 65535.
				val=data[x] & 0xffff;
				if(val<min)
					min=val;
				if(val>max)
					max=val;
				mean+=val;
			}
	
			pos+=imageWidth;
			firstpos+=imageWidth;
			lastpos+=imageWidth;
		}
		mean/=(fin-start)*(lastpos-firstpos);

		double[] sum=new double[integrationSideLen];
		// Three rows, iy-1 to iy+1 inclusive, are summed per column into a horizontal profile.
		start=iy-1;
		fin=start+2;
		pos=start*imageWidth+ix-integrationHalfSide;
		firstpos=pos;
		lastpos=pos+integrationSideLen;
		for(int y=start;y<=fin;y++)
		{
			int xpos=0;
			for(int x=firstpos;x<lastpos;x++)
			{
				val=data[x] & 0xffff;
				sum[xpos++]+=val;
			}
	
			pos+=imageWidth;
			firstpos+=imageWidth;
			lastpos+=imageWidth;
		}
		double hA,hB,hC;
		hA=hB=hC=0;
		double hval;
		double v;
		for(int x=0;x<integrationSideLen;x++)
		{
			 // After the window minimum is subtracted, the log of a Gaussian profile is a
			 // parabola; values of 1 or less give 0, which matches log(1) and keeps the log
			 // defined.
			 hval=sum[x]/3-min;
			if(hval>1)
				v=Math.log(hval);
			else
				v=0;
			hA+=filterA[x]*v;
			hB+=filterB[x]*v;
			hC+=filterC[x]*v;
		}
		
		if(debug)IJ.log("hA="+hA+" hB ="+hB+" dx = "+ (-hB/(2*hA)));
		
		// A non-negative quadratic term means there is no peak, so the candidate is rejected.
		if(hA>=0)
			return results;
		// Vertex of hA*x^2 + hB*x + hC measured from the window centre; for example hA=-0.5 and
		// hB=0.4 give dx=0.4.
		double dx=-hB/(2*hA);
		if(dx>2 || dx<-2)
			return results;
		double ixf=ix+dx;

		for(int x=0;x<integrationSideLen;x++)
			sum[x]=0;

		start=iy-integrationHalfSide;
		// Columns ix-1 to ix+1 are summed per row into the vertical profile.
		pos=start*imageWidth+ix-1;

		for(int y=0;y<integrationSideLen;y++)
		{
			for(int x=pos;x<pos+3;x++)
			{
				val=data[x] & 0xffff;
				sum[y]+=val;
			}
			pos+=imageWidth;
		}

		double vA,vB,vC;
		vA=vB=vC=0;

		for(int x=0;x<integrationSideLen;x++)
		{
			hval=sum[x]/3-min;
			if(hval>1)
				v=Math.log(hval);
			else
				v=0;
			vA+=filterA[x]*v;
			vB+=filterB[x]*v;
			vC+=filterC[x]*v;
		}
		if(debug)
			IJ.log("vA="+vA+" vB ="+vB+" dy = "+ (-vB/(2*vA)));
		
		if(vA>=0)
			return results;
		double dy=-vB/(2*vA);
		if(dy>2 || dy<-2)
			return results;	
		double iyf=iy+dy;
		
// DETECT ASYMMETRIES
		double distA=Math.abs( (hA-vA)/(hA+vA) );
		double distC=Math.abs( (hC-vC)/(hC+vC) );

		if(debug)IJ.log("distA="+distA+" distC="+distC);

		// Both quadratic terms are negative here, so hA+vA is never zero; curvatures differing by
		// more than 30 percent, or constant terms by more than 10 percent, reject a skewed spot.
		if(distA>0.30)
			return results;
		if(distC>0.1)
			return results;

		// Exponent coefficient for the configured sigma, since exp(ssi*r^2) equals
		// exp(-r^2/(2*sigma^2)); sigma 1 gives -0.5.
		double ssi=-1./(2.*sigma*sigma);

		//	-------------------------------------------------------------------------

		// THEN MEASURE A, B, S SIMULTANEOUSLY

		double ssiFit;
		if(doComputeSigma)
			ssiFit=(hA+vA)/2.;
		else
			ssiFit=ssi;

		double[] ab=getAmplitudeAndBaseline(data, ixf, iyf, ssiFit);
		double a=ab[0];
		double b=ab[1];
		
		double[] Av= gethAvA(data, ixf, iyf, a, b);

		double h;
		double av;

		// ssi is negative, so this keeps both coefficients only within a factor of three of it;
		// with ssi=-0.5 each must lie between -1.5 and about -0.167. The 1e100 returned by gethAvA
		// on failure always falls back to ssi.
		if( Av[0]>3.0*ssi && Av[0]<ssi/3.0 && Av[1]>3.0*ssi && Av[1]<ssi/3.0)
		{
			h=Av[0];
			av=Av[1];
		}
		else
		{
			h=av=ssi;
		}

		// SAVE IT
		results[0]=(float)ixf;
		results[1]=(float)iyf;
		// Only the x coefficient is stored here.
		results[2]=(float)h;
		results[3]=(float)Math.sqrt(-1./(2.*ssiFit)); // the fitted sigma
		results[4]=(float)ssiFit;
		results[5]=(float)a;
		results[6]=(float)b;

		results[7]=(float)mean;

		return results;
	}




	/**
	 * @return {amplitude, baseline, R2, fittingFraction} of the Gaussian of this sigma at (ixf, iyf)
	 */
	public double[] getAmplitudeAndBaseline(short[] data, double ixf,double iyf,boolean debug)
	{
		double[] ab=getAmplitudeAndBaseline(data, ixf, iyf, -1./(2.*sigma*sigma));
		double[] returnValue={ab[0], ab[1], 0, 0};
		int s=integrationHalfSide, side=2*s+1;
		int ix=(int)(ixf+0.5), iy=(int)(iyf+0.5);
		if( (iy < (s+2) ) || (iy >= (imageHeight-s-2) ) || (ix < (s+2) ) || (ix >= (imageWidth-s-2) ) )
			return returnValue;
		double[] e=new double[side*side];
		double[] pix=new double[side*side];
		for(int k=0;k<e.length;k++)
		{
			// k runs row by row through the window; k%side-s and k/side-s are the column and row
			// offsets, less the subpixel shift of the centre.
			double dx=k%side-s-(ixf-ix), dy=k/side-s-(iyf-iy);
			e[k]=Math.exp(-(dx*dx+dy*dy)/(2.*sigma*sigma));
			pix[k]=data[(iy+k/side-s)*imageWidth+ix+k%side-s] & 0xffff;
		}
		returnValue[2]=new ZMatrixUtilities().getABR2(e, pix, e.length)[2];
		returnValue[3]=1.0; // the fit uses every pixel of the window
		// Only positive amplitudes reach sFinder, which also excludes the -1 failure value.
		if(sFinder!=null && ab[0]>0)
			sFinder.addWindow(pix, side, ixf-ix, iyf-iy);
		if(debug)
			IJ.log(" x="+ixf+" y="+iyf+" amplitude="+ab[0]+" baseline="+ab[1]+" R2="+returnValue[2]);
		return returnValue;
	}

	/**
	 * Least-squares fit of pixel = a*e + b with e = exp(ssi*r^2) over the window; returns {a, b},
	 * or {-1, -1} near the border or when the fit is singular.
	 */
	public double[] getAmplitudeAndBaseline(short[] data, double ixf,double iyf,double ssi)
	{
		double[] returnValue=new double[2];
		int s=integrationHalfSide;
		int ix,iy;	double e;
		double sy,de=0,see=0,n=0,sumY=0,sumE=0;
		returnValue[0]=-1; returnValue[1]=-1;


		// Adding 0.5 before the cast rounds positive coordinates to the nearest pixel, so dxf and
		// dyf lie in [-0.5, 0.5).
		ix=(int)(ixf+0.5);
		iy=(int)(iyf+0.5);

		if( (iy < (s+2) ) || (iy >= (imageHeight-s-2) ) )
			return returnValue;
		if( (ix < (s+2) ) || (ix >= (imageWidth-s-2) ) )
			return returnValue;

		double dxf=ixf-ix;
		double dyf=iyf-iy;

		double dx2,dy2;

		for(int dy=-s;dy<=s;dy++)
		{
			int base=(iy+dy)*imageWidth+ix;
			dy2=dy-dyf;
			dy2*=dy2;
			for(int dx=-s;dx<=s;dx++)
			{
				dx2=dx-dxf;
				dx2*=dx2;
				e=Math.exp((dx2+dy2)*ssi);
				sy=data[base+dx] & 0xffff;
				n+=1.;
				de+=e;
				see+=(e*e);
				sumY+=sy;
				sumE+=(sy*e);
			}
		}

		// Determinant of the normal equations [see de; de n]*[a; b] = [sumE; sumY]; near zero when
		// e barely varies across the window, so no fit is returned.
		double delta=see*n-de*de;

		if( (delta<1.0e-6) && (delta>-1.0e-6) )
			return returnValue;

		// Cramer's rule applied to those normal equations.
		returnValue[0]=(sumE*n-sumY*de)/delta;
		returnValue[1]=(-sumE*de+sumY*see)/delta;

		return returnValue;
	}




	/**
	 * Fits log(value - b) = c0*dx^2 + c1*dy^2 + c2 to the core pixels and returns ZSVD's solution
	 * vector; on failure it returns {1e100, 0, 0}.
	 */
	private double[] gethAvA(short[] data, double ixf,double iyf, double a, double b)
	{
		int ic,ix,iy;
		int ips;
		double[] Av=new double[3];
		double[] k=new double[3];
		double[] l= new double[1];
		double xd,yd;
		double dxf,dyf;
		int val;

		Av[0]=1.0e100;

		ix=(int)(ixf+0.5);
		iy=(int)(iyf+0.5);
		if( (iy < integrationHalfSide+2) || (iy >= imageHeight-integrationHalfSide-2) )
			return Av;
		if( (ix < integrationHalfSide+2) || (ix >= imageWidth-integrationHalfSide-2) )
			return Av;

		dxf=ixf-ix;
		dyf=iyf-iy;
		ic=iy*imageWidth+ix;

		ZSVD fit=new ZSVD(3,1);

		int i;

		// walk outward from the centre until a pixel falls to the baseline
		for(i=0;i<offsetsByRadius.length;i++)
		{
			ips=ic+offsetsByRadius[i][2];

			val=  0xffff & data[ips];

			// Pixels are taken nearest first, so the fit stops at the first pixel at or below the
			// baseline, keeps only the connected core, and the log argument stays positive.
			if(val<=b)
				break;

			xd=offsetsByRadius[i][1]-dxf;
			xd*=xd;
			yd=offsetsByRadius[i][0]-dyf;
			yd*=yd;

			k[0]=xd;
			k[1]=yd;
			k[2]=1;
			l[0]=Math.log(val-b);

			fit.collect(k,l);
		}

		// i counts the collected pixels, so fewer than 12 is treated as too few for the three-term
		// fit.
		if(i<12)
			return Av;

		return fit.solveVec();
	}
}
