package org.BeltaLin.HapMonster3;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReadInformationAllocatorTest {
	@Test
	public void conflictingSegmentsTakeOppositeDirections() {
		// one position read by segment 0 with allele A and by segment 1 with allele B; segment 2 conflicts with none
		ReadInformationAllocator allocator = new ReadInformationAllocator(new int[][]{{0, 1}, {2}}, new int[][]{{0, 0}, {1, 1}, {2, 0}}, 3);
		allocator.getLogMarginalOfG(0)[0] = 50; // a homozygous position passes no direction on
		allocator.getLogMarginalOfDirection(0)[0] = 5;
		allocator.propagate();
		double[] direction = allocator.getLogMarginalOfDirection(1);
		// Segment 0 favours direction 0 by 5 in log. Segment 1 reads the other allele at the same
		// position, so it must favour direction 1 by more than 4.
		assertTrue(direction[0] + " " + direction[1], direction[1] - direction[0] > 4);
	}
}
