/**
 * the fits above the minimum intensity in the source region, for the amplitude histograms
 */
public class Singleton0BSpotList extends SingletonSpotList {

	private static Singleton0BSpotList instance = null;

	public static Singleton0BSpotList getInstance() {
		if (instance == null) instance = new Singleton0BSpotList();
		return instance;
	}
}
