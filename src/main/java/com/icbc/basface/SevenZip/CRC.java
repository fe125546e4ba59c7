/*
 * Computes a table-driven CRC-32 over bytes: the static block builds a 256-entry lookup table
 * once, Init resets the running value to all ones, Update and UpdateByte fold bytes in, and
 * GetDigest returns the value inverted.
 */
package com.icbc.basface.SevenZip;

public class CRC
{ 
  public static int[] Table;
        
  static
  {  
    Table = new int[256];       
    for(int i = 0 ; i < 256; i++)
    { 
       int r = i;
       for (int j = 0; j < 8; j++)
          if ((r & 1) != 0)
            r = (r >>> 1) ^ (int)0xEDB88320;     
          else                     
            r >>>= 1;  
       Table[i] = r;
    }       
  };

  int _value = -1;  

  public void Init()
  {        
    _value = -1;  
  }        

  public void Update(byte[] data, int offset, int size)
  {  
    for (int i = 0; i < size; i++)
        _value = Table[((int)_value ^  data[offset+i]) & 0xFF] ^ (_value >>> 8);

  }
    public void Update(byte[] data)
    {
        for (int i = 0; i < data.length; i++)
            _value = Table[((int) _value ^ data[i]) & 0xFF] ^ (_value >>> 8);

    }
    
  public void UpdateByte(int b)
  { 
    _value = Table[((int)_value ^  b) & 0xFF] ^ (_value >>> 8);
  }

  public int GetDigest()   { return _value ^ (int)0xFFFFFFFF; }
}
