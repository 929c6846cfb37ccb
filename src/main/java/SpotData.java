/**
 * one fitted spot, or a placeholder (peak false) for a frame where none was detected
 */
public class SpotData {

	static String headerString = "spotId,frameId,cX,cY,amplitude,baseline,sigma,sigmaX,sigmaY,R2,fittingFraction,orgAmp,sumGreys,fitType,peak";

	float cX, cY, amplitude, baseline;
	float sigma; // -1/(2 sigma^2)
	float sigmaX, sigmaY, R2, fittingFraction, orgAmp;
	int sumGreys, spotId, frameId;
	String fitType = "";
	boolean peak = false;

	public int getFrameId() {
		return frameId;
	}

	public void setFrameId(int frameId) {
		this.frameId = frameId;
	}

	/** one line in the order of headerString */
	public String getSpotData() {
		return spotId + "," + frameId + "," + cX + "," + cY + "," + amplitude + "," + baseline + "," + sigma + ","
				+ sigmaX + "," + sigmaY + "," + R2 + "," + fittingFraction + "," + orgAmp + "," + sumGreys + ","
				+ fitType + "," + peak;
	}
}
