/**
 * every fit in the other regions, for the amplitude histograms
 */
public class Singleton1TSpotList extends SingletonSpotList {

	private static Singleton1TSpotList instance = null;

	public static Singleton1TSpotList getInstance() {
		if (instance == null) instance = new Singleton1TSpotList();
		return instance;
	}
}
