package obronor.elementfleet.tech.obronor.utilities;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandomSpi;

/**
 * Provides a "SHA1PRNG" whose output depends only on its seed when it is seeded before first use, so
 * AesKeyCipher derives the same key from the same password on every run.
 */
public final class PrngProvider extends Provider {

    public PrngProvider() {
        super("LegacyPrng", "1.0", "Seeded SHA1PRNG");
        // Registered under the standard name, so asking this provider for SHA1PRNG yields this
        // engine.
        put("SecureRandom.SHA1PRNG", SeededSha1Prng.class.getName());
    }

    /** SHA-1 over the seed and a counter, block after block. */
    public static final class SeededSha1Prng extends SecureRandomSpi {
        /**
         * Seeds accumulate: each setSeed appends to the existing state rather than replacing it.
         */
        private byte[] state = new byte[0];
        private long counter;

        @Override
        protected void engineSetSeed(byte[] seed) {
            byte[] next = new byte[state.length + seed.length];
            System.arraycopy(state, 0, next, 0, state.length);
            System.arraycopy(seed, 0, next, state.length, seed.length);
            state = next;
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            try {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                int filled = 0;
                while (filled < bytes.length) {
                    sha1.update(state);
                    // The counter goes in as 8 little-endian bytes. It keeps counting across
                    // calls, so the same state gives new bytes each time.
                    for (int i = 0; i < 8; i++) {
                        sha1.update((byte) (counter >>> (8 * i)));
                    }
                    counter++;
                    byte[] block = sha1.digest();
                    // Each SHA-1 block is 20 bytes. A 32-byte request takes 20 from one block and
                    // 12 from the next, and the other 8 are dropped.
                    int n = Math.min(block.length, bytes.length - filled);
                    System.arraycopy(block, 0, bytes, filled, n);
                    filled += n;
                }
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            byte[] seed = new byte[numBytes];
            // Generated seeds come from the same stream, so they too depend only on the seeds
            // given so far.
            engineNextBytes(seed);
            return seed;
        }
    }
}
