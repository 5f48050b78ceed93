/*
 * Declares an empty class with no fields or methods.
 */
package com.evremex.systems.rentcafe.resident.utils;

public class WidgetProvider 
{
}
