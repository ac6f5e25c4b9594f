package com.e1c.mobile;

// Target information of an NTLM challenge, indexed by the AV pair's id
public class NtlmFields
{
    public Object[] values;

    public String getString(int index)
    {
        return (String)values[index];
    }
}
