package com.evremex.systems.rentcafe.resident.classes;

/**
 * The secure connection to the resident web service failed because its certificate could not be
 * trusted. Callers catch it after RentCafeResidentException, so it is not a subclass of it.
 */
public class RentCafeCertificateException extends Exception
{
    private static final long serialVersionUID = 1L;

    public RentCafeCertificateException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
