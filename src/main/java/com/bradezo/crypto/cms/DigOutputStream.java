/*
 * Adapts a digest to the OutputStream interface so stream-based encoders can hash their output:
 * each write updates whichever digest the constructor supplied, a MessageDigest or a Has160, and
 * no bytes are stored or passed on.
 */
package com.bradezo.crypto.cms;

import com.bradezo.crypto.hash.Has160;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

class DigOutputStream extends OutputStream{
  private MessageDigest dig;
  private Has160 has160Dig;
  
  DigOutputStream(MessageDigest dig){
    this.dig = dig;
  }
  
  DigOutputStream(Has160 has160Dig){
    this.has160Dig = has160Dig;
  }
  
  public void write(byte[] b, int off, int len) 
      throws IOException{
    if(dig != null){
      dig.update(b, off, len);
    }else if(has160Dig != null){
      has160Dig.update(b, off, len);
    }
  }
  
  public void write(int b)
      throws IOException{
    if(dig != null){
      dig.update((byte)b);
    }else if(has160Dig != null){
      has160Dig.update((byte)b);
    }
  }
}
