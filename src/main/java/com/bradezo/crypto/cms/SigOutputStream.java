/*
 * Adapts a signature engine to the OutputStream interface: each write feeds its bytes into
 * whichever engine the constructor supplied, a JCA Signature or a KCDSA, and nothing is written
 * anywhere else, so content can be signed by streaming it through encoders.
 */
package com.bradezo.crypto.cms;

import org.bouncycastle.cms.CMSStreamException;
import com.bradezo.crypto.kcdsa.KCDSA;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.security.Signature;
import java.security.SignatureException;

@SuppressWarnings("unchecked")
public class SigOutputStream extends OutputStream {

    /**
     * Each constructor sets only one of these; sig is checked first, so writes go to sig when it
     * is non-null and to kcdsa otherwise.
     */
    private Signature sig = null;
    private KCDSA kcdsa = null;


    SigOutputStream(Signature sig) {
        this.sig = sig;
    }

    SigOutputStream(KCDSA kcdsa) {
        this.kcdsa = kcdsa;
    }

    public void write(byte b[], int off, int len)
            throws IOException {
        if (sig != null) {
            try {
                sig.update(b, off, len);
            } catch (SignatureException e) {
                Constructor cmsStreamExceptionConstructor = null;
                try {
                    cmsStreamExceptionConstructor = CMSStreamException.class.getDeclaredConstructor(new Class[]{String.class, Throwable.class});
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                cmsStreamExceptionConstructor.setAccessible(true);
                try {
                    // The CMSStreamException is built reflectively with setAccessible because its
                    // constructor is looked up as a declared one rather than a public one;
                    // throwing it from a method declaring IOException compiles only because it is
                    // an IOException subtype, so callers see the signature failure as a CMS stream
                    // error.
                    throw (CMSStreamException) cmsStreamExceptionConstructor.newInstance("signature problem: " + e, e);
                } catch (ReflectiveOperationException e1) {
                    // If reflective construction fails, the same message and cause are wrapped in
                    // a plain IOException instead.
                    throw new IOException("signature problem: " + e, e);
                }
            }
        } else if (kcdsa != null) {
            kcdsa.update(b, off, len);
        }
    }


    public void write(int b)
            throws IOException {
        if (sig != null) {
            try {
                sig.update((byte) b);
            } catch (SignatureException e) {
                Constructor cmsStreamExceptionConstructor = null;
                try {
                    cmsStreamExceptionConstructor = CMSStreamException.class.getDeclaredConstructor(new Class[]{String.class, Throwable.class});
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                cmsStreamExceptionConstructor.setAccessible(true);
                try {
                    // Same conversion of a SignatureException as in the array write above.
                    throw (CMSStreamException) cmsStreamExceptionConstructor.newInstance("signature problem: " + e, e);
                } catch (ReflectiveOperationException e1) {
                    throw new IOException("signature problem: " + e, e);
                }
            }
        } else if (kcdsa != null) {
            kcdsa.update((byte) b);
        }
    }



}
