/*
 * Base for checking one CMS signer against a public key with an optionally named JCA provider;
 * subclasses implement verify and use the protected helpers to look up the provider and to reach
 * declared, possibly non-public, fields and methods by reflection. Lookup failures surface as
 * NoSuchProviderException or CMSException.
 */
package com.bradezo.crypto.cms;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerInformation;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;

@SuppressWarnings("unchecked")
public abstract class SignerInfoVerifier {
    public SignerInfoVerifier() {

    }

    public abstract boolean verify(SignerInformation signerInfo, PublicKey key, String jceProvider) throws NoSuchAlgorithmException, NoSuchProviderException, CMSException, IllegalAccessException, InvocationTargetException;


    /**
     * A null name yields null without error, while a non-null name not registered with Security
     * throws NoSuchProviderException instead of returning null.
     */
    protected static Provider getProvider(String jceProvider) throws NoSuchProviderException {
        if (jceProvider != null) {
            Provider prov = Security.getProvider(jceProvider);
            if (prov != null) {
                return prov;
            } else {
                throw new NoSuchProviderException("provider " + jceProvider + " not found.");
            }
        }
        return null;
    }


    /**
     * Only fields declared on clazz itself are found, not inherited ones; any lookup failure is
     * wrapped in a CMSException naming the field and class, and the returned Field is already made
     * accessible.
     */
    protected Field getField(Class clazz, String fieldName) throws CMSException {
        Field field = null;
        try {
            field = clazz.getDeclaredField(fieldName);
        } catch (Exception e) {
            throw new CMSException(String.format("error occured while getting filed(%s) of class(%s) with reflection", fieldName, clazz.getName()), e);
        }
        field.setAccessible(true);
        return field;
    }


    /**
     * Works like getField for methods; parameterTypes must match the declared parameter list
     * exactly.
     */
    protected Method getMethod(Class clazz, String methodName, Class<?>... parameterTypes) throws CMSException {
        Method method = null;
        try {
            method = clazz.getDeclaredMethod(methodName, parameterTypes);
        } catch (Exception e) {
            throw new CMSException(String.format("error occured while getting method(%s) of class(%s) with reflection", methodName, clazz.getName()), e);
        }
        method.setAccessible(true);
        return method;
    }

}
