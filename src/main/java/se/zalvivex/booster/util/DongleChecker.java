/*
 * Fills a byte buffer laid out as a native struct from the public fields, passes it with a
 * caller's packet to the DinkeyPro check, then copies the buffer back into the fields. The buffer
 * begins with the tag DRIS and its own length. From offset 44 on, every field sits bitnessOffset
 * bytes later, so structSize and bitnessOffset must match the loaded native library. Integers are
 * stored as four little-endian bytes. A new instance starts with random field values, and verify
 * sends those unless a caller sets the fields first.
 */
package se.zalvivex.booster.util;

import uk.microcosm.dinkeydongle.DinkeyPro;

public final class DongleChecker {

  public int headerWord8;
  public int headerWord12;
  public int headerWord16;
  public int headerWord20;
  public int headerWord24;
  public int headerWord28;
  public int headerWord32;
  public int headerWord36;

  /**
   * Holds 256 bytes, copied to and from struct offset 44 plus bitnessOffset.
   */
  private byte[] dataBlock44;

  public int field300;
  public int field304;
  public int field308;
  public int field312;
  public int field316;
  public int field320;
  public int field324;
  public int field328;
  public int field332;
  public int field336;
  public int extendedStatus;
  public int field344;
  public int field348;
  public int vendorCode;

  /**
   * Holds 12 bytes: parseHeader fills the first 8 from offset 356 plus bitnessOffset, and
   * buildHeader writes all 12.
   */
  private byte[] dataBlock356;

  public long dongleNumber;
  public int field372;
  public long field376;
  public int field380;
  public int field384;
  public int field388;
  public int field392;
  public int field396;
  public long field400;
  public int field404;
  public int field408;
  public long field412;

  private byte[] dataBlock416;

  /**
   * Static and shared by every instance. verify sets it again on each call, together with
   * bitnessOffset.
   */
  public static int structSize;    // 32-bit: 544 / 64-bit: 548
  private static int bitnessOffset; // 32-bit: 0 / 64-bit: 4

  static {
    // Pick the structure size for the VM's bitness
    String vmName = System.getProperty("java.vm.name").toLowerCase();
    // java.vm.name is lowercased first, so any capitalization of 64-bit matches. The constructor
    // sizes its random buffer from structSize, so this must run before any verify call.
    if (vmName.indexOf("64-bit") != -1) {
      // 64-bit version
      structSize = 544 + 4;
      bitnessOffset = 4;
    } else {
       // 32-bit version
       structSize = 544 + 0;
       bitnessOffset = 0;
    }
  }

  /**
   * Returns 9999 when the library for this bitness cannot load, without calling the check.
   * Otherwise it returns the DinkeyPro result unchanged and leaves the returned struct in the
   * fields.
   */
  public final int verify(final byte[] packet) {

    String vmName = System.getProperty("java.vm.name").toLowerCase();
    String libName;
    if (vmName.indexOf("64-bit") != -1) {
      libName = "pitchutilpro64";
      structSize = 544 + 4;
      bitnessOffset = 4;
    } else {
      libName = "pitchutilpro32";
      structSize = 544 + 0;
      bitnessOffset = 0;
    }
    try {
      // Calls for a library that this class loader has already loaded are ignored, so calling
      // verify more than once is fine.
      System.loadLibrary(libName);
    } catch (UnsatisfiedLinkError err) {
      // Native library not available
      return 9999;
    }

    byte[] tempArray = new byte[DongleChecker.structSize];
    buildHeader(tempArray);

    // parseHeader runs after the native call, so the fields take whatever the call left in
    // tempArray.
    final int result = DinkeyPro.DDProtCheckJava(tempArray, packet);
    parseHeader(tempArray);

    return result;

  }

  /**
   * Reads little-endian: bytes 0x01 0x02 0x00 0x00 give 1 + 2*256 = 513. The & 0xFF stops a
   * negative byte from sign-extending, and a top byte of 0x80 or more gives a negative int.
   */
  private static int readInt(final byte[] array, int offset) {

    int value1 = array[offset+0] & 0xFF;
    int value2 = array[offset+1] & 0xFF;
    int value3 = array[offset+2] & 0xFF;
    int value4 = array[offset+3] & 0xFF;

    return value1 + value2 * 256 + value3 * 65536 + value4 * 16777216;

  }

  /**
   * Inverse of readInt: 513 becomes 0x01, 0x02, 0x00, 0x00 at offset through offset+3.
   */
  private static void writeInt(final byte[] array, int offset, final int value) {
    
    array[offset+0] = (byte)(value & 0xFF);
    array[offset+1] = (byte)((value >> 8) & 0xFF);
    array[offset+2] = (byte)((value >> 16) & 0xFF);
    array[offset+3] = (byte)((value >> 24) & 0xFF);

  }

  /**
   * Splits a value the same way as writeInt, but into four int slots that each hold 0 to 255.
   */
  public static void writeIntLe(final int[] array, int offset, final int value) {
    
    array[offset+0] = (value & 0xFF);
    array[offset+1] = ((value >> 8) & 0xFF);
    array[offset+2] = ((value >> 16) & 0xFF);
    array[offset+3] = ((value >> 24) & 0xFF);

  }

  /**
   * Offsets 8 to 39 ignore bitnessOffset and everything from 44 on is shifted by it. The last byte
   * read is 543 plus bitnessOffset, so the array needs at least structSize bytes.
   */
  public final void parseHeader(final byte[] array) {

    headerWord8 = readInt(array, 8);
    headerWord12 = readInt(array, 12);
    headerWord16 = readInt(array, 16);
    headerWord20 = readInt(array, 20);
    headerWord24 = readInt(array, 24);
    headerWord28 = readInt(array, 28);
    headerWord32 = readInt(array, 32);
    headerWord36 = readInt(array, 36);

    for (int i = 0; i < 256; i++) {
      dataBlock44[i] = array[44 + bitnessOffset + i];
    }

    field300 = readInt(array, 300 + bitnessOffset);
    field304 = readInt(array, 304 + bitnessOffset);
    field308 = readInt(array, 308 + bitnessOffset);
    field312 = readInt(array, 312 + bitnessOffset);
    field316 = readInt(array, 316 + bitnessOffset);
    field320 = readInt(array, 320 + bitnessOffset);
    field324 = readInt(array, 324 + bitnessOffset);
    field328 = readInt(array, 328 + bitnessOffset);
    field332 = readInt(array, 332 + bitnessOffset);
    field336 = readInt(array, 336 + bitnessOffset);
    extendedStatus = readInt(array, 340 + bitnessOffset);
    field344 = readInt(array, 344 + bitnessOffset);
    field348 = readInt(array, 348 + bitnessOffset);
    vendorCode = readInt(array, 352 + bitnessOffset);

    for (int i = 0; i < 8; i++) {
      dataBlock356[i] = array[356 + bitnessOffset + i];
    }

    // Fields typed long take the int from readInt, so a value with the top bit set comes back
    // negative.
    dongleNumber = readInt(array, 368 + bitnessOffset);
    field372 = readInt(array, 372 + bitnessOffset);
    field376 = readInt(array, 376 + bitnessOffset);
    field380 = readInt(array, 380 + bitnessOffset);
    field384 = readInt(array, 384 + bitnessOffset);
    field388 = readInt(array, 388 + bitnessOffset);
    field392 = readInt(array, 392 + bitnessOffset);
    field396 = readInt(array, 396 + bitnessOffset);
    field400 = readInt(array, 400 + bitnessOffset);
    field404 = readInt(array, 404 + bitnessOffset);
    field408 = readInt(array, 408 + bitnessOffset);
    field412 = readInt(array, 412 + bitnessOffset);

    for (int i = 0; i < 128; i++) {
      dataBlock416[i] = array[416 + bitnessOffset + i];
    }

  }

  /**
   * Each byte first gets a random value from 0 to 126, so gaps no field covers are random rather
   * than zero: bytes 40 to 43, or 40 to 47 on a 64-bit VM.
   */
  public final void buildHeader(final byte[] array) {

    // Populate array with random data
    for (int i = 0; i < array.length; i++) {
      array[i] = (byte)(Math.random() * 127);
    }

    // Set DRIS string
    array[0] = 'D';
    array[1] = 'R';
    array[2] = 'I';
    array[3] = 'S';

    // Copy struct size
    final int structSize = DongleChecker.structSize;
    // The buffer's length goes at offset 4, taken from the static structSize, and verify sizes the
    // array to match it.
    writeInt(array, 4, structSize);

    writeInt(array, 8, headerWord8);
    writeInt(array, 12, headerWord12);
    writeInt(array, 16, headerWord16);
    writeInt(array, 20, headerWord20);
    writeInt(array, 24, headerWord24);
    writeInt(array, 28, headerWord28);
    writeInt(array, 32, headerWord32);
    writeInt(array, 36, headerWord36);

    for (int i = 0; i < 256; i++) {
      array[44 + bitnessOffset + i] = dataBlock44[i];
    }

    writeInt(array, 300 + bitnessOffset, field300);
    writeInt(array, 304 + bitnessOffset, field304);
    writeInt(array, 308 + bitnessOffset, field308);
    writeInt(array, 312 + bitnessOffset, field312);
    writeInt(array, 316 + bitnessOffset, field316);
    writeInt(array, 320 + bitnessOffset, field320);
    writeInt(array, 324 + bitnessOffset, field324);
    writeInt(array, 328 + bitnessOffset, field328);
    writeInt(array, 332 + bitnessOffset, field332);
    writeInt(array, 336 + bitnessOffset, field336);
    writeInt(array, 340 + bitnessOffset, extendedStatus);
    writeInt(array, 344 + bitnessOffset, field344);
    writeInt(array, 348 + bitnessOffset, field348);
    writeInt(array, 352 + bitnessOffset, vendorCode);

    // Covers 356 to 367 plus bitnessOffset, ending where dongleNumber starts at 368.
    for (int i = 0; i < 12; i++) {
      array[356 + bitnessOffset + i] = dataBlock356[i];
    }

    // Long fields are cast to int, so only their low 32 bits are written.
    writeInt(array, 368 + bitnessOffset, (int)dongleNumber);
    writeInt(array, 372 + bitnessOffset, field372);
    writeInt(array, 376 + bitnessOffset, (int)field376);
    writeInt(array, 380 + bitnessOffset, field380);
    writeInt(array, 384 + bitnessOffset, field384);
    writeInt(array, 388 + bitnessOffset, field388);
    writeInt(array, 392 + bitnessOffset, field392);
    writeInt(array, 396 + bitnessOffset, field396);
    writeInt(array, 400 + bitnessOffset, (int)field400);
    writeInt(array, 404 + bitnessOffset, field404);
    writeInt(array, 408 + bitnessOffset, field408);
    writeInt(array, 412 + bitnessOffset, (int)field412);

    for (int i = 0; i < 128; i++) {
      array[416 + bitnessOffset + i] = dataBlock416[i];
    }

  }

  /**
   * Feeds a random buffer through parseHeader so every field starts random. It relies on
   * structSize having been set by the static block.
   */
  private void initRandom() {

    byte[] tempArray = new byte[structSize];
    for (int i = 0; i < tempArray.length; i++) {
      tempArray[i] = (byte)(Math.random() * 127);
    }
    parseHeader(tempArray);

  }

  public DongleChecker() {

    dataBlock44 = new byte[256];
    dataBlock356 = new byte[12];
    dataBlock416 = new byte[128];

    // The three arrays must already exist here, because parseHeader copies into them.
    initRandom();

  }

}
