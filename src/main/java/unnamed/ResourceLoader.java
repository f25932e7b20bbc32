/*
 * Loads binary resources by numeric ID: the top 16 bits pick a pak file and the low 16 bits an
 * entry, with pak 0 meaning a single loose file. Only one pak is held in memory at a time; asking
 * for another closes it and reads every entry of the new one at once. Failures give null rather
 * than an exception.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceLoader
{

    private static DataInputStream pakStream;
    private static int[] pakOffsets;
    private static byte[][] pakEntries;
    /**
     * -1 when no pak is loaded.
     */
    private static int currentPakId = -1;

    public static byte[] getResource(int resourceId)
    {
        if(resourceId == -1)
        {
            return null;
        }
        // Example: 0x00030005 reads entry 5 of /3.pak, and 0x00000007 reads 7.res without its
        // first 4 bytes.
        int entryIndex = resourceId & 0xffff;
        int pakId = resourceId >> 16 & 0xffff;
        byte[] data = null;
        try
        {
            if(pakId == 0)
            {
                // A name without a leading slash is resolved by getResourceAsStream relative to
                // the package of the app's class.
                data = readResourceBytes((new StringBuffer()).append(entryIndex).append(".res").toString(), true);
            } else
            if(currentPakId != pakId)
            {
                openPak(pakId);
                data = pakEntries[entryIndex];
            } else
            {
                data = pakEntries[entryIndex];
            }
        }
        catch(Exception ex)
        {
            data = null;
        }
        return data;
    }

    public static byte[] readResource(String resourcePath)
    {
        return readResourceBytes(resourcePath, false);
    }

    private static byte[] readResourceBytes(String path, boolean skipHeader)
    {
        try
        {
        	ByteArrayOutputStream output = new ByteArrayOutputStream();
        	int buffer;
        	InputStream resourceStream = GameCore.app.getClass().getResourceAsStream(path);
            if (skipHeader)
            {
                resourceStream.skip(4L);
            }
            while((buffer = resourceStream.read()) != -1)
            {
            	output.write(buffer);
            }
            resourceStream.close();
            return output.toByteArray();
        }
        catch(Exception ex)
        {
            // Any failure, including a missing resource, gives null.
            return null;
        }
    }

    private static void closePak()
    {
        currentPakId = -1;
        pakEntries = (byte[][])null;
        pakOffsets = null;
        try
        {
            if(pakStream != null)
            {
            	pakStream.close();
                pakStream = null;
            }
        }
        catch(Exception ex) { }
        return;
    }

    private static void openPak(int pakId)
    {
        if(currentPakId != -1)
        {
            closePak();
        }
        currentPakId = pakId;
        pakStream = new DataInputStream(GameCore.app.getClass().getResourceAsStream((new StringBuffer()).append("/").append(pakId).append(".pak").toString()));

        try
        {
            short entryCount;
            // Layout: a short entry count, then three ints per entry; the third int of each row is
            // the byte length read for that entry, in order after the table.
            int fileSizes[] = new int[entryCount = pakStream.readShort()];
            int offsets[] = new int[entryCount];
            pakOffsets = new int[entryCount];
            for(int i = 0; i < entryCount; i ++)
            {
                pakOffsets[i] = pakStream.readInt();
                fileSizes[i] = pakStream.readInt();
                offsets[i] = pakStream.readInt();
            }

            pakEntries = new byte[entryCount][];
            for(int i = 0; i < entryCount; i ++)
            {
                pakEntries[i] = new byte[offsets[i]];
                pakStream.readFully(pakEntries[i]);
            }

            pakStream.close();
        }
        catch(Exception exception) { }
    }
}
