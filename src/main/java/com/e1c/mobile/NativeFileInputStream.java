package com.e1c.mobile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// Request body read from a file that the engine names by path
public class NativeFileInputStream extends FileInputStream
{
    public NativeFileInputStream(String path) throws FileNotFoundException
    {
        super(path);
    }

    // Goes back to the file's start, so that the body can be sent again
    @Override
    public synchronized void reset() throws IOException
    {
        getChannel().position(0);
    }
}
