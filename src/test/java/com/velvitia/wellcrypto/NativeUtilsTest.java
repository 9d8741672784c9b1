/*
 * Exercises the native crypto wrappers under Robolectric, using a fresh key pair per test for
 * sender A and recipient B in temporary folders. Text and files are encrypted with B's public key,
 * then the tests check that B's folder decrypts them and A's folder gets null. The digest wrappers
 * are checked against Java's MessageDigest in lowercase hex. Corrupt keys, cut data, bad PEM text
 * and missing files must give the wrappers' failure answers (null, FALSE with an error, false, or
 * an empty string) rather than throw.
 */
package com.velvitia.wellcrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

/**
 * The native library through NativeUtils: encryption for another's public key, the digests, and the
 * failure answers the wrappers give.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeUtilsTest {
    /**
     * Mixes ASCII, a surrogate-pair emoji (four UTF-8 bytes) and Cyrillic (two bytes each), so a
     * wrapper that mishandles multi-byte UTF-8 fails the round trip and the digests.
     */
    private static final String TEXT = "Hi \uD83D\uDE00 there, Привет";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Private storage folders of the sender A and the recipient B, each holding its own key pair.
    private String dirA;
    private String dirB;
    private String publicB;

    @Before
    public void setUp() throws Exception {
        dirA = tmp.newFolder("a").getPath();
        dirB = tmp.newFolder("b").getPath();
        assertTrue(NativeUtils.generateRSAKeys(dirA));
        assertTrue(NativeUtils.generateRSAKeys(dirB));
        // Encryption takes the PEM text of a public key, while decryption takes only a folder, so
        // B's public key is read here as UTF-8 text.
        publicB = new String(Files.readAllBytes(new File(dirB, "public.pem").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void textAndFileComeBackOnlyForTheRecipient() throws Exception {
        AESString text = NativeUtils.aesEncryptString(TEXT, publicB);
        assertEquals(AESString.RESULT.OK, text.getResult());
        assertEquals(TEXT, NativeUtils.aesDecryptString(text.getData(), text.getKeyHex(), text.getIvHex(), dirB));
        // A's folder holds a different key pair, so the same ciphertext must decrypt to null, not
        // to some other text.
        assertNull(NativeUtils.aesDecryptString(text.getData(), text.getKeyHex(), text.getIvHex(), dirA));
        // A plaintext that contains the word error must still come back unchanged.
        AESString error = NativeUtils.aesEncryptString("No error here", publicB);
        assertEquals("No error here", NativeUtils.aesDecryptString(error.getData(), error.getKeyHex(), error.getIvHex(), dirB));

        byte[] content = new byte[5000];
        // Seed 7 gives the same 5000 bytes on every run, so a failure repeats exactly.
        new Random(7).nextBytes(content);
        File plain = tmp.newFile("audio.raw");
        Files.write(plain.toPath(), content);
        AESFile file = NativeUtils.aesEncryptFile(plain.getPath(), publicB);
        assertEquals(AESFile.RESULT.OK, file.getResult());
        // The plain file is left untouched; getData() names a separate encrypted file.
        assertArrayEquals(content, Files.readAllBytes(plain.toPath()));
        String decrypted = NativeUtils.aesDecryptFile(file.getData(), file.getKeyHex(), file.getIvHex(), dirB);
        // The decrypted copy is written into the folder given as the last argument.
        assertEquals(dirB, new File(decrypted).getParent());
        assertArrayEquals(content, Files.readAllBytes(new File(decrypted).toPath()));
        assertNull(NativeUtils.aesDecryptFile(file.getData(), file.getKeyHex(), file.getIvHex(), dirA));
        assertTrue(file.clean());
        assertFalse(new File(file.getData()).exists());
    }

    @Test
    public void hashesEqualMessageDigest() throws Exception {
        byte[] utf8 = TEXT.getBytes(StandardCharsets.UTF_8);
        assertEquals(hex("MD5", utf8), NativeUtils.md5String(TEXT));
        // hex() gives two lowercase digits per byte, so the wrappers must answer lowercase hex of
        // the UTF-8 bytes.
        assertEquals(hex("SHA3-256", utf8), NativeUtils.sha3256String(TEXT));
        assertEquals(hex("SHA3-512", utf8), NativeUtils.sha3512String(TEXT));
        assertEquals(hex("SHA-1", utf8), NativeUtils.stringSHA1(TEXT));
        File file = tmp.newFile();
        Files.write(file.toPath(), utf8);
        assertEquals(hex("SHA-1", utf8), NativeUtils.fileSHA1(file.getPath()));
    }

    @Test
    public void failuresGiveTheWrapperFailureAnswers() throws Exception {
        AESString text = NativeUtils.aesEncryptString(TEXT, publicB);
        String data = text.getData();
        String key = text.getKeyHex();
        // Flips the first hex digit between 0 and 1, keeping the length: "a3…" becomes "03…" and
        // "0f…" becomes "1f…".
        String corruptKey = (key.charAt(0) == '0' ? "1" : "0") + key.substring(1);
        assertNull(NativeUtils.aesDecryptString(data, corruptKey, text.getIvHex(), dirB));
        // Dropping the first two characters cuts the ciphertext, and decryption must then answer
        // null.
        assertNull(NativeUtils.aesDecryptString(data.substring(2), key, text.getIvHex(), dirB));

        // Text that is not a PEM key gives a FALSE result carrying an error message, with no
        // exception.
        AESString badKey = NativeUtils.aesEncryptString(TEXT, "not a key");
        assertEquals(AESString.RESULT.FALSE, badKey.getResult());
        assertNotNull(badKey.getError());

        String missing = new File(dirA, "missing.jpg").getPath();
        AESFile file = NativeUtils.aesEncryptFile(missing, publicB);
        assertEquals(AESFile.RESULT.FALSE, file.getResult());
        assertNotNull(file.getError());
        // A failed encryption has no output file, so clean() reports false.
        assertFalse(file.clean());
        assertNull(NativeUtils.aesDecryptFile(missing, text.getKeyHex(), text.getIvHex(), dirB));
        // For a missing file fileSHA1 answers an empty string, not null.
        assertEquals("", NativeUtils.fileSHA1(missing));
    }

    private static String hex(String algorithm, byte[] input) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(input)) {
            // %02x keeps the leading zero and prints a byte as unsigned: 0x0a gives "0a" and -1
            // gives "ff".
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }
}
