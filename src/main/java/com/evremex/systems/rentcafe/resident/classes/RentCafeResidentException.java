package com.evremex.systems.rentcafe.resident.classes;

/**
 * A failure the resident web service reported with its own message, such as an Error element in
 * the reply. The message is meant for the user.
 */
public class RentCafeResidentException extends Exception
{
    private static final long serialVersionUID = 1L;

    public RentCafeResidentException(String message)
    {
        super(message);
    }
}
