package app.compression;

// Frequency tables for a symbol context model, set up with their initial values

final class ContextModel {
	protected int[] symbolCounts, escapeCounts, totals, lengthCounts;
	protected int order, limit, context;
	protected int[][] contexts;

	public ContextModel(byte[] dataArray, int maxOrder) {

		this.order = maxOrder;

		limit = 10;
		symbolCounts = new int[256];
		escapeCounts = new int[256];
		totals = new int[256];
		lengthCounts = new int[32];

		contexts = new int[256][]; // symbols are from 0 to 255

		for (int i = 0; i < 256; i++) {
			contexts[i] = new int[4];
			// Starting values are spread evenly over 0 to 4096: symbol i gets i * 16, so 255
			// starts at 4080.
			int freq_tot = (i << 12) / 256;
			contexts[i][0] = freq_tot;
			contexts[i][1] = freq_tot;
			contexts[i][2] = freq_tot;
			totals[i] = 256;
			escapeCounts[i] = 0;
		}
	}

}
