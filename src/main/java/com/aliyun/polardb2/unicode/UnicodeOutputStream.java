package com.aliyun.polardb2.unicode;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Buffers bytes and passes them to UnicodePrint only on flush, so nothing appears until flush is
 * called.
 */
public class UnicodeOutputStream extends OutputStream
{
    byte data[] = new byte[8192];
    int count = 0;

    @Override
    public synchronized void write(int b) throws IOException
    {
        // Grow the buffer so long output without a flush does not overflow it
        if (count >= data.length) data = Arrays.copyOf(data, data.length * 2);
        data[count++] = (byte) b;
    }
    
    @Override
    public synchronized void flush()
    {
        if (count <= 0) return;
        // Bytes are decoded with the platform default charset.
        UnicodePrint.print(new String(data, 0, count));
        count = 0;
    }
}
