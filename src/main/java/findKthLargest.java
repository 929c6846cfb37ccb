import ij.IJ;

/**
 * Selection by three-way partition around the middle element, recursing into one side only.
 */
public class findKthLargest {

	// find the k'th largest value in an array, k = length * fraction (rounded)
	
	public double findKthLargestVal (double [] values, double fraction){
		int length = values.length;
		// Example: 25 values with fraction 0.1 give k = 3, the third largest, and fraction 1 gives
		// the smallest. A fraction above 1, or an empty array, puts k beyond length and takes the
		// error path, which returns 0.
		int k = (int) (length * fraction + 0.5);
		if (k < 1) k = 1; // fraction 0: the largest value
		double [] valuesIn = new  double [length];
		double [] valuesLT = new double [length];
		double[] valuesGT = new double [length];
		// The recursion uses the searched array as scratch space, so a copy keeps the caller's
		// array unchanged.
		for (int i = 0; i < length; i++) valuesIn[i] = values[i];
		return findKthLargest (valuesIn, valuesLT, valuesGT, length,  k);
	}

	/**
	 * findKthLargest should return k'th largest element in array A[0..length)
	 * @param A
	 * @param valuesLT
	 * @param valuesGT
	 * @param length
	 * @param k
	 * @return
	 */
	private double findKthLargest (double [] A, double[] valuesLT, double[] valuesGT, int length,  int k) {
		double kthLargest = 0;
		if (k < 0 || length < k) {IJ.error ("bad parameter in findKthLargest");return kthLargest;};  // k must be in range
		if (length == 1) return A[0]; // return the only value

		double pivot = A[length / 2];
		int ltLoc = 0, gtLoc =0;
		int nEqual = 0; 

		// partition A[] into LT, GT and EQ parts
		for (int i = 0; i < length; i++) {
			if      (A[i] < pivot) valuesLT[ltLoc++] = A[i];
			else if (A[i] > pivot) valuesGT[gtLoc++] = A[i];
			else nEqual++;
		}
 
		// If k <= gtLoc, the answer is in GT with the same k. If k > length - ltLoc, it is in LT
		// at rank k - (length - ltLoc). Otherwise it equals the pivot. Example: for 5,4,3,2,1 with
		// k = 4, LT {2,1} is searched with k = 1, giving 2.
		if (gtLoc >= (k)) // Case 1: k-th largest is in GT
			return findKthLargest (valuesGT, valuesLT, A, gtLoc,  k);
		else if (ltLoc > (length-k))// Case 2: k-th largest is in LT
			return findKthLargest (valuesLT, valuesGT, A, ltLoc,  ltLoc - (length - k)) ; // range: (length-k)-th .. lt
		else // Case 3: k is just the pivot
			return pivot;
	}
	
	/** ints
	 * 
	 * @param values
	 * @param fraction
	 * @return
	 */
	public int findKthLargestVal (int [] values, double fraction){
		int length = values.length;
		int k = (int) (length * fraction + 0.5);
		if (k < 1) k = 1; // fraction 0: the largest value
		int [] valuesIn = new  int [length];
		int [] valuesLT = new  int [length];
		int [] valuesGT = new  int [length];
		for (int i = 0; i < length; i++) valuesIn[i] = values[i];
		return findKthLargest (valuesIn, valuesLT, valuesGT, length,  k);
	}

	/**
	 * findKthLargest should return k'th largest element in array A[0..length)
	 * @param A
	 * @param valuesLT
	 * @param valuesGT
	 * @param length
	 * @param k
	 * @return
	 */
	private int findKthLargest (int [] A, int[] valuesLT, int[] valuesGT, int length,  int k) {
		int kthLargest = 0;
		if (k < 0 || length < k) {IJ.error ("bad parameter in findKthLargest");return kthLargest;};  // k must be in range
		if (length == 1) {
			return A[0]; // found!
		}

		int pivot = A[length / 2];
		int ltLoc = 0, gtLoc =0;
		int nEqual = 0; 

		// partition A[] into LT, GT and EQ parts
		for (int i = 0; i < length; i++) {
			if      (A[i] < pivot) valuesLT[ltLoc++] = A[i];
			else if (A[i] > pivot) valuesGT[gtLoc++] = A[i];
			else nEqual++;
		}
	 
		if (gtLoc >= (k)) // Case 1: k-th largest is in GT
			return findKthLargest (valuesGT,valuesLT, A, gtLoc, k);
		else if (ltLoc > (length-k)) {// Case 2: k-th largest is in LT
			return findKthLargest (valuesLT, valuesGT,A,  ltLoc, ltLoc - (length - k)) ; // range: (length-k)-th .. lt
		}
		else // Case 3: k is just the pivot
			return pivot;
	}
}
