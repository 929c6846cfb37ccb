/**
 * the fits above the minimum intensity in the other regions, for the amplitude histograms
 */
public class Singleton1BSpotList extends SingletonSpotList {

	private static Singleton1BSpotList instance = null;

	public static Singleton1BSpotList getInstance() {
		if (instance == null) instance = new Singleton1BSpotList();
		return instance;
	}
}
