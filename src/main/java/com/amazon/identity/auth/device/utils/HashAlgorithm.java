package com.amazon.identity.auth.device.utils;

public enum HashAlgorithm
{
   
   /** The MD5 algorithm. */
   MD5("MD5"),
   
   /** The SHA 256 bit algorithm */
   SHA_256("SHA-256");

   /**
    * A name in the form MessageDigest.getInstance accepts, e.g. "SHA-256" with a hyphen.
    */
   private String digestName;

   private HashAlgorithm(String digestName)
   {
       this.digestName = digestName;
   }

   /**
    * Returns the algorithm's name.
    *
    */
   public String getDigestName()
   {
       return digestName;
   }


}
