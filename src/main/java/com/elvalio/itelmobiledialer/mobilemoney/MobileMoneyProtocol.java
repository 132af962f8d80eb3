/*
 * Decodes a country list reply into NamedCode entries and sends a login request. parseCountryList
 * keeps the nonce from that reply in a static field, and sendLoginRequest passes it to
 * RequestBuilder, so the list must be parsed before logging in.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.util.Log;

import java.net.Socket;
import java.util.ArrayList;

import request.RequestBuilder;

public final class MobileMoneyProtocol
{
    
    public static String nonce = "";
    public static String sessionKey = "";
    
    public static ArrayList<NamedCode> parseCountryList(byte[] pdu)
    {
        Log.v("LogMobileMoney", "processCountryListResponse");
        
        // Bytes 2 and 3 hold a big-endian length measured from the start of the PDU. A PDU shorter
        // than 4 bytes gives 0, so the result is an empty list.
        int bodyLength = pdu.length >= 4 ? readUint16(2, pdu) : 0;
        int end = Math.min(bodyLength, pdu.length);
        int pos = 4;
        
        String countryName = null;
        int countryId = 0;
        
        ArrayList<NamedCode> countryList = new ArrayList<NamedCode>();
        
        while(pos + 4 <= end)
        {
            // Decode tag.
            int tag = readUint16(pos, pdu);
            pos += 2;
            // Decode length.
            int elementLength = readUint16(pos, pdu);
            
            pos += 2;
            // An element whose length runs past end stops parsing, and the countries already
            // collected are kept.
            if(elementLength > end - pos)
            {
                break;
            }
            if(tag == 1153)
            {
                 nonce = new String(copyRange(pdu, pos, elementLength));
                Log.i("LogMobileMoney", "nonce received");
            }
            else if(tag == 799)
            {
                countryId = Integer.parseInt(new String(copyRange(pdu, pos, elementLength)));
                Log.i("LogMobileMoney", "Country id : " + countryId);
                
            }
            else if (tag == 796)
            {
                countryName = new String(copyRange(pdu, pos, elementLength));
                
                Log.i("LogMobileMoney", " Country Name : " + countryName);
            }
            
            pos += elementLength;
            
            // A country is added on each name element, paired with the latest id seen, so the id
            // element must come first; if no id was seen, the id is 0.
            if(countryName != null)
            {
                countryList.add(new NamedCode(countryId, countryName));
                countryName = null;
            }
        }
        
        return countryList;
    }
    
    public static byte[] copyRange(byte[] source, int start, int length)
    {
        byte[] dest = new byte[length];
        for (int i = 0; i < length; ++i)
        {
            dest[i] = source[start++];
        }
        return dest;
    }
    
    public static void sendLoginRequest(Socket socket, String userName, String password)
    {
        Log.v("LogMobileMoney", "sendDialerLoginRequest:");
        byte[] pdu = RequestBuilder.buildLoginRequest(userName, password, nonce);
        writeToSocket(socket, pdu);
    }
    
    public static void writeToSocket(Socket socket, byte[] pdu)
    {
        try
        {
            Log.i("LogMobileMoney", " lenght: "  + pdu.length);
            // The array passed to encode is the one written, and a failed write is only logged, so
            // callers get no error.
            RequestBuilder.encode(pdu);
            socket.getOutputStream().write(pdu);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("Socket closed", "while writing socket closed!!");
        }
    }
    
    public static int readUint16(int pos, byte[] pdu)
    {
        // Reads an unsigned big-endian 16-bit value; for example, bytes 0x01 and 0x2C give 300.
        return ((pdu[pos] & 0xff) << 8) | (pdu[pos + 1] & 0xff);
    }
}
