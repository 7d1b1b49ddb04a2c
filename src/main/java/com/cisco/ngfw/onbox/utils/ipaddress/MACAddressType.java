/*
 * Holds a MAC address as three 16-bit words, parsed from three dot-separated hex groups and
 * printed back as zero-padded four-digit groups. A separate null flag marks an empty address, and
 * the default and empty-string constructors leave every word zero. Comparisons walk the words from
 * first to last, so word 0 is the most significant.
 */
package com.cisco.ngfw.onbox.utils.ipaddress;

import java.util.StringTokenizer;

public class MACAddressType {
    private final int  words[] = new int[ 3 ];
    boolean nullAddr;

    public MACAddressType( String s ) throws NumberFormatException {
        if( s == null || s.equals( "" )) 
        {
            nullAddr = true;
            return;
        }
        if( s.startsWith( "." ) || s.endsWith( "." ))
            throw new NumberFormatException( s );
        StringTokenizer st = new StringTokenizer( s, "." );
        // Exactly three tokens are required: fewer fail in the else branch, and a fourth fails the
        // check after the loop.
        for( int i = 0; i < 3; i++ )
            if (st.hasMoreTokens()) {
                // Radix 16 also accepts a leading sign, so "-1" parses to -1 and is then rejected
                // by the range check.
                int value = Integer.parseInt( st.nextToken(), 16 );
                if (value < 0 || value > 65535)
                    throw new NumberFormatException( s );
                words[ i ] = value;
            } else {
                throw new NumberFormatException( s );
            }
        if( st.hasMoreTokens())
            throw new NumberFormatException( s );
    }

    public MACAddressType( int w0, int w1, int w2 )
    {
        words[ 0 ] = w0;
        words[ 1 ] = w1;
        words[ 2 ] = w2;
    }

    public MACAddressType()
    {
        nullAddr = true;
    }

    public String toString() {
        return showFourDigits(words[0]) + "." + showFourDigits(words[1]) + "." + showFourDigits(words[2]);
    }
    
    private String showFourDigits(int n) {
        String s = "";
        // Takes the lowest nibble each pass and prepends it, so 0x1a becomes "001a".
        for( int i = 0; i < 4; i++, n >>= 4 )
            s = Integer.toString( n % 16, 16 ) + s;
        return s;
    }  

    /**
     * Return the address of the MAC Address.
     */
    public byte[] getBytes() {

	byte[] bytes = new byte[6];

	for (int i = 0; i < 3; i++) {
	    // Each word is split high byte first: 0x1234 gives 0x12 then 0x34.
	    bytes[2 * i] = (byte) ((words[i] >>> 8) & 0xFF);
	    bytes[2 * i + 1] = (byte) (words[i] & 0xFF);
	}

        return bytes;
    }

    /**
     * Return the word at the specified position.
     *
     * @param pos is the position to return the word from.
     * @return the word from the posistion in the address.
     */
    public int getWord(int pos) { return( words[ pos ] ); }

    public boolean isNull()
    { return nullAddr; }

    public void setNull()
    {
        words[ 0 ] = words[ 1 ] = words[ 2 ] = 0;
        nullAddr = true;
    }

    public boolean isMulticast() {
        if( nullAddr ) return false;  // a null address is never multicast
        // 0x0100 is the low bit of the first byte, so 0100.5e00.0001 counts as multicast.
        return( (words[ 0 ] & 0x0100) != 0 );
    }

    public boolean isHostMask() {
        return( words[ 0 ] == 0xffff && words[ 1 ] == 0xffff && words[ 2 ] == 0xffff );
    }

    public boolean equals( MACAddressType mac )
    {
        // When only one side is null the words are still compared, so a null address equals a
        // non-null all-zero one.
        if (nullAddr && mac.nullAddr) return true;
    	for (int i = 0; i < 3; i++)
            if( words[ i ] != mac.words[ i ] ) return false;
        return true;
    }

    public boolean greaterThan( MACAddressType mac )
    {
        for( int i = 0; i < 3; i++ ) {
            // The first differing word decides, and equal addresses give false.
            if( words[ i ] > mac.words[ i ] ) return true;
            else if( words[ i ] < mac.words[ i ] ) return false;
        }
        return false;
    }

    public boolean greaterThanOrEqualTo( MACAddressType mac )
    { return( greaterThan( mac ) || equals( mac )); }
}
