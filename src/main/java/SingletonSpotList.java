import java.util.Vector;

/**
 * the one list of all spots; a spot's id is its index in the list
 */
public class SingletonSpotList {

	private static SingletonSpotList instance = null;

	private Vector<SpotData> spots = new Vector<SpotData>();

	protected SingletonSpotList() {
	}

	public static SingletonSpotList getInstance() {
		if (instance == null) instance = new SingletonSpotList();
		return instance;
	}

	public void addSpot(SpotData spotData) {
		spotData.spotId = spots.size();
		spots.add(spotData);
	}

	/** a detected spot from GaussianFitter.fitGaussian's result */
	public void addSpot(int frame, float[] fit) {
		SpotData spotData = new SpotData();
		spotData.cX = fit[0];
		spotData.cY = fit[1];
		spotData.sigma = fit[4];
		spotData.amplitude = fit[5];
		spotData.baseline = fit[6];
		spotData.peak = true;
		spotData.setFrameId(frame);
		addSpot(spotData);
	}

	public int getLastSpotId() {
		return spots.size() - 1;
	}

	public SpotData getLastSpot() {
		return spots.lastElement();
	}

	public SpotData getSpot(int spotId) {
		return spots.get(spotId);
	}

	public int getListSize() {
		return spots.size();
	}

	/** empties the list, the numbering restarts */
	public void cleanup() {
		spots.clear();
	}

	public void setZeroSpots() {
		cleanup();
	}
}
