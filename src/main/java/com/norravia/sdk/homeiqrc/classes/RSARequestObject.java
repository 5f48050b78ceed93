/*
 * Holds a request made of a UUID, an encrypted string and a flag named serializeMessage. The
 * object only stores and returns these values and does no encryption or checking of its own.
 */
package com.norravia.sdk.homeiqrc.classes;

public class RSARequestObject
{
  private String UUID;
  private String encryptedString;
  private boolean serializeMessage;

  /**
   * The empty constructor leaves both strings null and the flag false until the setters are
   * called.
   */
  public RSARequestObject() { }

  public RSARequestObject(String uuid, String encryptedString, boolean serializeMessage)
  {
    this.UUID = uuid;
    this.encryptedString = encryptedString;
    this.serializeMessage = serializeMessage;
  }

  public String getUUID() { return this.UUID; }

  public String getEncryptedString() { return this.encryptedString; }

  public boolean isSerializeMessage() { return this.serializeMessage; }

  public void setUUID(String uuid) { this.UUID = uuid; }

  public void setEncryptedString(String encryptedString) { this.encryptedString = encryptedString; }

  public void setSerializeMessage(boolean serializeMessage) { this.serializeMessage = serializeMessage; }

  @Override
  public String toString() {
    // All three fields are printed; null strings show as 'null' inside the quotes.
    return "RSARequestObject{" +
            "UUID='" + UUID + '\'' +
            ", encryptedString='" + encryptedString + '\'' +
            ", serializeMessage=" + serializeMessage +
            '}';
  }
}
