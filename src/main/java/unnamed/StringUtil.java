/*
 * Text decoding helpers for reading files. readText pulls a whole stream into bytes, and
 * decodeAuto chooses UTF-16LE, UTF-8 or GB2312 from a leading byte order mark. GB2312 is tried
 * with the platform decoder first. The fallback, decodeGbkToUtf8, looks each double-byte code up
 * in a table that loadTable must fill beforehand, building UTF-8 in the static outBuffer and
 * outPos, which each call resets. Case-insensitive comparison and UTF-16 encode and decode helpers
 * complete the set.
 */
package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class StringUtil
{
   /**
    * Filled by loadTable. decodeGbkToUtf8 reads it as two bytes per code, high byte first.
    */
   private static byte[] table=new byte[15228]; 
   private static byte[] outBuffer;
   private static int outPos;
    

   // CLDC 1.0 has no String.equalsIgnoreCase
   private static final boolean useIgnoreCase=!System.getProperty("microedition.configuration").endsWith("1.0");
   
   public static boolean equalsIgnoreCase(String left,String right)
   {
	   // On CLDC 1.0, both strings are lowercased and compared character by character after a
	   // length check.
	   if(StringUtil.useIgnoreCase)
	   {
		   return left.equalsIgnoreCase(right);
	   }
	   else if (left.length()!=right.length()) 
	   {
	         return false;
	   } 
	   else 
	   {
	         char[] leftInCharArray=new char[left.length()];
	         char[] rightInCharArray=new char[right.length()];
	         left.toLowerCase().getChars(0,left.length(),leftInCharArray,0);
	         right.toLowerCase().getChars(0,right.length(),rightInCharArray,0);
	         for(int index=0;index<leftInCharArray.length;index++) 
	         {
	            if(leftInCharArray[index]!=rightInCharArray[index])
	            {
	               return false;
	            }
	         }
	  }
      return true;
   }
   
   public static String substringAfterLast(String input,String match)
   {
      char[] matchChars=new char[2];
      match.getChars(0,1,matchChars,0);
      // Only the first character of match is used, and the search starts one character before the
      // end, so a trailing separator is skipped. "a/b/c/" with "/" gives "c/", and input with no
      // separator is returned whole.
      return input.substring(input.lastIndexOf(matchChars[0],input.length()-2)+1);
   }

   
   public static void loadTable(InputStream input)
   {
      try
      {
         // A single read call, so the table gets at most what the stream returns at once. Errors
         // are ignored.
         input.read(table);
         input.close();
      }
      catch(Exception s)
      {
      }
   }

   // Maps GB2312 double-byte codes through the loaded table to Unicode and encodes them as UTF-8
   public static String decodeGbkToUtf8(byte[] input) throws UnsupportedEncodingException 
   {
         int index=0;
         // Sized at 1.5 times the input plus 3, because an ASCII byte yields one output byte and
         // each two-byte code yields up to three UTF-8 bytes.
         outBuffer=new byte[input.length+input.length/2+3];
         outPos=0;
         while(index<input.length) 
         {
            if(input[index]>=0) 
            { 
               writeUtf8Char(input[index++]);
            } 
            else 
            {
               // A negative byte starts a two-byte code, and adding 256 gives its unsigned value.
               int n1=256+input[index++];
               int n2=256+input[index++];
               // For example, bytes 0xB0 0xA1 give n1=176 and n2=161, which yield section 15 and
               // position 0.
               int sectionNum=n1-0xA0-1;
               int positionNum=n2-0xA0-1;
               int position;
               if(sectionNum<9)
               {
                  // Each section holds 94 codes of two table bytes each, so a code's offset is
                  // (section*94+position)*2.
                  position=(((sectionNum)*94)+positionNum)<<1;
                  writeUtf8Char(((toUnsigned(table[position]))<<8)|(toUnsigned(table[position+1])));
               }
               else if (sectionNum>=9&&sectionNum<=14) 
               {
                  // sections 10-15 are unassigned
                  writeUtf8Char(0);
               } 
               else if(sectionNum>14) 
               {
                  // Subtracting 6 skips the six unassigned sections, so section 15 reads at
                  // (9*94+0)*2 = 1692.
                  sectionNum-=6;
                  position=(((sectionNum)*94)+positionNum)<<1;
                  writeUtf8Char(((toUnsigned(table[position]))<<8)|(toUnsigned(table[position+1])));
               }
            }
         }
         return new String(outBuffer,0,outPos,"UTF-8");
   }

   private static void writeUtf8Char(int ch) 
   {
         // The byte count depends on the code point range. For example, 0x4E2D becomes E4 B8 AD.
         // decodeGbkToUtf8 passes only single bytes and 16-bit table values, so it reaches the
         // first three branches.
         if(ch<=127) 
         {
            outBuffer[outPos++]=(byte)ch;
         } 
         else if(ch>=128&&ch<=2047) 
         {
            byte utf8Byte1=(byte)(0x3<<6|ch>>6&31);
            byte utf8Byte2=(byte)(1<<7|ch&63);
            outBuffer[outPos++]=utf8Byte1;
            outBuffer[outPos++]=utf8Byte2;
         } 
         else if(ch>=2048&&ch<=0xFFFF) 
         {
            byte utf8Byte1=(byte)(0x7<<5|ch>>12&15);
            byte utf8Byte2=(byte)(1<<7|ch>>6&63);
            byte utf8Byte3=(byte)(1<<7|ch&63);
            outBuffer[outPos++]=utf8Byte1;
            outBuffer[outPos++]=utf8Byte2;
            outBuffer[outPos++]=utf8Byte3;
         } 
         else if(ch>=0x10000&&ch<=0x1FFFFF) 
         {
            byte utf8Byte1=(byte)(0x1E|ch>>18&7);
            byte utf8Byte2=(byte)(1<<7|ch>>12&63);
            byte utf8Byte3=(byte)(1<<7|ch>>6&63);
            byte utf8Byte4=(byte)(1<<7|ch&63);
            outBuffer[outPos++]=utf8Byte1;
            outBuffer[outPos++]=utf8Byte2;
            outBuffer[outPos++]=utf8Byte3;
            outBuffer[outPos++]=utf8Byte4;
         } 
         else if(ch>=0x200000&&ch<=0x3FFFFFF) 
         {
            byte utf8Byte1=(byte)(0x3E|ch>>24&3);
            byte utf8Byte2=(byte)(1<<7|ch>>18&63);
            byte utf8Byte3=(byte)(1<<7|ch>>12&63);
            byte utf8Byte4=(byte)(1<<7|ch>>6&63);
            byte utf8Byte5=(byte)(1<<7|ch&63);
            outBuffer[outPos++]=utf8Byte1;
            outBuffer[outPos++]=utf8Byte2;
            outBuffer[outPos++]=utf8Byte3;
            outBuffer[outPos++]=utf8Byte4;
            outBuffer[outPos++]=utf8Byte5;
         } 
         else if (ch>=0x4000000&&ch<=0x7FFFFFFF) 
         {
            byte utf8Byte1=(byte)(0x7E|ch>>30&1);
            byte utf8Byte2=(byte)(1<<7|ch>>24&63);
            byte utf8Byte3=(byte)(1<<7|ch>>18&63);
            byte utf8Byte4=(byte)(1<<7|ch>>12&63);
            byte utf8Byte5=(byte)(1<<7|ch>>6&63);
            byte utf8Byte6=(byte)(1<<7|ch&63);
            outBuffer[outPos++]=utf8Byte1;
            outBuffer[outPos++]=utf8Byte2;
            outBuffer[outPos++]=utf8Byte3;
            outBuffer[outPos++]=utf8Byte4;
            outBuffer[outPos++]=utf8Byte5;
            outBuffer[outPos++]=utf8Byte6;
         }
  }

  public static int toUnsigned(byte in) 
  {
        if (in<0) 
        {
           // For example, -1 becomes 255.
           return in+0x100;
        }
        return in;
  }
  // Picks the decoder from the byte order mark: UTF-16LE, UTF-8, else GB2312
  public static String decodeAuto(byte []fileData)
  {
       byte []outV;
       // FF FE marks UTF-16LE, and the two marker bytes are dropped before decoding.
       if(fileData.length>=2&&fileData[0]==(byte)0xFF&&fileData[1]==(byte)0xFE)
       {
            outV=new byte[fileData.length-2];
            System.arraycopy(fileData,2,outV,0,outV.length);
            return StringUtil.decodeUtf16(outV);
       }
       else if(fileData.length>=3&&fileData[0]==(byte)0xEF&&fileData[1]==(byte)0xBB&&fileData[2]==(byte)0xBF)
       {
            outV=new byte[fileData.length-3];
            System.arraycopy(fileData,3,outV,0,outV.length);
            // UTF-8 is converted to UTF-16LE bytes first
            byte []utf16=new byte[outV.length<<1];
            int pos=0;
            for(int i=0,n=0;i<outV.length;)
            {
                  // The lead byte is tested from the longest form down: 1110xxxx takes three
                  // bytes, 110xxxxx two, and values below 0x80 one. For example, E4 B8 AD gives
                  // 0x4E2D, which is stored low byte first as 2D 4E.
                  if((outV[i]&0xE0)==0xE0)
                  {
                     n=(outV[i]&0xF)<<12|(outV[i+1]&0x3F)<<6|(outV[i+2]&0x3F);
                     i+=3;
                  }else if((outV[i]&0xC0)==0xC0)
                  {
                     n=(outV[i]&0x1F)<<6|(outV[i+1]&0x3F);
                     i+=2;
                  }else if(outV[i]<0x80)
                  {
                     n=(outV[i++]);
                  }
                  utf16[pos++]=(byte)n;
                  utf16[pos++]=(byte)(n>>8);
            }
            // Trimmed to the bytes actually written, because multi-byte sequences produce fewer
            // than two output bytes per input byte.
            outV=new byte[pos];
            System.arraycopy(utf16,0,outV,0,pos);
            return StringUtil.decodeUtf16(outV);
       }
       else
       {
          try
          {
             // Tries the platform GB2312 decoder, then the table-based decoder if the platform
             // decoder throws, and finally the default encoding.
             return new String(fileData,"GB2312");
          }
          catch(Exception e)
          {
             try
             {
                return decodeGbkToUtf8(fileData);
             }
             catch(Exception e2)
             {
                return new String(fileData);
             }
          }
       }
  
  }
  public static String readText(InputStream in)
  {
      byte[] fileData="".getBytes();
      try
      { 
         // available() is taken as the full length and filled by one read. On failure, fileData
         // stays empty and decodeAuto returns an empty string.
         fileData=new byte[in.available()];
         in.read(fileData,0,fileData.length);
         in.close();
      }
      catch (Exception e)
      {
         System.out.println("Read Data error");
         e.printStackTrace();
         try
         {
            in.close();
         }
         catch (Exception e2)
         {
         }
      }
      return decodeAuto(fileData);
  }
  public static String readTextAfterHeader(InputStream in)
  {
      String decoded="";
      byte[] fileData;
      try
      { 
         // Skips two header bytes and decodes the rest as UTF-16LE without checking them. Any
         // error gives an empty string.
         in.skip(2);
         fileData=new byte[in.available()];
         in.read(fileData,0,fileData.length);
         in.close();
         decoded=StringUtil.decodeUtf16(fileData);
      }
      catch (Exception e)
      {
         System.out.println("Read Data error");
         e.printStackTrace();
      }
      return decoded;
  }
  // Little-endian UTF-16 bytes to String; an odd last byte is left out
  public static String decodeUtf16(byte[] data)
  {
        StringBuffer ret=new StringBuffer("");
        char temp;
        int dhs,dls;
        for(int i=0;i+1<data.length;)
        {
           // Bytes are signed, so negatives are shifted into 0 to 255 before combining. For
           // example, 2D 4E gives 0x4E2D.
           dls=data[i++];
           dhs=data[i++];
           if(dls<0)
           {
              dls+=256;
           }
           if(dhs<0)
           {
              dhs+=256;
           }  
           temp=(char)(dls+(dhs<<8));
           ret.append(temp);
        }
        return ret.toString();
  }
  
  public static byte[] encodeUtf16(String data)
  {
        byte[] rv=new byte[data.length()<<1];
        char temp;
        int tpos=0;
        for(int i=0;i<data.length();i++)
        {
           temp=data.charAt(i);
           // Low byte first, matching decodeUtf16, so decoding the result gives the same string
           // back.
           rv[tpos++]=(byte)temp;
           rv[tpos++]=(byte)(temp>>8);
        }
        return rv;
  }
}
