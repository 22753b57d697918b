package se.zalvivex.booster.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Properties;
import java.util.prefs.Preferences;

/**
 * This class is used to package a license. It contains the parsed and current license properties.
 *
 */
public final class License {


	/**
	 * The licensee.
	 */
	 public String licensee;

	/**
	 * The product type.
	 */
	public int productType;

	/**
	 * The feature flags of the product.
	 */
	public int flags;

	/**
	 * A hardware identifier.
	 */
	public long hardwareId;

	/**
	 * The date when this license expires.
	 */
	public Date expiryDate;

	/**
	 * True if license is valid (correct and not expired).
	 */
	public boolean valid = true;


	/**
	 * Load license from file. Verify license content.
	 * @param file license filename
	 * @return parsed license
	 */
	public static License loadFromFile(String file) {
		String key = null;
		String storeDate = null;
		String home = System.getProperty("user.home");
        String settingsDir = System.getProperty("settings.dir", home + File.separator + "pitch");
        File f = new File(settingsDir, file);
        Properties props = new Properties();
		try {
			if (f.exists()) {
				InputStream ins = new FileInputStream(f);
				props.load(ins);
				ins.close();
			}
			key = props.getProperty("license");
			storeDate = props.getProperty("data");
		} catch (IOException e) {
		}

		if (key == null) return null;
		License lic = parseLicenseKey(key);
		if (lic == null) return null;

		lic.valid = isDataCurrent(storeDate);
		if (lic.valid) { // save current date to file to avoid tampering
			saveToFile(key, file);
		}
		return lic;
	}


	/**
	 * Load license from Preferences. Verify license content.
	 * @param licensePrefs license Preferences
	 * @param dataPrefs license data check Preferences
	 * @return parsed license
	 */
	public static License loadFromPreferences(Preferences licensePrefs, Preferences dataPrefs) {
		String key = licensePrefs.get("license", null);
    	String storeDate = dataPrefs.get("data", null);

    	if (key == null) return null;
		License lic = parseLicenseKey(key);
		if (lic == null) return null;

		lic.valid = isDataCurrent(storeDate);
		if (lic.valid) { // save current date to file to avoid tampering
			dataPrefs.put("data", encodeCurrentDate());
		}

		return lic;
	}


	/**
	 * Store a license to file. Existing file will be replaced.
	 * @param key license code
	 * @param file license filename
	 */
	public static void saveToFile(String key, String file) {
		// Invalid keys are not stored
		License lic = parseLicenseKey(key);
		if (lic == null) return;

		String home = System.getProperty("user.home");
		String settingsDir = System.getProperty("settings.dir", home + File.separator + "pitch");
		File f = new File(settingsDir, file);
		Properties props = new Properties();
		try {
			props.put("license", key);
			props.put("data", encodeCurrentDate());

			OutputStream outs = new FileOutputStream(f);
			props.store(outs, "License");
			outs.close();
		} catch (IOException e) {
			DebugLog.reportUnhandled("saveLicense", e);
		}
	}


	/**
	 * Store a license to Preferences.
	 * @param key license code
	 * @param licensePrefs license Preferences
	 * @param dataPrefs license data check Preferences
	 */
	public static void saveToPreferences(String key, Preferences licensePrefs, Preferences dataPrefs) {
		// Invalid keys are not stored
		License lic = parseLicenseKey(key);
		if (lic == null) return;
		licensePrefs.put("license", key);

		dataPrefs.put("data", encodeCurrentDate());
	}


	private static String encodeCurrentDate() {
		Date curDate = new Date();
		return encodeTimestamp(curDate.getTime());
	}


	/**
	 * Encode timestamp to string.
	 * @param time time in ms since Jan 1 1970
	 * @return encoded string representation of the timestamp
	 */
	private static String encodeTimestamp(long time) {
		// Construct number
		byte[] plaintext = buildPayload(time);
		byte[] tmp = new byte[plaintext.length + 1];
		tmp[0] = (byte) 0xff;
		System.arraycopy(plaintext, 0, tmp, 1, plaintext.length);

		BigInteger p = new BigInteger(1, tmp);

		// Encrypt
		BigInteger mod = new BigInteger(encryptionKeyPublicModulus, 16);
		p = p.modPow(new BigInteger(encryptionKeyPublicExp, 16), mod);

		// Encode
		StringBuffer key = new StringBuffer();
		while (!p.equals(BigInteger.ZERO)) {
			int r = p.mod(radix).intValue();
			key.append(alphabet[r]);
			p = p.divide(radix);
		}
		return key.toString();
	}


	public final boolean isExpired() {
		if (expiryDate.getTime() == 0) {
			return false; // never expires
		} else {
			Date curDate = new Date();
			if (curDate.after(expiryDate)) {
				return true;
			}
		}
		return false;
	}

	private static final char alphabet[] = new char[] {
		'J', 'Q', 'h', 'x', 'a', 'U', '9', 'f', 'M', 'Z',
		'!', 'S', 'E', 'G', 'P', '2', '7', 'K', 'V', 'n',
		'-', 'y', '=', 'e', 'r', 'F', 's', '4', 'k', 'A',
		'T', 'd', 'L', '3', 'v', '#', 't', '/', 'c', 'o',
		'm', 'H', 'N', 'u', '6', 'z', 'W', '+', 'D', 'p',
		'%', 'b', '8', 'w', 'X', 'R', 'Y', 'B', 'q', '5',
		'j', 'i', 'g', 'C'
	};
	private static final BigInteger radix = BigInteger.valueOf(alphabet.length);
	private static final char reverseAlphabet[] = new char[256];
	static {
		for (int i = 0; i < reverseAlphabet.length; i++) {
			reverseAlphabet[i] = (char) 0xffff;
		}
		for (char i = 0; i < alphabet.length; i++) {
			if (reverseAlphabet[alphabet[i]] != (char) 0xffff) {
				System.out.println("Invalid encoder " + alphabet[i]);
			}
			reverseAlphabet[alphabet[i]] = i;
		}
	}

	private static final String encryptionKeyPublicModulus =
		  "69d98466c0215e971187a21756c5985547113b2a1334b9ff0c77ea879122280d"
		+ "fa5dd9c8f62c1c5f1020c43d9cff442a6d45f40583073b49069fccb3145ed5f7";

	private static final String encryptionKeyPublicExp =
		"2192d3ad0019aa70b5401945fdc72bd99682f3d3709f75c75ffd59cace64aac9"
		+ "b95f472ee894f18142198f49a3f194652ec5801433f8845a7046c504ec6a87d3";

	private static final String encryptionKeyPrivateModulus =
		  "57b332f38a835f51ef9f562987df4ef47a36ca4c20c825704124e95f3254f925"
		+ "41ba943a14c787aca41d4587ba256c604ecbfce9c4cfa651f50213bd8820ebd1";

	private static final String encryptionKeyPrivateExp =
		"48a1f9f82d1ee1fe3d0ee7fc814c7ecd8e07bfc3071aab8e311b593c213a4866"
		+ "ee76b3775286e0b586608ad6fcee33e9039c267daf4a85eff9d8df9ab0229d7";

    private static final String storageEncryptionModulus =
		  "69d98466c0215e971187a21756c5985547113b2a1334b9ff0c77ea879122280d"
		+ "fa5dd9c8f62c1c5f1020c43d9cff442a6d45f40583073b49069fccb3145ed5f7";

	private static final String storageEncryptionPublicExp =
		"147893e6d0613f3ac7b5bffd0df12198b66a90eb230b784e90b6e14eeb51f30a"
		+ "d562622ccfd3ee39d35d3ee46997ebfad3679c563865f1fcb7f87c151ff36f8b";

	/**
	 * The decoding function.
	 * @param key The encoded string that should be decoded
	 * @param publicExp Public exponent
	 * @param modulus Public modulus
	 * @return byte array containing the decoded number
	 */
	private static byte[] decodeKey(String key, BigInteger publicExp, BigInteger modulus) {
		BigInteger p = BigInteger.valueOf(0L);
		int len = key.length();
		for (int i = len - 1; i >= 0; --i) {
			char r = key.charAt(i);
			if (r < 0 || r >= reverseAlphabet.length) {
				System.out.println("Incorrect char: '" + r + "' (" + (int)r + ") at position " + i);
				return null;
			}
			char digit = reverseAlphabet[r];
			if (digit == 0xffff) {
				System.out.println("Incorrect char: '" + r + "' (" + (int)r + ") at position " + i);
				return null;
			}
			p = p.multiply(radix).add(BigInteger.valueOf(digit));
		}

		//Decrypt
		p = p.modPow(publicExp, modulus);
		byte[] bytes = p.toByteArray();
		// We are not interested in the sign byte
		if (bytes.length < 5) return null;
		byte[] plaintext = new byte[bytes.length - 2];
		System.arraycopy(bytes, 2, plaintext, 0, plaintext.length);

		return plaintext;
	}

	/**
	 * Parses a license string.
	 * @param key the license code string
	 * @return a filled License if validation went ok; null otherwise
	 */
	public static License parseLicenseKey(String key) {
		byte[] plaintext = decodeKey(key,
				new BigInteger(encryptionKeyPrivateExp, 16),
				new BigInteger(encryptionKeyPrivateModulus, 16));

		return parseLicense(plaintext);
	}

	// Returns validation of data date
	private static boolean isDataCurrent(String b64) {
		if (b64 == null) return true; // No data means that this the start date.
		Date storeDate = decodeDataDate(b64);
	    Date curDate = new Date();
	    if (storeDate == null) {
	    	return false; // This was not decoded ok
	    }
	    if (storeDate.after(curDate)) {
	    	return false; // system date has been tampered with
	    }
	    return true;
	}

	// Decodes a stored date
    private static Date decodeDataDate(String b64) {
    	byte[] plaintext = decodeKey(b64, new BigInteger(storageEncryptionPublicExp, 16),
    			new BigInteger(storageEncryptionModulus, 16));
		return parseDate(plaintext);
	}

	// Parses the plaintext into the timestamp
	private static Date parseDate(byte[] plaintext) {
		try {
			if (plaintext == null) return null;
			if (plaintext.length < 3) return null;

			// Decrypt XOR block encryption
			byte mask = plaintext[1];
			for (int i = 2; i < plaintext.length; ++i) {
				plaintext[i] ^= mask;
			}

			// Check checksum
			int check = 0;
			for (int i = 0; i < plaintext.length - 1; ++i) {
				check ^= plaintext[i];
			}
			if (plaintext[plaintext.length - 1] != (byte) check) {
				return null;
			}

			// Parse data
			ByteArrayInputStream bi = new ByteArrayInputStream(plaintext);
			DataInputStream stream = new DataInputStream(bi);
			byte version = stream.readByte();
			if (version != 5) return null; // Version check
			stream.readByte(); // XOR mask
			long time = stream.readLong();
			return new Date(time);
		} catch (IOException e) {
			return null;
		}
	}

	// Parses a plaintext into a license object
	private static License parseLicense(byte[] plaintext) {
		try {
			if (plaintext == null) return null;
			if (plaintext.length < 3) return null;

			// Decrypt XOR block encryption
			byte mask = plaintext[1];
			for (int i = 2; i < plaintext.length; ++i) {
				plaintext[i] ^= mask;
			}

			// Check checksum
			int check = 0;
			for (int i = 0; i < plaintext.length - 1; ++i) {
				check ^= plaintext[i];
			}
			if (plaintext[plaintext.length - 1] != (byte) check) {
				return null;
			}

			// Parse data
			 ByteArrayInputStream bi = new ByteArrayInputStream(plaintext);
			 DataInputStream stream = new DataInputStream(bi);
			 byte version = stream.readByte();
			 if (version != 5) return null; // We only support version 5
			 stream.readByte(); // XOR mask
			 License lic = new License();
			 byte nbrOfBytes = stream.readByte();
			 byte[] nameBuffer = new byte[nbrOfBytes];
			 stream.read(nameBuffer);
			 lic.licensee = new String(nameBuffer);
			 lic.productType = stream.readInt();
			 lic.flags = stream.readInt();
			 stream.readShort(); // Skipped

			 lic.hardwareId = stream.readLong();

			 stream.readShort(); // Skipped
			 short ds = stream.readShort();
			 if (ds == 1) { // No expiration
				 lic.expiryDate = new Date(0L);
			 } else {
				 // Time is stored as days since jan 1 1970.
				 lic.expiryDate = new Date(ds * (3600L*24L) * 1000L);
			 }
			 return lic;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	// Create the payload for a timestamp.
	private static byte[] buildPayload(long time) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(baos); // Use as helper
			stream.writeByte(5); // Version
			byte mask = (byte) (Math.random() * 256);
			stream.writeByte(mask); // XOR mask
			stream.writeLong(time);
			stream.writeByte(0); // Checksum slot
			stream.flush();

			byte[] bytes = baos.toByteArray();

			// Calculte checksum
			int check = 0;
			for (int i = 0; i < bytes.length - 1; ++i) {
				check ^= bytes[i];
			}
			bytes[bytes.length - 1] = (byte) check;

			// XOR block
			for (int i = 2; i < bytes.length; ++i) {
				bytes[i] ^= mask;
			}

			return bytes;
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

    public static boolean clearLicenseFile(String file) {
        String home = System.getProperty("user.home", "");
        String settingsDir = ThreadLocalProperties.getProperty2("settings.dir", home + File.separator + "pitch");
        File f = new File(settingsDir, file);
        Properties props = new Properties();
        try {
            props.put("license", "");
            OutputStream outs = new FileOutputStream(f);
            props.store(outs, "License");
            outs.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean clearLicensePreference(Preferences licensePrefs) {
        licensePrefs.put("license", "");
        return true;
    }

}
