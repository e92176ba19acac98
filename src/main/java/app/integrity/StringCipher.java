package app.integrity;

public interface StringCipher {

    /**
     * Returns the format that decrypt expects as its input.
     */
    String encrypt(String plainText);

    /**
     * @param encryptedText encoded IV followed by the GCM ciphertext and tag
     * @return plain text, or null
     */
    String decrypt(String encryptedText);
}
