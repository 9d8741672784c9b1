// Stands in for the messenger server (its crypto): the signature hash H, SHA-1 of files and the
// wrapping of the registration auth key for the user's public key, with the JDK's crypto alone.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {
    }

    /** H(x) = md5hex(sha3_256hex(x)), both over UTF-8 and lowercase. */
    static String h(String s) {
        return digest("MD5", digest("SHA3-256", s.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
    }

    static String sha1(byte[] data) {
        return digest("SHA-1", data);
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static int randomInt(int bound) {
        return RANDOM.nextInt(bound);
    }

    /**
     * The scheme of aesEncryptString: AES-256-CBC/PKCS#7 with a random key K and IV; returns
     * {hex(ciphertext), hex(RSA-OAEP-SHA1(pub, K)), hex(IV)}. The key is SubjectPublicKeyInfo, PEM or bare base64.
     */
    static String[] encrypt(String plain, String publicKey) throws GeneralSecurityException {
        byte[] der = Base64.getMimeDecoder().decode(publicKey.replaceAll("-----[^-]*-----", ""));
        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        byte[] k = new byte[32];
        byte[] iv = new byte[16];
        RANDOM.nextBytes(k);
        RANDOM.nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, pub);
        return new String[]{hex(aes.doFinal(plain.getBytes(StandardCharsets.UTF_8))), hex(rsa.doFinal(k)), hex(iv)};
    }

    private static String digest(String algorithm, byte[] data) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        }
        return sb.toString();
    }
}
