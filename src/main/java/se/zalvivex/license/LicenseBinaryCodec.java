package se.zalvivex.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import se.zalvivex.license.exceptions.DecodeException;

class LicenseBinaryCodec {

    //
    // INTERNAL LICENSE ENCODING FORMAT
    //
    // 1. version - 1 byte
    // 2. password aka key byte - 1 byte
    // 3. content - N bytes
    // 4. checksum, xor of all preceding bytes - 1 byte
    //
    // everything after the key byte is xor-ed with the key
    //

    static byte[] encodeDate(Date date) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bos);
        // version 5
        os.writeByte(5);
        byte key = (byte)(256 * Math.random());
        // password
        os.writeByte(key);
        os.writeLong(date.getTime());

        os.writeByte(0);

        os.flush();
        byte[] bytes = bos.toByteArray();

        scramble(bytes, key);
        return bytes;
    }

    static Date decodeDate(byte[] buffer) throws IOException, DecodeException {
        // also reverses the scrambling, so it must always run
        boolean valid = verifyChecksum(buffer);
        assert valid;

        ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
        DataInputStream is = new DataInputStream(bis);

        // version nr
        int version = is.readByte();
        if (version != 5) {
            throw new DecodeException("Decoded buffer had wrong version!");
        }

        // discard key
        is.readByte();

        long time = is.readLong();
        return new Date(time);
    }

    static LicenseInfo decodeLicense(byte[] buffer) throws DecodeException, IOException {
        if (!verifyChecksum(buffer)) {
            throw new DecodeException("Decoded license invalid!");
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
        DataInputStream is = new DataInputStream(bis);

        // version nr
        int version = is.readByte();
        if (version != 5) {
            throw new DecodeException("Decoded license has wrong version!");
        }

        // discard key
        is.readByte();

        // user name
        byte nameSize = is.readByte();
        byte[] nameBuffer = new byte[nameSize];
        is.read(nameBuffer);
        String name = new String(nameBuffer);

        // product
        int level = is.readInt();
        int features = is.readInt();
        short workers = is.readShort();

        // hardware id
        long hwId = is.readLong();

        // floatingLicenses
        short floatingLicenses = is.readShort();

        // in days since January 1, 1970 0:00:00
        short date = is.readShort();

        // special date that means non expiring license, mapped to jan 1 1970
        Date entireLifeDate;

        if (date == 1) {
            entireLifeDate = new Date(0);
        } else {
            // from days to ms
            long expirationDate = 60 * 60 * 24 * (long)date * 1000;

            entireLifeDate = new Date(expirationDate);
        }

        return new LicenseInfo(name, level, features, workers, hwId, entireLifeDate, floatingLicenses);
    }

    private static void scramble(byte[] bytes, byte key) {
        // the checksum is the xor value of everything before it
        byte xor = 0;
        for (int index = 0; index < bytes.length - 1; index++) {
            xor ^= bytes[index];
        }

        bytes[bytes.length - 1] = xor;

        for (int index = 2; index < bytes.length; index++) {
            bytes[index] = (byte)(bytes[index] ^ key);
        }
    }

    private static boolean verifyChecksum(byte[] bytes) throws DecodeException {
        if (bytes == null) {
            throw new DecodeException("Decoded buffer was empty!");
        }

        if (bytes.length < 3) {
            throw new DecodeException("Decoded buffer was of unexpected size!");
        }

        byte key = bytes[1];

        // reverse the encryption
        for (int index = 2; index < bytes.length; index++) {
            bytes[index] = (byte)(bytes[index] ^ key);
        }

        // calculate the checksum
        byte xor = 0;
        for (int index = 0; index < bytes.length - 1; index++) {
            xor ^= bytes[index];
        }

        // if the checksum is wrong, bail
        if (bytes[bytes.length - 1] != xor) {
            throw new DecodeException("Decoded buffer had wrong check sum!");
        }

        return true;
    }
}
