package se.zalvivex.booster.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

/**
 * A "unique" universal id generator.
 * <p/>
 * The data used to create the id is machine dependent and is a combined hash value of
 * <ul>
 * <li>hostname and</li>
 * <li>timestamp (milliseconds) and</li>
 * <li>random number</li>
 * </ul>
 * <p/>
 */
public class UuidGenerator {

    static private final SecureRandom secureRandom = new SecureRandom();
    /**
     * Ordinary ids draw from a Random that is seeded once from SecureRandom; only the
     * session-token path uses secureRandom directly.
     */
    static private final Random random = new Random(secureRandom.nextLong());
    public String seed = "";
    public String digest = "";

    static private final String hostName;

    static{
        String hostId;
        try {
            hostId = InetAddress.getLocalHost().toString();
        } catch (UnknownHostException e) {
            // Without a resolvable host, a random value keeps the seed varying per process.
            hostId = "Host" + random.nextLong();
        }
        hostName = hostId;
    }

    /**
     * Create a new random id
     */
    public UuidGenerator() {
        generate(false);
    }

    private void generate(boolean isSessionToken) {

        StringBuffer sbValueBeforeMD5 = new StringBuffer();

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            long time = System.currentTimeMillis();
            long rand = 0;
            if (isSessionToken)
                rand = secureRandom.nextLong();
            else
                rand = random.nextLong();

            // The seed has the form host:millis:random, so ids made on the same host in the same
            // millisecond still differ through the random part.
            sbValueBeforeMD5.append(hostName);
            sbValueBeforeMD5.append(":");
            sbValueBeforeMD5.append(Long.toString(time));
            sbValueBeforeMD5.append(":");
            sbValueBeforeMD5.append(Long.toString(rand));

            seed = sbValueBeforeMD5.toString();
            md5.update(seed.getBytes());

            byte[] array = md5.digest();
            StringBuffer sb = new StringBuffer();
            // Two lower-case hex characters per byte, zero-padded: 0x0A gives "0a". The 16 MD5
            // bytes yield 32 characters.
            for (int j = 0; j < array.length; ++j) {
                int b = array[j] & 0xFF;
                if (b < 0x10) sb.append('0');
                sb.append(Integer.toHexString(b));
            }

            digest = sb.toString();

        } catch (Exception e) {
            System.out.println("Error:" + e);
        }
    }

    /**
     * Return the hash value stored in this id as an upper case hex string
     * with dashes in the uuid layout.
     *
     * @return the hash value as string
     */
    @Override
    public String toString() {
        // The 32 hex characters are upper-cased and split 8-4-4-4-12, giving 36 characters with
        // the dashes.
        String raw = digest.toUpperCase();
        StringBuffer sb = new StringBuffer(36);
        sb.append(raw.substring(0, 8));
        sb.append("-");
        sb.append(raw.substring(8, 12));
        sb.append("-");
        sb.append(raw.substring(12, 16));
        sb.append("-");
        sb.append(raw.substring(16, 20));
        sb.append("-");
        sb.append(raw.substring(20));
        return sb.toString();
    }
}
