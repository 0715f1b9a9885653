package com.melbevo.nursehome.userapp.base64;

import java.io.IOException;

/**
 * Signals that a Base64 encoded input stream has encountered an invalid character.
 */
public class CEFormatException extends IOException
{
  /**
   * Constructs a CEFormatException with the specified detail message.
   * @param s the detail message
   */
  public CEFormatException(String s)
  {
    // Carries only a message. No underlying cause is attached.
    super(s);
  }
}
