package app.security;

/**
 * Derives the root key of request signing from the app's key material. The key material and its
 * derivation are not part of this source: no root key is derived, so the work key stays empty and
 * requests carry an empty signature.
 */
public final class KeyDerivation {
    private KeyDerivation() {
    }

    /**
     * @return the root key; empty, as this build holds no key material
     */
    public static byte[] deriveRootKey(String firstPart, String secondPart, String thirdPart, byte[] salt,
        boolean isSha256) {
        return new byte[0];
    }
}
