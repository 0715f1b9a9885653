package com.melbevo.nursehome.userapp.base64;

import java.io.IOException;

/**
 * Signals that a Base64 encoded input stream has been exhausted.
 */
public class CEStreamExhausted extends IOException
{
}
