/*
 * Builds a random identifier by MD5-hashing a string of host text, the current time in
 * milliseconds and a random long, kept as 32 lowercase hex digits and shown in 8-4-4-4-12 dashed
 * form.
 */
package se.zalvivex.booster.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

public final class Uuid
{
	// Use a seeded random for just about everything. A SafeRandom is only used to
	// initialize the seed, once
	private final static Random random;
	private final static SecureRandom secureRandom = new SecureRandom();
	/**
	 * This block must stay before the hostId block: static initializers run in text order, and the
	 * hostId fallback draws from random.
	 */
	static
	{
		long seed = secureRandom.nextLong();
		random = new Random(seed);
	}
	
	private static final String hostId;
	static
	{
		String id = null;
		try
		{
			InetAddress ipAddress = InetAddress.getLocalHost();
			// InetAddress.toString gives the host name, a slash and the literal address.
			id= ipAddress.toString();
		}
		catch (UnknownHostException ex)
		{
			id = "Host" + random.nextLong();
		}
		hostId = id;
	}
	
	public String source = "";
	public String hexDigest = "";
	
	public Uuid()
	{
		// Always uses the seeded Random; the SecureRandom path in generate is taken only when
		// passed true.
		generate(false /* safeRandom */);
	}
		

	private void generate(boolean safeRandom)
	{
		StringBuffer rawBuffer = new StringBuffer();
		try
		{	
			MessageDigest digester = MessageDigest.getInstance("MD5");
			long time = System.currentTimeMillis();
			long rand = 0;
			if (safeRandom)
			{
				rand = secureRandom.nextLong();
			}
			else
			{
				rand = random.nextLong();
			}
	
			// This MD5 algorithm is over-kill but similar to that proposed by Leach-Salz
			rawBuffer.append(hostId);
			rawBuffer.append(":");
			rawBuffer.append( Long.toString(time) );
			rawBuffer.append(":");
			rawBuffer.append( Long.toString(rand) );
			source = rawBuffer.toString();
	
			digester.update(source.getBytes());
	
			byte[] digest = digester.digest();
	
			StringBuffer hexDigestBuffer = new StringBuffer();
			for (int i=0; i<digest.length; i++)
			{
				// Masking turns the signed byte into 0..255 and the padding keeps two digits per
				// byte, e.g. 0x0a becomes 0a, so 16 digest bytes give 32 characters.
				int b = digest[i] & 0xff;
				if (b < 0x10)
				{
					hexDigestBuffer.append('0');
				}
				hexDigestBuffer.append(Integer.toHexString(b));
			}
			hexDigest = hexDigestBuffer.toString();
		} 
		catch (Exception ex)
		{
			System.out.println("Error:" + ex);
		}
	}
	
	
	// Map to Leach-Salz style UUID
	public final String toString()
	{
		// The upper-cased 32 hex digits are cut at 8, 12, 16 and 20 into five groups, giving 36
		// characters with four dashes.
		String Lhexdigest = hexDigest.toUpperCase();

		StringBuffer buffer = new StringBuffer(36);
		buffer.append(Lhexdigest.substring(0, 8));
		buffer.append("-");
		buffer.append(Lhexdigest.substring(8,12));
		buffer.append("-");
		buffer.append(Lhexdigest.substring(12,16));
		buffer.append("-");
		buffer.append(Lhexdigest.substring(16,20));
		buffer.append("-");
		buffer.append(Lhexdigest.substring(20));
		
		return buffer.toString();
	}
}
