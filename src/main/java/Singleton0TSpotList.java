/**
 * every fit in the source region, for the amplitude histograms
 */
public class Singleton0TSpotList extends SingletonSpotList {

	private static Singleton0TSpotList instance = null;

	public static Singleton0TSpotList getInstance() {
		if (instance == null) instance = new Singleton0TSpotList();
		return instance;
	}
}
