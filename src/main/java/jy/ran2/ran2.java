package jy.ran2;

/**
 * Long-period uniform deviates: two combined multiplicative congruential generators (L'Ecuyer)
 * with a Bays-Durham shuffle. The same seed gives the same sequence.
 */
public class ran2 {
    static final int M1 = 2147483563, A1 = 40014;
    static final int M2 = 2147483399, A2 = 40692;
    static final int NTAB = 32;
    static final int NDIV = 1 + (M1 - 1) / NTAB;
    static final float RNMX = 1.0f - 1.2e-7f;   // largest value returned, below 1
    int s1, s2, y;
    int[] tab = new int[NTAB];

    public ran2(int seed) {
	// Seed 0 becomes 1, since a zero state would stay zero.
	s1 = Math.max(Math.abs(seed), 1);
	s2 = s1;
	// Warm up the first generator, then fill the shuffle table
	for (int j = NTAB + 7; j >= 0; j--) {
	    // The long product cannot overflow; the remainder is below M1, so it fits back in an int.
	    s1 = (int)(s1 * (long)A1 % M1);
	    if (j < NTAB) {
		tab[j] = s1;
	    }
	}
	y = tab[0];
    }

    /** A uniform deviate strictly between 0 and 1. */
    public float get() {
	s1 = (int)(s1 * (long)A1 % M1);
	s2 = (int)(s2 * (long)A2 % M2);
	// y stays in 1..M1-1, so with NDIV 67108862 the slot j is always 0..31.
	int j = y / NDIV;
	y = tab[j] - s2;
	tab[j] = s1;
	if (y < 1) {
	    y += M1 - 1;
	}
	return Math.min((float)y / M1, RNMX);
    }
}
