package com.evremex.systems.rentcafe.resident.webservices;

/**
 * The resident's maintenance request history. The announcement pop-up holds one, but nothing
 * requests the history yet, so it has no request of its own.
 */
public class RequestHistoryWs extends WebServiceUtil
{
}
