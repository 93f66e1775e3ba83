/*
 * Reads key=value lines from a resource into a Hashtable. Text is either single-byte or two-byte
 * little-endian, decided by whether the first byte is 0xFF. Blank lines, lines starting with ';'
 * and lines without '=' are skipped; keys and values are trimmed, and a repeated key keeps its
 * last value. getProperty supplies defaults, while joinValues and fillValues read the numbered
 * keys "0", "1" and so on.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class IniFile 
{

	public Hashtable properties = new Hashtable();
	/**
	 * -1 means not yet decided, 0 single-byte and 1 two-byte. It is set from the stream's first
	 * byte and kept for every later line.
	 */
	private int bomState = -1;
	
	private boolean loadProperties(InputStream is) 
	{
		properties.clear();
		bomState = -1;
		if(is == null)
		{
			return false;
		}
		try
		{
			while(true)
			{
				StringBuffer sbufTmp = new StringBuffer();
				int iTmp1;
				String sTmp = null;
				iTmp1 = is.read();
				if(iTmp1 == -1) 
				{
					sTmp = null;
				} 
				else 
				{
					int iTmp2 = 0;
					if(bomState == -1)
					{
						if(iTmp1 == 0xFF) 
						{
						
							is.skip(1);        //跳过 BOM 的第二个字节
							iTmp1 = is.read(); //第一字符低位
							iTmp2 = is.read(); //第一字符高位
							bomState = 1;  //unicode格式
						}
						else
						{
							bomState = 0;	//单字节格式
						}
					}
					else if(bomState == 1)
					{
						iTmp2 = is.read(); //字符高位
					}
					switch(bomState)
					{
						case 0:
							// A line ends at '\r', and the next byte, the '\n' of a CRLF pair, is
							// skipped. A bare '\n' stays in the text. Each byte becomes a
							// character from 0 to 255.
							while(iTmp1 != -1) 
							{
								if(iTmp1 == '\r') //过滤\r
								{
									is.skip(1);
									break;
								}
								sbufTmp.append((char)iTmp1);
								iTmp1 = is.read();
							}
							sTmp = sbufTmp.toString();
						break;
						case 1:
							// A "\r" unit whose high byte is 0 ends the line, and the two bytes of
							// the following unit are skipped.
							while(iTmp1 != -1 && iTmp2 != -1) 
							{
								if(iTmp1 == '\r' && iTmp2 == 0) //过滤\r 0
								{
									is.skip(2);
									break;
								}
								sbufTmp.append((char)((iTmp1 & 0x00ff) | ((iTmp2 & 0x00ff) << 8)));
								iTmp1 = is.read();
								iTmp2 = is.read();
							}
							sTmp = sbufTmp.toString();
						break;
						case 2:
							sTmp = sbufTmp.toString();
						break;
					}
					

				}
				
				
				// Null occurs only when the stream is exhausted at the start of a line.
				if(sTmp == null) 
				{
					break;
				}
				else if(sTmp.equals("") || sTmp.charAt(0) == ';')
				{
				//空行和注释行跳过
				}
				else 
				{
					// Splits at the first '=', so "a=b=c" gives key "a" and value "b=c".
					int i = sTmp.indexOf("=");
					if(i == -1) {
						continue;
					} else {
						String keyTmp = sTmp.substring(0, i);
						String valueTmp = sTmp.substring(i + 1, sTmp.length());
						keyTmp = keyTmp.trim();
						valueTmp = valueTmp.trim();
						properties.put(keyTmp, valueTmp);
					}
				}
			}
		}
		catch(IOException e)
		{
			
			e.printStackTrace();
			return false;
			
		}
		
		return true;
	}
	
	public final boolean loadFromResource(String file) 
	{
		InputStream is;
		is = this.getClass().getResourceAsStream(file);
		if(is == null) 
		{
			DebugLog.print(("KConfig open() can not found !" + file));
			return false;
		}
		boolean bResult = loadProperties(is);
		try
		{
			is.close();
			is = null;
		}
		catch(IOException e) 
		{
			e.printStackTrace();
		}
		
		return bResult;
	}
	public final String getProperty(String key, String defaultValue) 
	{	
		String svalue = (String)properties.get(key);
		if(svalue == null)
		{
			return defaultValue;
		}
		else 
		{
			return svalue;
		}
	}
	//按键 "0","1",... 顺序拼接所有值
	public final String joinValues()
	{
		// Uses the table size as the count, so the keys should be exactly "0" to "n-1". For
		// example, keys "0", "1" and "title" give a size of 3, and the missing "2" appends "null".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < properties.size(); ++i) {
			sb.append((String)properties.get("" + i));
		}
		
		return sb.toString();
	}
	public final void fillValues(String[] strs)
	{
		// A missing key yields an empty string, and a null array does nothing.
		for (int i = 0; strs != null && i < strs.length; ++i) {
			strs[i] = getProperty("" + i, "");
		}
	}
}
