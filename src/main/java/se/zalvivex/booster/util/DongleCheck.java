/*
 * Checks for one dongle number by filling a DongleChecker request, XOR-scrambling its header with
 * a keystream, calling the checker's verify, then unscrambling and turning the status into a
 * Result. The keystream is built from the checker's header words 8 and 12, and it XORs only header
 * bytes from index 16 on. XORing the same keystream twice restores the bytes, so the second pass
 * undoes the first as long as the key words it reads have not changed.
 */
package se.zalvivex.booster.util;

/**
 * Checks whether a USB dongle with the given dongle number is present.
 */
final class DongleCheck {

   private final long dongleNumber;

   public DongleCheck(long dongleNumber) {
      this.dongleNumber = dongleNumber;
   }

   /**
    * Each call builds a fresh checker, so repeated calls share no state.
    */
   public final Result verify() {
      final DongleChecker checker = new DongleChecker();
      checker.headerWord16 = 1;
      checker.headerWord20 = 512;
      checker.dongleNumber = dongleNumber;
      xorKeystream( checker );
      int verifyResult;
      // The checker is passed null and scrambled header fields, and it reports its outcome as an
      // int status plus vendorCode and extendedStatus fields.
      verifyResult = checker.verify( null );

      // A 9999 status, which toString reports as the toolkit libraries failing to load, skips the
      // unscrambling pass. Any other status is unscrambled before the fields are read.
      if( verifyResult != 9999 ) {
         xorKeystream( checker );
      }
      boolean ok = verifyResult == 0;

      // A successful verify counts as success only if vendorCode equals 10516. Otherwise the
      // result becomes a failure with code 407 and keeps the extended status.
      if( ok && checker.vendorCode != 10516 ) {
         return new Result( false, 407, checker.extendedStatus );
      } else {
         return new Result( ok, verifyResult, checker.extendedStatus );
      }
   }

   /**
    * Immutable outcome of verify. errorCode 0 means success, and both codes appear in the text for
    * any other code.
    */
   static final class Result {

      private final boolean success;
      private final int errorCode;
      private final int extendedErrorCode;

      public Result( final boolean success, final int errorCode,
                     final int extendedErrorCode) {
            this.success = success;
            this.errorCode = errorCode;
            this.extendedErrorCode = extendedErrorCode;
      }

      public final boolean isSuccess() {

         return success;
      }

      /**
       * Codes without a case here, including 402, 405 and 406, get the generic dongle message.
       */
      private String describeError() {
            switch( errorCode ) {
               case 401:
                  return "No USB Dongle of the correct type detected.";
               case 408:
                  return "Could not find matching dongle number.";
               case 404:
                  return "Matching dongle is not of the expected model.";
               case 403:
                  return "Matching dongle is not of the expected type.";
               case 407:
                  return "The matching USB-dongle is a not a Acme dongle.";
               default:
                  return "An error related to the USB dongle occurred.";
            }
      }

      @Override
      public final String toString() {
            // Codes 9999 and 0 print fixed text with no codes. Any other code gets its description
            // followed by both codes, with no space before the bracket. For example, 408 with
            // extended 3 gives "Could not find matching dongle number.(Error Code: 408, Extended
            // Error Code: 3)".
            switch( errorCode ) {
               case 9999:
                  return "The correct Acme Toolkit libraries could not be loaded.";
               case 0:
                  return "Success";
               default:
                  return describeError() +
                         "(Error Code: " + errorCode + ", "
                         + "Extended Error Code: " + extendedErrorCode + ")";
            }
      }
   }

   // scrambles the header bytes after the first 16 with a keystream derived from the header words
   private static void xorKeystream( DongleChecker dongleChecker ) {
      final int[] cipherKey = new int[256];
      final int[] expandedState = new int[256];
      byte[] headerBytes = new byte[DongleChecker.structSize];
      dongleChecker.buildHeader( headerBytes );
      // The key table is filled in steps of 8 through writeIntLe, with headerWord8 at offset k and
      // headerWord12 at k+4, so the key repeats the same two words throughout.
      for( int k = 0; k < 256; k += 8 ) {
         DongleChecker.writeIntLe( cipherKey, k, dongleChecker.headerWord8 );
         DongleChecker.writeIntLe( cipherKey, k + 4, dongleChecker.headerWord12 );
      }

      // The state starts as the identity permutation 0..255. Because the loops below only swap
      // entries, every value stays in 0..255.
      for( int k = 0; k < 256; ++k ) {
         expandedState[k] = k;
      }
      {
         // Key schedule: each index is swapped with p, which adds the state entry, the key entry
         // and 102, modulo 256.
         int p = 0;
         for( int i = 0; i < 256; ++i ) {
            p = (p + expandedState[i] + cipherKey[i] + 102) % 256;
            int t = expandedState[i];
            expandedState[i] = expandedState[p];
            expandedState[p] = t;
         }
      }

      int i = 0;
      int j = 0;
      // Starting at 16 leaves the first 16 header bytes, where the key words are read from,
      // unchanged. Each later byte is XORed with one state entry after i steps and j moves.
      for( int k = 16; k < headerBytes.length; ++k ) {
         i = (i + 1) % 256;
         j = (j + expandedState[i] + 93) % 256;

         int tmp = expandedState[i];
         expandedState[i] = expandedState[j];
         expandedState[j] = tmp;

         int pos = (expandedState[i] + expandedState[j] + 181) % 256;
         // The compound XOR narrows back to byte. Since the state entry is at most 255, only the
         // low eight bits change.
         headerBytes[k] ^= expandedState[pos];
      }

      // parseHeader writes the XORed bytes back into the checker's fields, which is how the
      // scramble reaches the verify call.
      dongleChecker.parseHeader( headerBytes );
   }
}
