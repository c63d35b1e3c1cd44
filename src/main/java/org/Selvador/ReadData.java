/*
 * Plain public holder grouping reads with margin and rate values.
 */
package org.Selvador;

import java.util.List;

public class ReadData {
	public ShortRead[] reads;
	public List<ShortRead> readList;

	public double upstreamMarginRate;
	public double downstreamMarginRate;
	public double[] rates;
}
