package com.e1c.mobile;

// The server's NTLM challenge message (type 2)
public class NtlmMessage
{
    public NtlmFields fields;
    public long challenge;
}
