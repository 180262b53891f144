/*
 * Holds a string-keyed map whose values are Integer, String or byte[] objects, and packs it into
 * or unpacks it from a byte array. getFullDataAsByteArray writes an int entry count, then for each
 * entry a short key length, the UTF-8 key, a type byte (1 int, 2 string, 3 bytes) and the value,
 * with strings and byte arrays prefixed by an int length; initWithFullData reads that same layout
 * back. Typed getters convert between Integer and String where they can and report a missing or
 * unusable value as -1 or null.
 */
package org.syvanor.android.symptofree.utils;

import android.util.Log;

import dk.normero.android.crashreport.DefaultExceptionHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class DataBox {
    public static final String TEXT_ENCODING = "UTF-8";

    /**
     * Keys are always Strings; as a Hashtable it throws NullPointerException on a null key or
     * value, so setString or setByteArray with null fails.
     */
    private Hashtable   m_data;

    public DataBox() {
        m_data = new Hashtable();
    }

    public void clearAll() { m_data.clear(); }

    public int countElements() {
        return m_data.size();
    }

    public void initWithFullData( byte[] p_data ) {
        try {
            // Clearing first means a null array leaves the box empty, and a parse failure leaves
            // only the entries read before the exception.
            m_data.clear();
            if( p_data != null ) {
                DataInputStream l_str = new DataInputStream( new ByteArrayInputStream( p_data ) );
                int l_nb = l_str.readInt();
                // data are not null
                for( int i = 0; i != l_nb; i++ ) {
                    // read key
                    short l_len_key = l_str.readShort();
                    byte[] l_key = new byte[l_len_key];
                    l_str.read( l_key );
                    String l_strKey  = new String( l_key, TEXT_ENCODING );
                    byte l_code_type = l_str.readByte();

                    if( l_code_type == 1 ) {
                        int l_vint = l_str.readInt();
                        m_data.put( l_strKey, new Integer( l_vint ) );
                    } else {
                        if( l_code_type == 2 ) {
                            int l_len_value = l_str.readInt();
                            byte[] l_value = new byte[l_len_value];
                            l_str.read( l_value );
                            String l_str_value = new String( l_value, TEXT_ENCODING );
                            m_data.put( l_strKey, l_str_value );
                        } else {
                            // Any other type code stores nothing for the key and reads no value
                            // bytes.
                            if( l_code_type == 3 ) {
                                int l_len_value = l_str.readInt();
                                byte[] l_value = new byte[l_len_value];
                                l_str.read( l_value );
                                m_data.put( l_strKey, l_value );
                            }
                        }
                    }
                }
            }
        } catch( Exception e ) {
            Log.e(DataBox.class.getName(), "", e);
			DefaultExceptionHandler.writeExtraStcktrace(DataBox.class.getName(), e);
        }
    }

    public byte[] getFullDataAsByteArray() {
        ByteArrayOutputStream l_array = new ByteArrayOutputStream();
        try {
            DataOutputStream l_str = new DataOutputStream( l_array );

            Enumeration l_i = m_data.keys();
            // Example: a box holding only setInt("a", 5) becomes 12 bytes: count 00000001, key
            // length 0001, key byte 61, type 01, value 00000005.
            l_str.writeInt( m_data.size() );

            while( l_i.hasMoreElements() ) {
                String l_key = (String) l_i.nextElement();
                Object l_tmp = m_data.get( l_key );
                byte[] l_key_bytes = l_key.getBytes( TEXT_ENCODING );
                l_str.writeShort( l_key_bytes.length );
                l_str.write( l_key_bytes );

                if( l_tmp instanceof Integer ) {
                    l_str.writeByte( 1 );
                    int l_val = ( (Integer) l_tmp ).intValue();
                    l_str.writeInt(l_val);
                } 
                if( l_tmp instanceof String ) {
                    l_str.writeByte( 2 );
                    String l_str_val = (String) l_tmp;
                    byte[] l_val = l_str_val.getBytes( TEXT_ENCODING );
                    l_str.writeInt(l_val.length);
                    l_str.write(l_val);
                } 
                if( l_tmp instanceof byte[] ) {
                    l_str.writeByte( 3 );
                    byte[] l_val = (byte[]) l_tmp;
                    l_str.writeInt(l_val.length);
                    l_str.write(l_val);
                }
            }
        } catch( Exception e ) {
            Log.e(DataBox.class.getName(), "", e);
			DefaultExceptionHandler.writeExtraStcktrace(DataBox.class.getName(), e);
        }
        // On a write failure the exception is logged and the bytes written so far are returned.
        return l_array.toByteArray();
    }

    public void removeWithKey( String p_key ) {
        m_data.remove( p_key );
    }

    public void setInt( String p_key, int p_val ) {
        m_data.put( p_key, new Integer( p_val ) );
    }

    public void addToInt( String p_key, int p_val ) {
        // A missing key reads as -1 and any negative stored value is reset to 0 before adding, so
        // addToInt with 3 on an absent key stores 3, and a stored -5 plus 2 becomes 2.
        int l_val = getInt( p_key );
        if( l_val < 0 ) l_val = 0;
        m_data.put( p_key, new Integer( l_val + p_val ) );
    }

    public void setByteArray( String p_key, byte[] p_val ) {
        m_data.put( p_key, p_val );
    }

    public void setString( String p_key, String p_val ) {
        m_data.put( p_key, p_val );
    }


    public boolean containsKey( String l_key ) {
        return m_data.containsKey( l_key );
    }

    public int getInt( String p_key ) {
        Object l_tmp = m_data.get( p_key );

        // -1 is also returned for a byte[] value, for an unparsable string such as "x", and for a
        // stored -1, so callers cannot tell these cases apart.
        if( l_tmp == null ) return -1;
        try {
            if( l_tmp instanceof Integer ) {
                int l_val = ( (Integer) l_tmp ).intValue();
                return l_val;
            } else if( l_tmp instanceof String ) {
                String l_str = (String) l_tmp;
                int l_val = Integer.parseInt( l_str );
                return l_val;
            }
        } catch( Exception e ) {
            Log.e(DataBox.class.getName(), "", e);
			DefaultExceptionHandler.writeExtraStcktrace(DataBox.class.getName(), e);
        }
        return -1;
    }

    public byte[] getByteArray( String p_key ) {
        Object l_tmp = m_data.get( p_key );
        if( l_tmp == null ) return null;
        // The cast throws ClassCastException if the key holds an Integer or String, so call this
        // only for keys set through setByteArray or read as type 3.
        return (byte[]) l_tmp;
    }

    public String getString( String p_key ) {
        Object l_tmp = m_data.get( p_key );

        if( l_tmp == null ) return null;
        try {
            if( l_tmp instanceof Integer ) {
                int l_val = ( (Integer) l_tmp ).intValue();
                return String.valueOf( l_val );
            } else if( l_tmp instanceof String ) {
                return (String) l_tmp;
            }
        } catch( Exception e ) {
            Log.e(DataBox.class.getName(), "", e);
			DefaultExceptionHandler.writeExtraStcktrace(DataBox.class.getName(), e);
        }
        // A byte[] value falls through to here and reads as null, like a missing key.
        return null;
    }
}
