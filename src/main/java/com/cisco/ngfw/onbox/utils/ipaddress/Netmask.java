package com.cisco.ngfw.onbox.utils.ipaddress;

/**
 * Class Netmask is derived from IPAddressType class. Represents a subnet mask. Includes typical and convenience methods
 * associated with the type.
 * 
 */

public class Netmask extends IPAddressType
 {
     public static final String HOST_MASK_STR = "255.255.255.255";
     public static final String WILD_MASK_STR = "0.0.0.0";
     public static final String MASK_NAME_STR = "MASK";

     /**
      * -1 in two's complement has all 32 bits set, which is 255.255.255.255.
      */
     public static final int HOST_MASK_INT = -1; // 255.255.255.255
     public static final int WILD_MASK_INT = 0; // 0.0.0.0

     public static final Netmask HOST_MASK = new Netmask( HOST_MASK_STR );
     public static final Netmask WILD_MASK = new Netmask( WILD_MASK_STR );
     
     //IPV6 mask helper entities. Note in IPV6 the isHost|Wild determination
     //is based purely on the prefix or mask length. If  it is 128 then it is a host mask
     //if it is 0 then it is a wild/any mask. The individual bits are not considered
     //like in IPV4 where the bitmap has to be all 1's or 0's
     
     public static final int HOST_PREFIX_LENGTH=128;
     public static final int WILD_PREFIX_LENGTH=0;

     public static final Netmask IPV6_HOST_MASK = new Netmask(HOST_PREFIX_LENGTH, true);
     public static final Netmask IPV6_WILD_MASK = new Netmask(WILD_PREFIX_LENGTH, true);
     
     /**
      * nBits holds the ipv6 prefix length. Default to 0. This field will be set
      * if the  Netmask constructor for ipv6 is called or if the initializer is called
      * with an  IPAddressType object that has ipv6 being true.
      */
     int nBits = 0; //default as 0 is the wild mask

     /**
      * This is the ipv6 constructor. The Netmask constructor will set the nBits
      * length which contains the prefix length and will set the ipv6 flag to true.
      * 
      * As far as the ipv6 prefix length semantics. It will be a value between 
      * 0 and 128. 0 being a wildcard and 128 indicating a host entry.
      *  
      * @param prefixLength - The ipv6 prefix length. It is a value between 0 and
      *                       128 inclusive
      * @param isIPV6       - the ipv6 flag
      */

     public Netmask( int prefixLength, boolean isIPV6 )
     {
         // The isIPV6 argument is not read; this constructor always builds an IPv6 mask.
         if (prefixLength < 0 || prefixLength > 128 )
         {
             throw new NumberFormatException( "Invalid IPv6 prefix length: " + prefixLength + ".  Must be between 0 and 128." );
         }
         this.isIPV6 = true;
         this.nBits = prefixLength;
     }
     
     /**
      * Constructs a Netmask from a String.
      * @param netMask
      *          String of the format W.X.Y.Z (e.g. 255.255.0.0)
      */
     public Netmask(String netMask) throws NumberFormatException
     {
         super(netMask);
     }

     /**
      * Constructs a Netmask from four bytes.
      * @param a
      *          First byte
      * @param b
      *          Second byte
      * @param c
      *          Third byte
      * @param d
      *          Fourth byte
      */
     public Netmask(int a, int b, int c, int d)
     {
         super(a,b,c,d);
     }

     /**
      * Constructor where an IPAddressType is passed in.
      * @param netMask
      *          IPAddressType
      */
     public Netmask(IPAddressType netMask)
     {
         // A null argument leaves the mask in the same state as the empty constructor.
         if ( netMask != null )
         {
             // need to see if this is an ipv6 class passed in...
             if ( netMask.isIPV6 )
             {
                 this.isIPV6 = true;    // init to IPV6

                 // initialize the nBits, just in case it is already a Netmask...If this
                 // is not a Netmask, then nBits will just be set to 0
                 this.nBits = 0;

                 if (netMask instanceof Netmask)
                 {
                     Netmask nm = (Netmask)netMask;
                     this.nBits = nm.nBits;
                 }
             }
             else // assume it's ipv4
             {
                 initFromBytes(netMask.getBytes());
             }
         }
     }

     /**
      * Constructs an empty Netmask.
      */
     public Netmask()
     {
     }

     /**
      * Constructs a Netmask from an Integer Netmask.
      * @param netMask
      *          Integer of the format W.X.Y.Z (e.g. 255.255.0.0)
      */
     public Netmask(int netMask)
     {
         super(netMask);
     }
     
     /**
      * Returns the dot notation for an IPv4 mask, or the prefix length for an IPv6 mask
      * 
      */
     @Override
     public String toString()
     {
         
         String ret = "";
         if ( this.isIPV6() )
         {
             ret = Integer.toString( this.nBits );
         }
         else
         {
             ret = super.toString();
         }
         return ret;
     }

     /**
      * To determine if it is a Host IPMask
      * @return
      *          Boolean
      *          True if it is a Host IPMask
      *          False if it is not a Host IPMask
      */
     public boolean isHost()
     {
         // An IPv6 mask is compared by prefix length only, so it is a host mask exactly when nBits
         // is 128.
         return isIPV6() ? IPV6_HOST_MASK.equals(this) : HOST_MASK.equals(this);
     }

     /**
      * To determine if it is a Wild IPMask
      * @return
      *          Boolean
      *          True if it is a Wild IPMask
      *          False if it is not a Wild IPMask
      */
     public boolean isWildAny()
     {
         return isIPV6() ? IPV6_WILD_MASK.equals(this) : WILD_MASK.equals(this);
     }

     /**
      * To determine if it is equal to another IPMask
      * @param obj
      *          Object
      * @return
      *          Boolean
      *          True if both have the same Subnet Mask
      *          False if both do not have the same Subnet Mask
      */
     @Override
     public boolean equals(Object obj)
     {
         if (this == obj)
             return true;
         if (obj != null && (obj.getClass() == this.getClass() || obj.getClass() == String.class))
         {
             if (obj instanceof Netmask)
             {
                 if ( isNull() && ((Netmask)obj).isNull() )
                 {
                     return true;
                 }

                 // Masks with the same mask length are equal, and an IPv6 prefix can match an IPv4
                 // mask of the same length.
                 return this.compareTo((Netmask)obj) == 0;
             }
             else if ( obj instanceof String )
             {
                 return this.toString().equals(obj);
             }
             else
             {
                 return false;
             }

         }
         return false;
     }

     @Override
     public int hashCode()
     {
         // The hash is built from the mask length so that it agrees with the length comparison
         // made in equals.
         return getMaskLength();
     }

     /**
      * To compare this IPMask against another
      * @return
      *          0 if both have same value
      *          a positive value if this has a longer mask than ip
      *          a negative value if ip has a longer mask than this
      */
     @Override
     public int compareTo(IPAddressType ip)
     {
         if (ip instanceof Netmask)
             return this.getMaskLength() - ((Netmask)ip).getMaskLength();
         else
             return super.compareTo(ip);
     }

     /**
      * To compare this IPMask against another to determine which is more specific
      * @return
      *          Boolean
      *          True if this IPMask is more specific than netMask
      *          False if this IPMask is not more specific than netMask
      */

     public boolean isMoreSpecificThan(Netmask netMask)
     {
         return this.greaterThan(netMask);
     }

     /**
      * To compare this IPMask against another to determine which is more general
      * @return
      *          Boolean
      *          True if this IPMask is more general than netMask
      *          False if this IPMask is not more general than netMask
      */
     public boolean isMoreGeneralThan(Netmask netMask)
     {
         return this.lessThan(netMask);
     }

     /**
      * Gets the number of most significant bits set to 1
      * @return
      *          Integer
      */
     public int getMaskLength()
     {
         //code added for ipv6
         if ( this.isIPV6() )
         {
             return nBits;
         }

         // An IPv4 value whose ones are not contiguous has no mask length, so -1 is returned for
         // it.
         if(!isLegalNetmask(this))
             return -1;

         int length = 32;

         int tmp = intValue;

         // the wild mask has no bits set
         if( intValue == WILD_MASK_INT )
             return 0;
         else
         {
             while( (tmp%2) == 0 )
             {
                 length -= 1;
                 tmp >>= 1;
             }

             return length;
         }
     }

     /**
      * Gets the IPMask as a dotted IP String
      * e.g. 255.255.0.0 for 16
      * @return
      *          String
      */
     public static String getMaskString(int nbits)
     {
         // A negative length returns null. A length over 32 is not checked and produces more than
         // four octets.
         if(nbits < 0)
         {
             return null;
         }
         
         String mask = "";
         // Each whole octet of ones gives "255.", so 20 bits gives two full octets and then 240
         // for the four remaining bits. The result is 255.255.240.0.
         int working = nbits / 8;
         
         // first do the left part
         for (int i = 0; i < working; i++)
         {
             mask = mask.concat("255.");
         }
         
         // handle the remainder
         int remainder = nbits % 8;
         if (remainder > 0)
         {
             // The partial octet counts as one of the four octets, so it is not padded again with
             // "0.".
             working++;
             // had a bit string
             switch (remainder)
             {
                 case 1:
                     mask = mask.concat("128.");
                     break;
                 case 2:
                     mask = mask.concat("192.");
                     break;
                 case 3:
                     mask = mask.concat("224.");
                     break;
                 case 4:
                     mask = mask.concat("240.");
                     break;
                 case 5:
                     mask = mask.concat("248.");
                     break;
                 case 6:
                     mask = mask.concat("252.");
                     break;
                 case 7:
                     mask = mask.concat("254.");
                     break;
             }
         }
         // now set the rest with (4 - working) * "0."
         for (; working < 4; working++)
         {
             mask = mask.concat("0.");
         }
         
         // The trailing dot of the last octet is removed here.
         String maskStr = mask.substring(0, mask.length() - 1);
         
         return maskStr;
     }

     /**
      * Returns true if this netmask is legal.  False otherwise.
      */
     public boolean isLegalNetmask()
     {
         if ( isIPV6() )
         {
             return this.nBits >= 0 && this.nBits <= 128;
         }
         else
         {
             return isLegalNetmask(this);
         }
     }

     /**
      * Returns true if the netmask string passed in is a legal netmask star notation.  False otherwise.
      *
      * @param netmask
      */
     public static boolean isLegalNetmask(String netmask)
     {
         if ( !isLegalIPAddress(netmask) )
         {
             return false;
         }
         
         // The address format is checked before the text is converted to an int, so malformed text
         // returns false instead of throwing.
         return isLegalNetmask( (new IPAddressType(netmask)).getIntValue() );
     }
     /**
      * Returns true if the netmask string passed in is a legal netmask star notation.  False otherwise.
      *
      * If isipv6 is true the netmask is treated as an ipv6 prefix length. Otherwise,
      * it is assumed you are dealing with ipv4
      * 
      * @param netmask - The netmask to test
      * @param isipv6  - Whether it is IPV6 or IPV4 mask
      *                  True  - It is assumed to be IPV6
      *                  False - It is assumed to be IPV4
      * 
      * @return - true is valid, false otherwise
      */
     public static boolean isLegalNetmask(String netmask, boolean isipv6 )
     {
         boolean rc = false;
         
         if ( isipv6 )
         {
             try
             {
                 int nBits = Integer.parseInt(netmask);
                 // An IPv6 mask is given as a decimal prefix length, so any text that is not a
                 // number in the range 0 to 128 is illegal.
                 rc = (nBits >= 0 && nBits <= 128);
             }
             catch ( Exception ex)
             {
                 // default to false
             }
         }
         else
         {
             rc = isLegalNetmask(netmask);
         }
         return rc;
     }
     
     /**
      * Returns true if the netmask passed in is a legal netmask.  False otherwise.
      *
      * @param nm
      */
     public static boolean isLegalNetmask(Netmask nm)
     {
         return isLegalNetmask((nm).getIntValue());
     }
     /**
      * Returns true if the netmask integer value passed in is a legal netmask star notation.  False otherwise.
      *
      * @param netmask
      */
     public static boolean isLegalNetmask(int netmask)
     {
         // Integer.MIN_VALUE has only bit 31 set, so this tests each bit from the most significant
         // down while the value shifts left once per pass.
         int LMB = Integer.MIN_VALUE;       // left most bit
         boolean foundzero = false;

         for (int i = 0; i < 32; i++)
         {
             if ((netmask & LMB) == 0)
             {
                 foundzero = true;
             }
             else
             {
                 if (foundzero == true)
                 {
                     return false;
                 }
             }
             netmask = netmask << 1;
         }

         // All 0 and all -1 both pass, since neither has a one bit after a zero bit.
         return true;
     }

     /**
      * Return strings that are the same as getMaskString. However, if
      * there is a parsing issue with length, then it will return "" to 
      * let the caller know the issue
      * 
      * @param lengthString
      * @return
      */
     public static String lengthToString( String lengthString )
     {
         int length = 0;
         
         try
         {
             length = Integer.parseInt(lengthString);
         }
         catch ( Exception ex)
         {
             // An empty string tells the caller the length could not be parsed, while
             // getMaskString returns null for its own bad input.
             return "";
         }
         
         return lengthToString( length );
     }
     
     /**
      * Takes the masklength eg. 32 and returns the netmask
      * as a string. e.g. 255.255.255.255. This is the same as getMaskString
      *
      * @param length
      * @return
      */
     public static String lengthToString( int length )
     {
         String mask = "";
         int working = length / 8;
         int i = 0;
         for (; i < working; i++)
         {
             mask = mask + "255.";
         }
         int remainder = length % 8;
         if (remainder > 0)
         {
             working++;
             // had a bit string
             switch (remainder)
             {
                 case 1:
                     mask = mask + "128.";
                     break;
                 case 2:
                     mask = mask + "192.";
                     break;
                 case 3:
                     mask = mask + "224.";
                     break;
                 case 4:
                     mask = mask + "240.";
                     break;
                 case 5:
                     mask = mask + "248.";
                     break;
                 case 6:
                     mask = mask + "252.";
                     break;
                 case 7:
                     mask = mask + "254.";
                     break;
             }
         }
         // now set the rest with (4 - working) * "0."
         for (; working < 4; working++)
         {
             mask = mask + "0.";
         }
         return (mask.substring(0, mask.length() - 1));
     }
     
     /**
      * Returns a string representation of the value.
      */
     @Override
     public String getValue()
     {
         return toString();
     }
 }
