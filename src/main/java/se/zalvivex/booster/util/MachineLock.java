/*
 * Decides whether this machine carries a given numeric id by collecting hardware addresses as
 * longs and comparing them with it. On Windows the addresses come from ipconfig output, on Mac OS
 * X from ifconfig, and on Linux from several ifconfig locations, /sys/class/net and Red Hat
 * configuration files. When java.version starts with "1.6", addresses reflected from
 * NetworkInterface are added, and on SunOS the hostid command output is used instead. Each method
 * reads os.name again to choose its branch. Failed commands or file reads are silently turned into
 * empty results, while an unrecognised platform raises MachineLockNotSupportedException.
 */
package se.zalvivex.booster.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public final class MachineLock {
   /**
    * Checked exception whose message names the unsupported os.name value.
    */
   public static final class MachineLockNotSupportedException extends Exception {
      public MachineLockNotSupportedException(String msg){
         super( msg );
      }
   }


   /**
    * Parse failures become 0 elsewhere in this class, so the explicit 0 check means an id of 0
    * never matches. The Windows, Mac and Linux branches are identical and differ only in which
    * prefix selects them.
    */
   public static boolean matchesMachineId( long machineId )
      throws MachineLockNotSupportedException
   {
      String    osName = System.getProperty( osNameProperty() );

      if( osName.toLowerCase().startsWith( windowsOsName() ) ||
          osName.toLowerCase().startsWith( macOsName() ) ) {
         long[]    ids = getMachineIds();

         for( int i = 0; i < ids.length; i++ ) {
            if( ids[i] != 0 && ids[i] == machineId )
               return true;
         }

         return false;
      } else if( osName.toLowerCase().startsWith( linuxOsName() ) ) {
         long[]    ids = getMachineIds();

         for( int i = 0; i < ids.length; i++ ) {
            if( ids[i] != 0 && ids[i] == machineId )
               return true;
         }

         return false;
      } else if( osName.toLowerCase().startsWith( sunosOsName() ) ) {
         // SunOS compares against the single hostid value instead of the address list.
         long      hostid = getHostIdFromCommand();

         if( hostid != 0 && hostid == machineId )
            return true;
         return false;
      } else {
         throw new MachineLockNotSupportedException( unsupportedPlatformMessage( osName ) );
      }
   }


   /**
    * Returns the reflected ids first, followed by the platform-specific ids that differ from them,
    * so the array may be empty. It throws only on an unrecognised OS when reflection produced
    * nothing.
    */
   private static long[] getMachineIds()
      throws MachineLockNotSupportedException
   {
      String            javaVersion = System.getProperty( javaVersionProperty() );
      java.util.Vector  jVersionIds = new java.util.Vector();

      //  We need to see if we can get it through the new Java 1.6-only APIs
      if( javaVersion.startsWith( "1.6" ) ) {
         try {
            Enumeration netIntfs = NetworkInterface.getNetworkInterfaces();

            while( netIntfs.hasMoreElements() ) {
               Object            netIntfObj = netIntfs.nextElement();

               if( netIntfObj instanceof NetworkInterface ) {
                  NetworkInterface  netIntf = (NetworkInterface)netIntfObj;
                  Class             netIntfClass = netIntf.getClass();
                  java.lang.reflect.Method   hwaddressMethod = null;
                  java.lang.reflect.Method[] decl = netIntfClass.getDeclaredMethods();

                  for( int i = 0; i < decl.length; i++ ) {
                     if( decl[i].getName().equals( hardwareAddressMethodName() ) ) {
                        hwaddressMethod = decl[i];
                        break;
                     }
                  }

                  if( hwaddressMethod != null ) {
                     try {
                        Object            hwaddrObj = null;

                        hwaddrObj = hwaddressMethod.invoke( netIntf, (Object[])null );
                        if( hwaddrObj != null ) {
                           // A NumberFormatException from this conversion, for example on an empty
                           // address, is an IllegalArgumentException. It is caught below and skips
                           // only that interface.
                           long machineid = macBytesToLong( (byte[])hwaddrObj );

                           jVersionIds.add( new Long( machineid ) );
                        }
                     } catch( java.lang.IllegalAccessException ex ) {
                        // we stay silent for now
                     } catch( java.lang.reflect.InvocationTargetException ex ) {
                        // we stay silent for now
                     } catch( java.lang.IllegalArgumentException ex ) {
                        // we stay silent for now
                     } catch( java.lang.NullPointerException ex ) {
                        // we stay silent for now
                     }
                  }
               }
            }
         } catch( java.net.SocketException ex ) {
            // we stay silent for now
         }
      }

      String  os = System.getProperty( osNameProperty() );

      if( os.toLowerCase().startsWith( windowsOsName() ) ) {
         java.util.Vector  addresses = readWindowsAddresses();
         long     machineIds[] = new long[addresses.size()];
         // cnt starts at -1 and is pre-incremented, so the first String fills index 0. Unparsable
         // addresses stay in the array as 0.
         int      cnt = -1;

         for( Object o : addresses )
            if( o instanceof String )
               machineIds[++cnt] = parseMacLenient( (String)o );
         return mergeIds( machineIds, jVersionIds );
      } else if( os.toLowerCase().startsWith( linuxOsName() ) ) {
         java.util.Vector usrSbinIds   = readIfconfigAddresses( usrSbinDir() );
         java.util.Vector sbinIds      = readIfconfigAddresses( sbinDir() );
         // With the empty directory the command is the bare name ifconfig, and its existence check
         // looks for a file of that name relative to the working directory.
         java.util.Vector emptyDirIds  = readIfconfigAddresses( emptyDir() );
         java.util.Vector redhatIds    = readRedhatAddresses();
         java.util.Vector sysNetIds    = readSysNetAddresses();
         java.util.Vector redhatHwIds  = readRedhatHwconfAddresses();
         java.util.Vector allNetIds    = new java.util.Vector();

         allNetIds.addAll( usrSbinIds );
         allNetIds.addAll( sbinIds );
         allNetIds.addAll( emptyDirIds );
         allNetIds.addAll( redhatIds );
         allNetIds.addAll( sysNetIds );
         allNetIds.addAll( redhatHwIds );

         java.util.Vector  uniqueIds = new java.util.Vector();

         // Deduplicating on the parsed value merges the same address written with other separators
         // or case. For example, "00:1A:2B:3C:4D:5E" and "00-1a-2b-3c-4d-5e" both become
         // 0x001A2B3C4D5E and are kept once.
         for( Object obj : allNetIds )
            if( obj instanceof String ) {
               String   macAddress = (String)obj;
               Long     machineIdLong = new Long( parseMacLenient( macAddress ) );

               if( !uniqueIds.contains( machineIdLong ) )
                  uniqueIds.add( machineIdLong );
            }
         long     machineIds[] = new long[uniqueIds.size()];
         int      cnt = -1;

         for( Object obj : uniqueIds )
            if( obj instanceof Long )
               machineIds[++cnt] = ((Long)obj).longValue();
         return mergeIds( machineIds, jVersionIds );
      } else if( os.toLowerCase().startsWith( macOsName() ) ) {
         java.util.Vector  addresses = readUnixAddresses();
         long     machineIds[] = new long[addresses.size()];
         int      cnt = -1;

         for( Object o : addresses )
            if( o instanceof String )
               machineIds[++cnt] = parseMacLenient( (String)o );
         return mergeIds( machineIds, jVersionIds );
      } else if( jVersionIds.size() == 0 ) {
         throw new MachineLockNotSupportedException( unsupportedPlatformMessage( os ) );
      } else {
         long  machineIds[] = new long[0];
         return mergeIds( machineIds, jVersionIds );
      }
   }

   /**
    * Order is kept: reflected ids in their original order, then each platform id not already
    * present. Duplicates within jVersionIds are not removed, and zeros are kept.
    */
   private static long[] mergeIds( long[] machineIds, java.util.Vector jVersionIds ) {
      java.util.Vector  all = new java.util.Vector( jVersionIds );
      java.util.Vector  check = new java.util.Vector();

      for( int i = 0; i < machineIds.length; ++i ) {
         Long  l = new Long( machineIds[i] );

         if( !all.contains( l ) )
            all.add( l );
      }
      long  ids[] = new long[all.size()];
      int   cnt = -1;

      for( Object obj : all )
         ids[++cnt] = ((Long)obj).longValue();

      return ids;
   }


   /**
    * Runs hostid and parses each output line as hex, so only the last line decides the result. A
    * trimmed line longer than 8 characters, or one containing "command", counts as error text and
    * gives 0. For example, "0a1b2c3d" gives 0x0a1b2c3d. An IOException ends in the final return of
    * 0, while a short non-hex or empty line raises NumberFormatException, which is not caught
    * here.
    */
   private static long getHostIdFromCommand()
      throws MachineLockNotSupportedException
   {
      String      osName = System.getProperty( osNameProperty() );

      if( osName.toLowerCase().startsWith( linuxOsName() ) ) {
         try {
            long        id = 0L;
            String      hostidcmd = hostidCommand();
            Runtime     rt = Runtime.getRuntime();
            Process     p = rt.exec( hostidcmd );
            InputStream stdin = p.getInputStream();
            InputStreamReader isr = new InputStreamReader( stdin );
            BufferedReader    br = new BufferedReader( isr );
            String      line = "";
            Vector      hostids = new Vector();

            for( ; line != null && ((line = br.readLine()) != null); ) {
               if( line.trim().length() > 8 || line.toLowerCase().indexOf( commandErrorMarker() ) >= 0 )
                  id = 0L; // must be error message from command
               else
                  id = parseMacStrict( line );
            }
            br.close();
            return id;
         } catch( java.io.IOException ex ) {
            // we stay silent for now
         }
      } else if( osName.toLowerCase().startsWith( sunosOsName() ) ) {
         try {
            long        id = 0L;
            String      hostidcmd = hostidCommand();
            Runtime     rt = Runtime.getRuntime();
            Process     p = rt.exec( hostidcmd );
            InputStream stdin = p.getInputStream();
            InputStreamReader isr = new InputStreamReader( stdin );
            BufferedReader    br = new BufferedReader( isr );
            String      line = "";
            Vector      hostids = new Vector();

            for( ; line != null && ((line = br.readLine()) != null); ) {
               if( line.trim().length() > 8 || line.toLowerCase().indexOf( commandErrorMarker() ) >= 0 )
                  id = 0L; // must be error message from command
               else
                  id = parseMacStrict( line );
            }
            br.close();
            return id;
         } catch( java.io.IOException ex ) {
            // we stay silent for now
         }
      } else {
         throw new MachineLockNotSupportedException( unsupportedPlatformMessage( osName ) );
      }
      return 0;
   }


   /**
    * Reads up to 20 characters from each interface's address file under /sys/class/net. Unfilled
    * buffer slots hold '\0', which trim removes along with the newline. An IOException on any
    * entry, or a missing directory, discards everything collected and yields an empty vector.
    */
   private static java.util.Vector readSysNetAddresses() {
      try {
         java.io.File dir = new java.io.File( sysNetDir() );

         if( !dir.exists() )
            throw new java.io.IOException();
         String files[] = dir.list();
         java.util.Vector vec = new java.util.Vector();

         for( int i = 0; i < files.length; i++ ) {
            java.io.File file = new java.io.File( dir + "/" + files[i] +
                                                  "/address" );
            java.io.FileReader  stream =
               new java.io.FileReader( file );
            char[] buf = new char[20];

            stream.read( buf, 0, 20 );
            vec.add( new String( buf ).trim() );
         }
         return vec;
      } catch( java.io.IOException ex ) {
         // we stay silent for now
      }
      return new java.util.Vector();
   }


   /**
    * Scans every file in the network-scripts directory for lines matching the HWADDR pattern,
    * which requires a space after the equals sign. The captured rest of the line is stored
    * unparsed. Failing to open or read any one file empties the whole result.
    */
   private static java.util.Vector readRedhatAddresses() {
      try {
         java.io.File dir = new java.io.File( redhatNetworkScriptsDir() );

         if( !dir.exists() )
            throw new java.io.IOException();
         String files[] = dir.list();
         java.util.Vector vec = new java.util.Vector();

         for( int i = 0; i < files.length; i++ ) {
            java.io.File file = new java.io.File( dir + "/" + files[i] );
            java.io.FileInputStream stream =
               new java.io.FileInputStream( file );
            java.io.InputStreamReader isr =
               new java.io.InputStreamReader( stream );
            java.io.BufferedReader br = new java.io.BufferedReader( isr );
            String s = "";

            for( ; s != null && ((s = br.readLine()) != null); ) {
               java.util.regex.Pattern p =
                  java.util.regex.Pattern.compile( redhatHwaddrPattern() );
               java.util.regex.Matcher m = p.matcher( s );

               boolean b = m.matches();

               if( b )
                  vec.add( m.group( 1 ) );
            }
            br.close();
         }
         return vec;
      } catch( java.io.IOException ex ) {
         // we stay silent for now
      }
      return new java.util.Vector();
   }


   /**
    * Single-file variant: each line matching "network.hwaddr: " contributes the text after it. In
    * that pattern the dot matches any character.
    */
   private static java.util.Vector readRedhatHwconfAddresses() {
      try {
         java.io.File file = new java.io.File( redhatHwconfFile() );

         if( !file.exists() )
            throw new java.io.IOException();
         java.util.Vector vec = new java.util.Vector();
         java.io.FileInputStream stream = null;

         stream = new java.io.FileInputStream( file );
         java.io.InputStreamReader isr = new java.io.InputStreamReader( stream );
         java.io.BufferedReader    br = new java.io.BufferedReader( isr );
         String s = "";

         for( ; s != null && ((s = br.readLine()) != null); ) {
            java.util.regex.Pattern p =
               java.util.regex.Pattern.compile( redhatHwconfPattern() );
            java.util.regex.Matcher m = p.matcher( s );

            boolean b = m.matches();

            if( b )
               vec.add( m.group( 1 ) );
         }
         br.close();
         return vec;
      } catch( java.io.IOException ex ) {
         // we stay silent for now
      }
      return new java.util.Vector();
   }


   /**
    * Only runs "<dir>ifconfig -a" when that path exists. Each line containing "HWaddr "
    * contributes everything after it. For example, "eth0 ... HWaddr 00:11:22:33:44:55  " captures
    * "00:11:22:33:44:55  ", whose trailing blanks parseMacLenient trims before parsing.
    */
   private static java.util.Vector readIfconfigAddresses( String dir ) {
      String dirName = dir;

      if( !dirName.equals( "" ) && !dirName.endsWith( "/" ) )
         dirName += "/";
      String cmd = dirName + ifconfigCommand();
      java.io.File ifconfigcmd = new java.io.File( cmd );

      if( !ifconfigcmd.exists() )
         return  new java.util.Vector();
      String cmdname = cmd + " -a";

      try {
         Runtime rt = Runtime.getRuntime();
         Process p = rt.exec( cmdname );
         BufferedReader br = new BufferedReader( new InputStreamReader(
                                                    p.getInputStream() ) );
         String s = "";
         java.util.Vector vec = new java.util.Vector();

         for( ; s != null && ((s = br.readLine()) != null); ) {
            java.util.regex.Pattern p2 =
               java.util.regex.Pattern.compile( ifconfigHwaddrPattern() );
            java.util.regex.Matcher m = p2.matcher( s );

            boolean b = m.matches();

            if( b )
               vec.add( m.group( 1 ) );
         }
         br.close();
         return vec;
      } catch( java.io.IOException ex ) {
         // we stay silent for now
      }
      return new java.util.Vector();
   }


   /**
    * Splits each ipconfig /all line on whitespace and keeps whole tokens matching the six-pair
    * pattern, so any surrounding punctuation stops a token from matching.
    */
   private static java.util.Vector readWindowsAddresses() {
      try {
         String cmd = ipconfigCommand();
         Runtime rt = Runtime.getRuntime();
         Process p = rt.exec( cmd );
         BufferedReader br = new BufferedReader( new InputStreamReader(
                                                    p.getInputStream() ) );
         String s = "";
         java.util.Vector vec = new java.util.Vector();

         for( ; s != null && ((s = br.readLine()) != null); ) {
            String word = null;
            StringTokenizer strToken = new StringTokenizer( s );

            for( ; strToken.hasMoreTokens(); ) {
               word = strToken.nextToken();
               if( isMacAddressToken( word ) )
                  vec.add( word );
            }
         }
         br.close();
         return vec;
      } catch( java.io.IOException ex ) {
         // we stay silent for now
      }
      return new java.util.Vector();
   }


   /**
    * Runs ifconfig by bare name with no arguments and applies the same whole-token scan, using
    * macPatternAlt.
    */
   private static java.util.Vector readUnixAddresses() {
      try {
         String cmd = ifconfigCommand();
         Runtime rt = Runtime.getRuntime();
         Process p = rt.exec( cmd );
         BufferedReader br = new BufferedReader( new InputStreamReader(
                                                    p.getInputStream() ) );
         String s = "";
         java.util.Vector vec = new java.util.Vector();

         for( ; s != null && ((s = br.readLine()) != null); ) {
            String word = null;
            StringTokenizer strToken = new StringTokenizer( s );

            for( ; strToken.hasMoreTokens(); ) {
               word = strToken.nextToken();
               if( matchesMacAddress( word ) )
                  vec.add( word );
            }
         }
         br.close();
         return vec;
      } catch( java.io.IOException ex ) {
         // we stay silent for now
      }
      return new java.util.Vector();
   }


   /**
    * The match must cover the entire token, not a substring of it.
    */
   private static boolean isMacAddressToken( String str ) {
      java.util.regex.Pattern p = java.util.regex.Pattern.compile( macPattern() );
      java.util.regex.Matcher m = p.matcher( str );

      return m.matches();
   }


   private static boolean matchesMacAddress( String str ) {
      java.util.regex.Pattern p = java.util.regex.Pattern.compile( macPatternAlt() );
      java.util.regex.Matcher m = p.matcher( str );

      return m.matches();
   }


   /**
    * Concatenates two hex digits per byte and parses the result base 16. Six bytes give 12 digits,
    * which fit in a long. An empty array yields "", which throws NumberFormatException.
    */
   private static long macBytesToLong( byte[] macAddress ) {
      long     v = 0;
      final String hex = bytesToHex( macAddress );
      final long   hexV = java.lang.Long.valueOf( hex, 16 );

      return hexV;
   }


   private static String bytesToHex( byte[] bytes ) {
      String   s = "";

      for( int i = 0; i < bytes.length; ++i )
         s += byteToHex( bytes[i] );
      return s;
   }


   /**
    * Sign extension turns negative bytes into eight hex digits, so only the last two are kept. For
    * example, -1 becomes "ffffffff" and then "ff", while 5 becomes "5" and is padded to "05".
    */
   private static String byteToHex( byte b ) {
      int      i = b;
      String   s = java.lang.Integer.toHexString( i );

      if( s.length()>2 )
         s = s.substring( s.length()-2 );
      if( s.length()<2 )
         s = "0"+s;
      return s;
   }


   /**
    * Strips '-' and ':' and trims before parsing as hex. Input that is not valid hex, or is empty,
    * throws NumberFormatException to the caller.
    */
   private static long parseMacStrict( String str ) {
      String   strippedStr = str.replaceAll( "-", "" );
      String   hex = strippedStr.replaceAll( ":", "" );
      hex = hex.trim();
      final long  v = java.lang.Long.valueOf( hex, 16 );

      return v;
   }


   /**
    * Same conversion, but malformed input returns 0L instead of throwing. For example,
    * "00:11:22:33:44:55" gives 0x001122334455, while "n/a" gives 0.
    */
   private static long parseMacLenient( String str ) {
      String   strippedStr = str.replaceAll( "-", "" );
      String   hex = strippedStr.replaceAll( ":", "" );

      hex = hex.trim();
      try {
         final long  v = java.lang.Long.valueOf( hex, 16 );
         return v;
      } catch( NumberFormatException ex ) {
         return 0L;
      }
   }


   private static String unsupportedPlatformMessage( String osName ) {
      return "Machine locking is not supported on your platform: " + osName;
   }


   // route each string-constant reference through the following functions
   private static String hardwareAddressMethodName() {
      return  "getHardwareAddress";
   }

   private static String usrSbinDir() {
      return  "/usr/sbin";
   }

   private static String sbinDir() {
      return  "/sbin";
   }

   /**
    * The empty directory makes readIfconfigAddresses build the bare command name.
    */
   private static String emptyDir() {
      return  "";
   }

   private static String sysNetDir() {
      return  "/sys/class/net";
   }

   private static String redhatNetworkScriptsDir() {
      return  "/etc/sysconfig/network-scripts";
   }

   /**
    * The literal space after '=' means a line with HWADDR=value and no space does not match.
    */
   private static String redhatHwaddrPattern() {
      return  ".*HWADDR= (.*)";
   }

   private static String redhatHwconfFile() {
      return  "/etc/sysconfig/hwconf";
   }

   private static String redhatHwconfPattern() {
      return  ".*network.hwaddr: (.*)";
   }

   private static String ifconfigHwaddrPattern() {
      return  ".*HWaddr (.*)";
   }

   private static String macPattern() {
      // six hex byte pairs separated by '-' or ':'
      return  "[0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:]" +
              "[0-9a-fA-F]{2}[-:][0 -9a-fA-F]{2}[-:][0-9a-fA-F]{2}";
   }

   private static String macPatternAlt() {
      // six hex byte pairs separated by '-' or ':'
      return  "[0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:]" +
              "[0-9a-fA-F]{2}[-:][0 -9a-fA-F]{2}[-:][0-9a-fA-F]{2}";
   }

   private static String osNameProperty() {
      return  "os.name";
   }

   private static String javaVersionProperty() {
      return  "java.version";
   }

   private static String windowsOsName() {
      return  "windows";
   }

   private static String macOsName() {
      return  "mac os x";
   }

   private static String linuxOsName() {
      return  "linux";
   }

   private static String sunosOsName() {
      return  "sunos";
   }

   private static String hostidCommand() {
      return  "hostid";
   }

   private static String ifconfigCommand() {
      return  "ifconfig";
   }

   private static String ipconfigCommand() {
      return  "ipconfig /all";
   }

   /**
    * getHostIdFromCommand treats any output line containing this text, in any case, as an error
    * message.
    */
   private static String commandErrorMarker() {
      return  "command";
   }
}
